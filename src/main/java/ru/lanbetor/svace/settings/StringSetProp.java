/*
 * Option holding an insertion-ordered set of strings, stored as a comma-joined list and loaded by
 * splitting on commas; its default is the empty set.
 */
package ru.lanbetor.svace.settings;

import java.util.Set;

import ru.lanbetor.svace.util.CollectionUtils;

public class StringSetProp extends OptionProperty implements StringSetPropI{

	private static final long serialVersionUID = 6461882925816414012L;

	protected final Set<String> strings = CollectionUtils.createLinkedHashSet();

	public StringSetProp(String... comment) {
		super(comment);
	}

	@Override
	public Set<String> getVal() {
		return strings;
	}

	@Override
	public String possibleValuesHint() {
		return "strings set";
	}

	@Override
	public boolean isSatisfy(String element) {
		return strings.contains(element);
	}

	@Override
	public boolean isDefault() {
		return strings.isEmpty();
	}


	@Override
	public String storeVal() {
		StringBuilder res = new StringBuilder();

		for (String s : strings) {
			res.append(s);
			res.append(",");
		}

		// Remove the last ","
		res.setLength(Math.max(res.length() - 1, 0));

		return res.toString();
	}

	@Override
	public String storeDefaultVal() {
		return "";// Default is empty set
	}

	@Override
	public boolean loadVal(String strVal) {
		// Each load replaces the whole set. The empty check keeps the set empty, since splitting
		// '' would yield one empty element; repeats such as 'a,a' collapse to one, and spaces
		// around commas are kept.
		strings.clear();

		if (!strVal.isEmpty()) {
			for (String s : strVal.split(",")) {
				strings.add(s);
			}
		}

		return true;
	}

	@Override
	public void copy(Property orig) {
		StringSetProp prop = (StringSetProp)orig;
		// Replaces the current elements with those of the original.
		if (prop != this) {
			this.strings.clear();
			this.strings.addAll(prop.strings);
		}
	}

	@Override
	public boolean isEmpty() {
		return strings.isEmpty();
	}



}
