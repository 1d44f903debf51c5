package ru.lanbetor.svace.settings;

/**
 * Описывает серьёзность трансляции алгоритма, реализующего чекер.
 */
public enum WarnCheckerStatus implements WarnTypePropSpecifier {
	Mature,
	Experimental,
	Unstable;

	@Override
	public void apply(WarnTypeSpecifiersBuilder warn) {
		// A later status replaces an earlier one, with no one-time check.
		warn.checkerStatus = this;
	}

}
