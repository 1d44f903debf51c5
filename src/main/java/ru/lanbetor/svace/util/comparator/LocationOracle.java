/*
 * Resolves a source file name onto a full path known from a set of warnings by matching trailing
 * path components. The constructor gathers the file of every trace step of every location and
 * inserts each path into a FileNameData trie, last component first. guess walks the same trie with
 * the query's components and returns the path remembered at the last node reached; every answer,
 * null included, is cached.
 */
package ru.lanbetor.svace.util.comparator;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.warning.RoleLocationPair;
import ru.lanbetor.svace.warning.WarningRecord;

class LocationOracle {
	public static final boolean ENABLE_FILENAME_VARIATION = true;
	
	private final FileNameData root = new FileNameData();
	private final Map<String, String> cache = new HashMap<String, String>();
		
	public LocationOracle(Set<WarningRecord> data) {
		Set<String> allFiles = new HashSet<String>();
		
		for (WarningRecord wr : data) {
			for (RoleLocationPair pair : wr.getAllLocations()) {
				// Walking back through getPrevious includes the file of each trace step, not only
				// the step a location starts from.
				for (IAttributeTrace element = pair.getTrace(); element != null; element = element.getPrevious()) {
					allFiles.add(element.getLocation().getSourceFile());
				}
			}						
		}
		
		for (String fullPath : allFiles) {
			FileNameData target = root;

			File f = new File(fullPath);
			// Components are fed from the file name upward, so paths sharing a suffix share trie
			// nodes and each shared node keeps whichever path was inserted last.
			while (f != null) {
				String name = f.getName();
				f = f.getParentFile();
				target = target.getChild(name, fullPath);				
			}
		}		
	}

	public String guess(String sourceFile) {
		// containsKey rather than a null check is needed because null answers are cached too.
		if (cache.containsKey(sourceFile)) {
			return cache.get(sourceFile);
		}
		
		FileNameData target = root;
		
		File f = new File(sourceFile);
		String result = null;
		// Example: with "x/a/Foo.java" known, guessing "b/Foo.java" descends into the "Foo.java"
		// node, whose recorded path is "x/a/Foo.java", then finds no child "b" and returns
		// "x/a/Foo.java".
		while (f != null) {
			String name = f.getName();
			f = f.getParentFile();
			FileNameData nextTarget = target.getChild(name);				
			if (nextTarget == null) {
				result = target.possibleResolution;
				break;
			}					
			
			target = nextTarget;
			result = target.possibleResolution;
		}
		
		cache.put(sourceFile, result);
		
		return result;
	}		
}
