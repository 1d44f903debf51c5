/*
 * Named, commented block of a settings file, printed as a banner of '#' lines around its name and
 * comments.
 */
package ru.lanbetor.svace.settings;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for commented section in settings file
 */
public class Section implements MutableSettingsElement, SectionI {
	protected final String[] comment;
	protected String name;


	public Section(String... comment) {
		this.comment = comment;
	}


	@Override
	public List<String> getComment() {
		return Arrays.asList(comment);
	}

	@Override
	public void setName(String name) {
		// Only the first name is kept, so a subclass that names itself in its constructor cannot
		// be renamed later.
		if(this.name == null)
			this.name = name;
	}


	@Override
	public String getShortName() {
		return name;
	}


	@Override
	public String toString() {
		return name;
	}

	@Override
	public void printElement(PrintStream stream, SettingsPrintConfig config) {
		stream.println();
		stream.println("##########################################");


		// The caller's config is ignored here: a fresh config with printKeyInfo true makes the
		// banner always include the comment lines.
		SettingsPrintConfig config2 = new SettingsPrintConfig();
		config2.printKeyInfo = true;
		shortPrintElement(stream, config2);

		stream.println("#");
		stream.println("##########################################");
		stream.println();

	}

	@Override
	public void shortPrintElement(PrintStream stream, SettingsPrintConfig config) {
		stream.println("# " + name);

		if (config.printKeyInfo) {
			stream.println("#-------");

			for (String comm : comment)
				stream.println("# " + comm);
		}

	}
}
