package ru.lanbetor.svace.svresapi;

import java.io.File;
import java.io.IOException;

import ru.lanbetor.svace.serialization.SvResFormat;
import ru.lanbetor.svace.svresapi.impl.SvResReaderImpl;
import ru.lanbetor.svace.svresapi.writer.SvResWriterImpl;

public class SvResAPI {
	/**
	 * Creates SvResReader for given file, but doesn't reads it
	 */
	public SvResReader getReaderForFile(File svresFile) {
		// Nothing is read here; load() must run before projects are iterated.
		return new SvResReaderImpl(svresFile);
	}
	
	/**
	 * Reads SvRes file and returns contents of the file
	 * @param svresFile - source file
	 * @return if no exceptions thrown, than SvResResults object created
	 */
	public SvResResults readFile(File svresFile) throws ClassNotFoundException, IOException {
		SvResReaderImpl reader = new SvResReaderImpl(svresFile);
		// Loads eagerly; the reader itself is then returned as the results.
		reader.load();
		return reader;
	}
	
	/**
	 * Saves SvResResults object to SvRes file.
	 * @param svresFile - destination file to save to
	 * @param results - results to be saved
	 */
	public void saveFile(File svresFile, SvResResults results) throws IOException {
		SvResFormat.save(svresFile, results);
	}

	/**
	 * Creates SvResBuilder with particular ID registry.
	 * @return SvResBuilder
	 */
	public SvResBuilder createSvResBuilder(IWarningIdRegistry idRegistry) {
		return new SvResWriterImpl(idRegistry);
	}

	/**
	 * Creates SvResBuilder without IDs
	 * @return SvResBuilder
	 */
	public SvResBuilder createSvResBuilder() {
		// Passes null as the registry, so the writer gets no ID source.
		return createSvResBuilder(null);
	}
}
