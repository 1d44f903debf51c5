package ru.lanbetor.svace.naming;

import ru.lanbetor.svace.serialization.IAnnotSerializable;
import ru.lanbetor.svace.util.debug.DeterministicHashCode;

/**
 * Name of a Symbol in the source.
 * @see SymbolNamer
 * @see Symbol
 */
@DeterministicHashCode
public interface SymbolName extends IAnnotSerializable {
	/**
	 * Returns name of a Symbol suitable for linking with other symbols.
	 */
	public String getLinkedName();

	/**
	 * Returns name of a Symbol suitable for displaying to a user.
	 * It shouldn't be used for linking with other symbols.
	 */
	public String getDisplayName();

	/**
	 * Returns full display name of a Symbol suitable for displaying to a user.
	 * It shouldn't be used for linking with other symbols.
	 */
	public String getFullDisplayName();

	/**
	 * False for a placeholder name; UnknownSymbolName returns false and reports UNKNOWN as both
	 * display and linked name.
	 */
	public boolean isKnown();
}
