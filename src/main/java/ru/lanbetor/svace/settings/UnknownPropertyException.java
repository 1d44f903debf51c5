/*
 * I/O error for a read that met property keys it does not recognize; the keys go into the message
 * and stay retrievable as a set.
 */
package ru.lanbetor.svace.settings;

import java.io.IOException;
import java.util.Set;

public class UnknownPropertyException extends IOException {
	private static final long serialVersionUID = 3566851963472294790L;

	private final Set<String> propKeySet;

	public UnknownPropertyException(String streamName, Set<String> propKeySet) {
		super("While reading " + streamName + ": unknown properties: " + propKeySet);
		this.propKeySet = propKeySet;
	}

	public Set<String> getPropKeySet() {
		return propKeySet;
	}


}
