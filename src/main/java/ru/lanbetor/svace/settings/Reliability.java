/*
 * Reliability level for warning-type and language builders; the warning-type builder accepts one
 * only while its level is still Unknown, else IllegalStateException.
 */
package ru.lanbetor.svace.settings;

public enum Reliability implements WarnTypePropSpecifier,LangPropSpecifier {
	VeryHigh,
	High,
	Average,
	Low,
	VeryLow,
	Unknown;

	@Override
	public void apply(WarnTypeSpecifiersBuilder warn) {
		if (!warn.reliability.equals(Reliability.Unknown))
			throw new IllegalStateException();
		warn.reliability = this;
	}

	@Override
	public void apply(LangPropSpecifiersBuilder warn) {
		warn.reliability = this;
	}

	@Override
	public String toString() {
		return name();
	}

}
