package ru.lanbetor.svace.projectdir.poolkernel;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.util.FileUtils;

/**
 * Wraps a list file of hashes, one per line, appended in order; the last line is the latest.
 */
public class ResultsFile {

    /**
     * File listing recorded hashes, one per line; the last line is the latest one.
     */
    private final File file;

    /**
     * Type of the hashes listed in the file.
     */
    private final SvaceObjectsType resultsType;

    /**
     * Creates a wrapper around the given list file.
     */
    public ResultsFile(File file, SvaceObjectsType resultsType) {
        this.file = file;
        this.resultsType = resultsType;
    }

    /**
     * Removes previous results, keeping only the last recorded hash.
     */
    public void cleanOldResults() {
        // A missing or empty file is left as is. Otherwise the file is rewritten to hold only the
        // last hash.
        final Optional<SvaceHash> lastRes = getLastRes();
        if (lastRes.isEmpty()) {
            return;
        }
        final SvaceHash lastHash = lastRes.get();
        FileUtils.writeStringToFile(this.file, lastHash.getAsciiHash() + "\n");
    }

    /**
     * Return all but last saved results's hashes.
     */
    public Set<SvaceHash> getOldResults() {
        if (!this.file.exists()) {
            return Collections.emptySet();
        }
        final List<String> lines = FileUtils.readFileLineByLine(this.file);
        if (lines.isEmpty()) {
            return Collections.emptySet();
        }
        // Duplicate lines collapse in the set. Removing the last hash also drops its earlier
        // occurrences, so lines A, B, A give old = {B}.
        final Set<SvaceHash> set = this.createSvaceHashes(lines);
        final SvaceHash lastResult = SvaceHash.makeSvaceHash(lines.get(lines.size()-1), this.resultsType);
        set.remove(lastResult); 
        return set;
    }

    /**
     * Return last checked results hash.
     */
    public Optional<SvaceHash> getLastRes() {
        if (!this.file.exists()) {
            return Optional.empty();
        }
        final List<String> lines = FileUtils.readFileLineByLine(this.file);
        if(lines.isEmpty()) {
            return Optional.empty();
        }
        final SvaceHash hash = SvaceHash.makeSvaceHash(lines.get(lines.size()-1), this.resultsType);
        return Optional.of(hash);
    }

    /**
     * Create set of svaceHashes from strings provided.
     */
    private Set<SvaceHash> createSvaceHashes(List<String> lines) {
        final Set<SvaceHash> set = new HashSet<>();
        for (final String line : lines) {
            final SvaceHash hash = SvaceHash.makeSvaceHash(line, this.resultsType);
            set.add(hash);
        }
        return set;
    }
}
