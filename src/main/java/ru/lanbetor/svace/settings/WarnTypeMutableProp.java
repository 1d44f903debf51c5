/*
 * Warning-type setting whose visibility can be read, replaced or marked default, alongside its
 * severity and reliability.
 */
package ru.lanbetor.svace.settings;

public interface WarnTypeMutableProp {

	boolean isEnabled();

	boolean isDefault();

	WarnVisibilityType getVal();

	/**
	 * @return old value
	 */
	WarnVisibilityType setVal(WarnVisibilityType newValue);

	/** Mark as default */
	void markDefault();

	Severity getSeverity();

	Reliability getReliability();






}
