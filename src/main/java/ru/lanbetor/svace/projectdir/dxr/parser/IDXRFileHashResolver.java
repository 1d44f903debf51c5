package ru.lanbetor.svace.projectdir.dxr.parser;

/**
 * getHash may return null; DXRFileIDGenerator.getFileHash passes that null on unchanged.
 */
public interface IDXRFileHashResolver {

	/**
	 * Returns hash of a file with the given raw path.
	 * @param file raw path to a file taken from DXR data
	 * @return hash or null if file does not exist
	 */
	String getHash(String file);
	
}
