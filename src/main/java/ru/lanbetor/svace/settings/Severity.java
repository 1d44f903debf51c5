/*
 * Severity level for warning-type and language builders; the warning-type builder accepts one only
 * while its severity is still Undefined, else IllegalStateException.
 */
package ru.lanbetor.svace.settings;

public enum Severity implements WarnTypePropSpecifier, LangPropSpecifier {
	Critical,
	Major,
	Normal,
	Minor,
	Undefined;

	@Override
	public void apply(WarnTypeSpecifiersBuilder warn) {
		if (!warn.severity.equals(Severity.Undefined))
			throw new IllegalStateException();
		warn.severity = this;
	}

	@Override
	public void apply(LangPropSpecifiersBuilder warn) {
		warn.severity = this;
	}

	@Override
	public String toString() {
		return name();
	}

}
