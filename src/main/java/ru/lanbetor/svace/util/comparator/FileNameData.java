/*
 * Node of a trie over path components read from the file name toward the root. Children are keyed
 * by component name, and each node keeps a full path that passed through it.
 */
package ru.lanbetor.svace.util.comparator;

import java.util.HashMap;
import java.util.Map;

class FileNameData {
	Map<String,FileNameData> possibleParents = new HashMap<String,FileNameData>();	
	String possibleResolution;
	
	/**
	 * Building variant: it creates the child when absent and records fullPath on this node, not on
	 * the child it returns.
	 */
	FileNameData getChild(String name, String fullPath) {
		FileNameData result = possibleParents.get(name);
		
		if (result == null) {
			result = new FileNameData();
			possibleParents.put(name, result);
		}
		
		if (fullPath != null) { //remember the last full path passing through this node
			possibleResolution = fullPath;
		}
		
		return result;
	}
	
	/**
	 * Lookup-only variant: it returns null for an unknown component and never changes the trie.
	 */
	FileNameData getChild(String name) {
		return possibleParents.get(name);
	}
}
