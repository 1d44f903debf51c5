/*
 * Carries description text lines and sets them as a warning-type builder's description when
 * applied.
 */
package ru.lanbetor.svace.settings;

public class WarnTypeDescription implements WarnTypePropSpecifier {
	private final String[] text;

	public WarnTypeDescription(String... text) {
		this.text = text;
	}

	@Override
	public void apply(WarnTypeSpecifiersBuilder warn) {
		warn.description = text;
	}

}
