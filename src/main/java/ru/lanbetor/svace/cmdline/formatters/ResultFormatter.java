/*
 * Base class for result formatters: the constructor writes to the given file, or to standard
 * output when the file is null, and subclasses print results to that stream.
 */
package ru.lanbetor.svace.cmdline.formatters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import ru.lanbetor.svace.util.comparator.AdvancedSvresComparatorResult;

public abstract class ResultFormatter {
	
	protected final PrintStream out;
	
	public abstract void print(AdvancedSvresComparatorResult result) throws Exception;
	
	public ResultFormatter(File output) throws FileNotFoundException {
		if (output == null) {
			this.out = System.out;
		} else {
			out = new PrintStream(output);
		}
	}

	public void close() {
		this.out.close();
	}
}
