package ru.lanbetor.svace.projectdir.dxr.parser;

import gnu.trove.map.hash.TLongIntHashMap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementers should have their trackers of definition locations (or use an existing one)
 */
public abstract class IFileDefinitionListResolver {
    /**
     * A single counter for all files, so qualificator IDs are dense from 0 across the whole
     * resolver.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(0);
    /**
     * Set by getQualificatorDefinitionAt and read straight after it in makeQualificator. The pair
     * must run back to back on the same instance.
     */
    private boolean isNew; //is last resolved location was unknown before

    /**
     * Converts a source location into a definition location
     * @param file index of file of the token
     * @param line line of the token
     * @param offset offset of the token
     * @return definition location of the token.
     */
    public Qualificator makeQualificator(int file, int line, int offset) {
        int qID = getQualificatorDefinitionAt(file, line, offset);
        Qualificator result = new Qualificator(file, line, offset, qID);
        if (isNew) {
        	// Only a location seen for the first time is registered, so each ID reaches register
        	// exactly once.
        	register(result);
        }
        return result;
    }

    protected void register(Qualificator result) {
	}

	private int getQualificatorDefinitionAt(int fileID, int line, int offset) {
        // Example: line 3, offset 5 gives 3<<34 = 51539607552, plus 3<<4 = 48, plus 5, which is
        // 51539607605.
        long key = ((long)line<<34) + ((long)line<<4) + offset;

        TLongIntHashMap fileData = getFileDefinitions(fileID);
        int groupIDX;
        if (!fileData.containsKey(key)) {
            groupIDX = this.idGenerator.getAndIncrement();
            fileData.put(key, groupIDX);
            isNew = true;
        }
        else {
            groupIDX = fileData.get(key);
            isNew = false;
        }
        return groupIDX;
    }

    protected abstract TLongIntHashMap getFileDefinitions(int fileID);
}
