/*
 * Abstract base for one named settings value that is loaded from a Properties table or raw text
 * and printed with its comment lines, default and current value. Subclasses supply parsing and
 * formatting through loadVal, storeVal, storeDefaultVal, isDefault and copy. setName must run
 * before getName, loadProperty or printing, because getName fails through checkStrict while name
 * is null.
 */
package ru.lanbetor.svace.settings;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.debug.DebugSerializable;

abstract class Property implements MutableSettingsElement, DebugSerializable {

	private static final long serialVersionUID = -2176836098680815211L;
	private String[] comment;

	public Property(String... comment) {
		this.comment = comment;
	}

	public List<String> getComment() {
		return Arrays.asList(comment);
	}

	public String name = null;

	@Override
	public void setName(String key) {
		this.name = key;
	}

	public String getName() {
		ShorthandUtils.checkStrict(name != null, "name isn't set");
		return name;
	}

	public Set<String> getAliasSet() {
		return Collections.singleton(getName());
	}

	public abstract boolean isDefault();

	public abstract String storeVal();

	public abstract String storeDefaultVal();

	public abstract boolean loadVal(String propValueString);

	/**
	 * A missing entry leaves the current value untouched; a present one goes through
	 * loadPropertyFromString.
	 */
	public void loadProperty(Properties prop) {
		String res = prop.getProperty(getName());
		if (res != null)
			loadPropertyFromString(res);
	}

	public void loadPropertyFromString(String propValueString) {
		propValueString = parsePropertyFromString(propValueString);
		boolean isSuccess = loadVal(propValueString);
		// A rejected value is reported with the property name and the already cleaned text.
		ShorthandUtils.checkStrict(isSuccess, "Property " + name + " has invalid value '" + propValueString + "'");
	}

	/**
	 * Cuts everything from the first '#' and then trims, so ' 4  # threads' becomes '4'. A stored
	 * value can therefore never contain '#'.
	 */
	public String parsePropertyFromString(String propValueString) {
		int commentIndex = propValueString.indexOf('#');
		if (commentIndex != -1)
			propValueString = propValueString.substring(0, commentIndex);

		propValueString = propValueString.trim();
		return propValueString;
	}

	@Override
	public void printElement(PrintStream stream, SettingsPrintConfig config) {
		printSeparateComment(stream);
		printElementImpl(stream);
	}

	protected void printSeparateComment(PrintStream stream) {
		stream.println("#-------");
	}

	protected void printElementImpl(PrintStream stream) {
		if (comment.length > 0) {
			for (String comm : comment)
				stream.println("# " + comm);
			stream.println("#");
		}
		stream.println("# Default value: " + this.storeDefaultVal());
		stream.println();
		stream.print(" ");
		stream.println(getName() + " = " + this.storeVal());
	}

	@Override
	public void shortPrintElement(PrintStream stream, SettingsPrintConfig config) {
		// With printKeyInfo false only the 'name = value' line is written. With it true, a bare
		// '#' line follows the comments even when there are none.
		if (config.printKeyInfo) {
			if (this.getComment().size() > 0) {
				for (String comm : getComment())
					stream.println("# " + comm);
			}

			stream.println("#");
		}

		stream.println(getName() + " = " + this.storeVal());
	}

	public abstract void copy(Property orig);

	@Override
	public String toString() {
		return name;
	}


}
