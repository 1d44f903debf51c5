package ru.lanbetor.svace.projectdir.api.files;

/**
 * API to the list of files 
 */
public class SvaceFileEntry  {
	public final String name;
	public final String ID; // May be null
	public final int warningNum;	

	/**
	 * May be used instead of full name for obtaining mappings
	 * @return name inside dir
	 */
	public String getName() {
		return name;
	}

	/**
	 * The root has an empty name and a null ID.
	 */
	public static SvaceDirectoryEntry mkRoot() {
		return new SvaceDirectoryEntry("", null);
	}

	/**
	 * The hash is stored as ID and may be null.
	 */
	public SvaceFileEntry(String fileName, String hash, int warnNum) {
		this.name = fileName;
		this.ID = hash;
		this.warningNum = warnNum;
	}
}
