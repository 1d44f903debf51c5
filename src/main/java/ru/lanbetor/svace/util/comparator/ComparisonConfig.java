/*
 * Parses a text file that maps base checker names to the checkers they are compared with. A line
 * ending in ":" opens a section named after a base checker. Each later non-empty line that does
 * not start with "#" names a compare checker and goes into both the checkers multimap and the
 * section's group. checkersReverse is derived from checkers once parsing ends and maps each
 * compare checker back to its base. A missing or non-regular file leaves everything empty and
 * hasFilters false.
 */
package ru.lanbetor.svace.util.comparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.lanbetor.svace.util.containers.Multimap;

public class ComparisonConfig {
	/**
	 * Name of the section being read; it stays null until the first header, which is how entries
	 * above it are dropped.
	 */
	private String current = null;
	
	public final boolean hasFilters;
	
	public final Multimap<String, String> checkers = Multimap.createInstance();
	public final Multimap<String, String> checkersReverse;
	
	private final Set<ComparisonConfigWarningGroup> groups = new HashSet<ComparisonConfigWarningGroup>();

	public ComparisonConfig(File f) throws IOException {
		if (f != null && f.isFile()) {
			try (BufferedReader in = new BufferedReader(new FileReader(f))) {
				Set<String> currentGroupBaseCheckers = new HashSet<String>();
				Set<String> currentGroupCompareCheckers = new HashSet<String>();
				
				String line;
				while ((line = in.readLine()) != null) {
					// Only the first space-separated token is kept, so a line "A.B extra text" is
					// read as "A.B".
					line = line.trim().split(" ")[0];
		
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					
					if (line.endsWith(":")) {
						current = line.substring(0, line.length() - 1);
						
						// The previous header is already in the base set, so every header after
						// the first closes the preceding section as a group, even one with no
						// entries; for example "A:" directly followed by "B:" yields the group {A}
						// to {}.
						if (!currentGroupBaseCheckers.isEmpty() || !currentGroupCompareCheckers.isEmpty()) {
							groups.add(new ComparisonConfigWarningGroup(currentGroupBaseCheckers, currentGroupCompareCheckers));
							currentGroupBaseCheckers = new HashSet<String>();
							currentGroupCompareCheckers = new HashSet<String>();
						}
						
						currentGroupBaseCheckers.add(current);
						continue;
					}
					
					if (current != null) { 	//lines before the first "checker:" header are ignored
						checkers.put(current, line);
						currentGroupCompareCheckers.add(line);
					}
				}
				
				// Flushes the last section, which no later header closes.
				if (!currentGroupBaseCheckers.isEmpty() || !currentGroupCompareCheckers.isEmpty()) {
					groups.add(new ComparisonConfigWarningGroup(currentGroupBaseCheckers, currentGroupCompareCheckers));
				}
			}
			// True as soon as any header was read, because each header ends up in some group.
			hasFilters = !groups.isEmpty();
		} else {
			hasFilters = false;
		}
		
		// Built on both branches, so without a file it is simply empty.
		checkersReverse = Multimap.createReverseMap(checkers);
	}
	
	public Collection<ComparisonConfigWarningGroup> getGroups()
	{
		return Collections.unmodifiableSet(groups);
	}
}
