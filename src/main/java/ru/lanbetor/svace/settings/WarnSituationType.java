/*
 * Kind of situation a warning reports, stored into the warning-type builder when applied.
 */
package ru.lanbetor.svace.settings;

public enum WarnSituationType implements WarnTypePropSpecifier {
	Quality,
	Security,
	CodingStyle,
	Suppressed,
	Duplicate,
	TestingMessage,
	Performance,
	Portability,;



	@Override
	public void apply(WarnTypeSpecifiersBuilder warn) {
		warn.situation = this;
	}
}
