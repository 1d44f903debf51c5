/*
 * Command-line tool "delete-srcs" that runs the shared source-changing logic of
 * AbstractChangeAnalyzedSources in "del" mode and supplies its hooks: the starting set is the
 * already deleted sources, each line of the given file is added to it, the build's own hash is
 * returned as the parent, and a success message is printed.
 */
package ru.lanbetor.svace.cmdline;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.implementations.RealFileObject;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceBuild;
import ru.lanbetor.svace.util.CollectionUtils;

public class DeleteSources extends AbstractChangeAnalyzedSources
{
    private static final String TOOL_NAME = "delete-srcs";

    protected DeleteSources(String mode)
    {
        super(mode);
    }


    public static void main(String[] args)
    {
        // The tool's work runs in exceptionMain of a new "del" instance, and mainTemplate is given
        // the tool name.
        final MainFunctionTemplate template = new MainFunctionTemplate() {
            @Override
            protected void exceptionMain(final String[] args) throws Exception
            {
                new DeleteSources("del").exceptionMain(args);
            }
        };
        template.mainTemplate(args, TOOL_NAME);
    }


    /**
     * Each line is added exactly as read, including empty lines, and repeated paths collapse in
     * the set. The set passed in is filled and returned.
     */
    @Override protected Set<String> generateNewDelSrcs(RealFileObject delSrcsFile, List<String> deletedSrcs, Set<String> newDeletedSrcs) throws IOException
    {
        // The file is decoded as UTF-8 and closed by try-with-resources even when reading fails.
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(delSrcsFile.getFileForReading()), "UTF8")) ) {
            String line;
            while( (line = reader.readLine()) != null ) {
                newDeletedSrcs.add(line);
            }
        }
        return newDeletedSrcs;
    }


    @Override protected Set<String> initNewDelSources(List<String> deletedSrcs)
    {
        // A copy of the already deleted list, so lines read later add to it without changing the
        // list; the hash set keeps no order.
        return CollectionUtils.createHashSet(deletedSrcs);
    }


    @Override protected void printSuccess()
    {
        SvLog.console.println("Sources successfully deleted.");
    }


    @Override protected SvaceHash getProperPerent(SvaceBuild build)
    {
        return build.getHash();
    }
}
