/*
 * Singleton SymbolName for a symbol whose name is not known. Both name getters yield "UNKNOWN",
 * and isKnown is false.
 */
package ru.lanbetor.svace.naming;

public class UnknownSymbolName implements SymbolName {

	private static final long serialVersionUID = -6417781457550698055L;
	private static final UnknownSymbolName INSTANCE = new UnknownSymbolName();

	public static UnknownSymbolName getInstance() {
		return INSTANCE;
	}

	private UnknownSymbolName() {
		// nothing by default
	}

	@Override
	public String getDisplayName() {
		return "UNKNOWN";
	}

	@Override
	public String getLinkedName() {
		return "UNKNOWN";
	}

	@Override
	public boolean isKnown() {
		return false;
	}

	@Override
	public int hashCode() {
		return -1360058;
	}

	/**
	 * Any instance of this class is equal to this one, which matches the constant hash code above.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		return o instanceof UnknownSymbolName;
	}

	@Override
	public String getFullDisplayName() {
		return getDisplayName();
	}
}
