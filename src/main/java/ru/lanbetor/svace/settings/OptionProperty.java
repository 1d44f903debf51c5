package ru.lanbetor.svace.settings;

/**
 * Base for settings options. Options start hidden; Settings unhides the end-user ones when it is
 * built. Options are never top-secret.
 */
public abstract class OptionProperty extends Property implements OptionSettingsKey {

	private static final long serialVersionUID = 4409165934061318873L;
	private boolean hidden = true;

	public OptionProperty(String... comment) {
		super(comment);
	}

	@Override
	public void setHidden(boolean value) {
		hidden = value;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public boolean isTopSecret() {
		return false;
	}
}
