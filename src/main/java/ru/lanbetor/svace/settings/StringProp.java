/*
 * Free-text option that starts at its default and changes through setVal, which returns the
 * previous text, or through loadVal.
 */
package ru.lanbetor.svace.settings;

public class StringProp extends OptionProperty implements StringPropI {
	private static final long serialVersionUID = 6598774505072757947L;

	StringProp(String defValue) {
		this(defValue, new String[0]);
	}

	public StringProp(String defValue, String... comment) {
		super(comment);
		this.defValue = defValue;
		this.value = defValue;
	}

	private String value;
	private final String defValue;

	@Override
	public String getVal() {
		return value;
	}

	@Override
	public String possibleValuesHint() {
		return "string";
	}

	@Override
	public boolean isDefault() {
		// Compares by content, so loading text equal to the default counts as default again.
		return defValue.equals(value);
	}

	@Override
	public String setVal(String newValue) {
		String prev = value;
		this.value = newValue;
		return prev;
	}

	@Override
	public boolean loadVal(String strVal) {
		// Any text is accepted, including the empty string, so loading never fails.
		value = strVal;
		return true;
	}

	@Override
	public String storeVal() {
		return value;
	}

	@Override
	public String storeDefaultVal() {
		return defValue;
	}

	@Override
	public void copy(Property orig) {
		StringProp prop = (StringProp)orig;
		this.value = prop.value;
	}

}
