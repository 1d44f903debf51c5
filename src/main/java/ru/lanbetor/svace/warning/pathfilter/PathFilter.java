package ru.lanbetor.svace.warning.pathfilter;

/**
 * Decides whether warnings in a source file are to be suppressed as lying on an ignored path.
 */
public interface PathFilter {

    boolean filter(String sourceFile);
}
