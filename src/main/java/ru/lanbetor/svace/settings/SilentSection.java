/*
 * Section printed as a bare banner holding just its name, skipping comments, that also carries a
 * group name and a separate short name.
 */
package ru.lanbetor.svace.settings;

import java.io.PrintStream;

/** Section that is printed by its name only, without comments */
public class SilentSection extends Section implements WarnSectionI {

	private final String groupName;
	private final String shortName;


	public SilentSection(String groupName, String shortName, String proposeName,
			String... comments) {
		super(comments);
		// The proposed name becomes the section name. Because Section keeps only the first name
		// set, any later setName call leaves it unchanged.
		setName(proposeName);
		this.groupName = groupName;
		this.shortName = shortName;
	}
	
	
	@Override
	public String getShortName() {
		return shortName;
	}

	
	@Override
	public void printElement(PrintStream stream, SettingsPrintConfig config) {
		stream.println();
		stream.println("##########################################");
		stream.println("# " + this.name);
		stream.println("##########################################");
		stream.println();
	}
	

	@Override
	public String getGroupName() {
		return groupName;
	}

}
