/*
 * Flag telling a warning-type builder whether its warning reacts to compile errors.
 */
package ru.lanbetor.svace.settings;

public enum SensitiveToCompileErrors implements WarnTypePropSpecifier{
	Sensitive,
	NonSensitive;

	@Override
	public void apply(WarnTypeSpecifiersBuilder warn) {
		warn.sensitiveToCompileErrors = this;
	}

}
