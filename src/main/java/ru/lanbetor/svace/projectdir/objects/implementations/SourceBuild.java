/*
 * Builds and reads the dictionary object for a source build, which links a required source tree
 * hash with optional DXR data and metadata hashes. make checks the input types, builds the
 * dictionary, and computes the hash and size from its serialized form under the source-data tag.
 * The stream-reading constructor restores the same dictionary, and the getters read single hashes
 * from their sections.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Source build object - dictionary of a source tree with optional DXR data and metadata.
 */
public class SourceBuild extends DictionaryObject {
    private static final String DXR_KEY = "dxr-data";
    private static final String TREE_KEY = "tree-data";
    private static final String META_KEY = "meta-data";
    private static final String TAG = "\n-----> source-data <-----\n";

    public SourceBuild(final SvaceHash hash, final InputStream source, long size)
    throws SvaceProjectException {
        super(hash, source, size);
    }

    protected SourceBuild(final String dictTag, final Multimap<String, SvaceHash> dictionary,
    final SvaceHash hash, long size)
    throws InternalSvaceProjectException {
        super(dictTag, dictionary, hash, size);
    }

    /**
     * The representation is not kept, so getStream serializes the dictionary again whenever the
     * object is written.
     */
    public static SourceBuild make(final SvaceHash tree, final SvaceHash DXRData,
                                   final SvaceHash sourceConfigHash)
    throws InternalSvaceProjectException {
        Multimap<String, SvaceHash> dict = makeDictionary(tree, DXRData, sourceConfigHash);
        Pair<SvaceHash, Long> hashsize = hashSizeOfStream(TAG, dict, SvaceObjectsType.SOURCE_BUILD);
        return new SourceBuild(TAG, dict, hashsize.first(), hashsize.second());
    }

    /**
     * The tree is required to be SOURCE_TREE and DXR data, when given, to be DXR, both checked
     * with ShorthandUtils.require; the metadata hash is stored without a type check.
     */
    private static Multimap<String, SvaceHash> makeDictionary(final SvaceHash tree,
                                                              final SvaceHash DXRData,
                                                              final SvaceHash sourceConfigHash) {
        ShorthandUtils.require(tree.getType() == SvaceObjectsType.SOURCE_TREE);
        Multimap<String, SvaceHash> result = Multimap.createInstance();
        result.put(TREE_KEY, tree);
        if (DXRData != null) {
            ShorthandUtils.require(DXRData.getType() == SvaceObjectsType.DXR);
            result.put(DXR_KEY, DXRData);
        }
        if (sourceConfigHash != null) {
            result.put(META_KEY, sourceConfigHash);
        }
        return result;
    }

    /**
     * Lists the tree and the DXR data ("none" when absent); metadata is not included.
     */
    @Override
    public String toString() {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("Source data ").append(hash).
                append("\n\n");
        resultBuilder.append("\nReferenced tree: ").
                append(getTree().toString()).append("\n");
        resultBuilder.append("\nDXR data: ").
                append(getDXR() == null ? "none" : getDXR().toString()).
                append("\n");
        return resultBuilder.toString();
    }

    public SvaceHash getTree() {
        return getSectionSingle(TREE_KEY);
    }

    public SvaceHash getDXR() {
        return getSectionSingle(DXR_KEY);
    }

    public SvaceHash getMetaData() { return getSectionSingle(META_KEY); }
}
