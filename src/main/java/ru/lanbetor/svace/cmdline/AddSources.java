/*
 * Puts sources back into analysis by removing them from the build's deleted-sources list, running
 * the shared flow of AbstractChangeAnalyzedSources in "add" mode.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;

public class AddSources extends AbstractChangeAnalyzedSources {

	private static final String TOOL_NAME = "add-srcs";

	protected AddSources(String mode) {
		super(mode);
	}

	/**
	 * Runs the shared flow under MainFunctionTemplate with the "add-srcs" tool name.
	 */
	public static void main(String[] args) {
		new MainFunctionTemplate() {
			@Override
			protected void exceptionMain(String[] args) throws Exception {
				new AddSources("add").exceptionMain(args);
			}
		}.mainTemplate(args, TOOL_NAME);
	}

    /**
     * Keeps each line of the stored list that does not equal one of the given sources; with a
     * stored list "a.c", "b.c" and sources ["a.c"] the result is {"b.c"}. Matching is exact string
     * equality.
     */
    @Override
    protected Set<String> generateNewDelSrcs(RealFileObject delSrcsFile, List<String> sources, Set<String> newDeletedSrcs) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(delSrcsFile.getFileForReading()), "UTF8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!sources.contains(line)) {
                    newDeletedSrcs.add(line);
                }
            }
        }
        return newDeletedSrcs;
    }

	@Override
	protected void printSuccess() {
		SvLog.console.println("New sources successfully added.");
	}

}
