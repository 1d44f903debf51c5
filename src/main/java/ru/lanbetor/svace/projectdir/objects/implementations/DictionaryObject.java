/*
 * Stores a named multimap from string keys to sets of object hashes as a pool object, and writes
 * it to and reads it from a stream. makeStreamRepresentation defines the byte layout: the tag, the
 * key count, then the keys in sorted order, each with its value count and hashes. The
 * stream-reading constructor parses that same layout back into a multimap. Subclasses such as the
 * analyzed compilation and source build types keep fixed keys with one hash each, read through
 * getSectionSingle, and the dictionary values form the closure of referenced objects.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.IntStreamRepresentation;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentation;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamRepresentations;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StreamSequence;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.StringStreamRepresentation;
import ru.lanbetor.svace.projectdir.objects.implementations.stream.SvaceHashStreamRepresentation;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Object that represents some dictionary object (Multimap<StringTag,[Svace object]).
 */
public class DictionaryObject extends AbstractFileObject {
    /**
     * Written first in the stream, so different subclasses with the same entries still serialize,
     * and therefore hash, differently.
     */
    protected final String dictTag;
    private final Multimap<String, SvaceHash> dictionary;
    private final StreamRepresentation repr;

    /**
     * Hash and size are computed by the caller, and no representation is cached, so getStream
     * rebuilds it on each call.
     */
    protected DictionaryObject(final String dictTag, final Multimap<String, SvaceHash> dictionary,
    final SvaceHash hash, long size)
    throws InternalSvaceProjectException {
        super(hash, size);
        this.dictTag = dictTag;
        this.dictionary = dictionary;
        this.repr = null;
    }

    /**
     * Derives the hash from the type and the exact representation and keeps repr, so getStream
     * reuses it; this matters when repr carries more than the dictionary.
     */
    protected DictionaryObject(final String dictTag, final Multimap<String, SvaceHash> dictionary,
                               final SvaceObjectsType type, final StreamRepresentation repr)
    throws InternalSvaceProjectException {
        super(StreamRepresentations.getHash(type, repr), repr.size());
        this.dictTag = dictTag;
        this.dictionary = dictionary;
        this.repr = repr;
    }

    /**
     * Serializes the dictionary once only to obtain its hash and size, then drops that
     * representation.
     */
    public static DictionaryObject create(final String dictTag, final SvaceObjectsType type,
    final Multimap<String, SvaceHash> dictionary)
    throws InternalSvaceProjectException {
        Pair<SvaceHash, Long> data = hashSizeOfStream(dictTag, dictionary, type);
        DictionaryObject dict = new DictionaryObject(dictTag, dictionary, data.first(), data.second());
        return dict;
    }

    protected static Pair<SvaceHash, Long> hashSizeOfStream(final String dictTag,
            final Multimap<String, SvaceHash> dictionary,
            final SvaceObjectsType type) {
        return StreamRepresentations.getHashAndSize(type, makeStreamRepresentation(dictTag, dictionary));
    }

    protected StreamRepresentation makeStreamRepresentation() {
        return makeStreamRepresentation(dictTag, dictionary);
    }

    public static StreamRepresentation makeStreamRepresentation(String dictTag,
                                                                Multimap<String, SvaceHash> dictionary) {
        return makeStreamRepresentation(dictTag, dictionary, false);
    }

    /**
     * Example: tag T with {"b": {h2, h1}, "a": {h3}} is written as T, 2, "a", 1, h3, "b", 2, h1,
     * h2 (values in TreeSet order). Sorting keys makes the bytes, and so the hash, independent of
     * the multimap's iteration order.
     */
    public static StreamRepresentation makeStreamRepresentation(final String dictTag,
                                                                final Multimap<String, SvaceHash> dictionary,
                                                                boolean preserveValueOrder) {
        List<StreamRepresentation> streamList = new ArrayList<StreamRepresentation>();
        streamList.add(StringStreamRepresentation.make(dictTag));
        streamList.add(new IntStreamRepresentation(dictionary.keySet().size()));

        Collection<Map.Entry<String, Set<SvaceHash>>> unsortedDictionary = dictionary.entrySet();
        ArrayList<Map.Entry<String, Set<SvaceHash>>> sortedDictionary =
                new ArrayList<>(unsortedDictionary);
        // Orders null keys before all others and the rest by natural string order.
        Collections.sort(sortedDictionary, new Comparator<Map.Entry<String, Set<SvaceHash>>>() {
            @Override
            public int compare(Map.Entry<String, Set<SvaceHash>> o1, Map.Entry<String, Set<SvaceHash>> o2) {
                if (o1.getKey() == null) {
                    if (o2.getKey() == null) {
                        return 0;
                    }
                    return -1;
                }
                if (o2.getKey() == null) {
                    return 1;
                }
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        for (Map.Entry<String, Set<SvaceHash>> entry : sortedDictionary) {
            streamList.add(StringStreamRepresentation.make(entry.getKey()));
            streamList.add(new IntStreamRepresentation(entry.getValue().size()));
            Collection<SvaceHash> hashes;
            if (preserveValueOrder) {
                hashes = entry.getValue();
            } else {
                // sorted values give a deterministic representation
                hashes = new TreeSet<SvaceHash>(entry.getValue());
            }
            for (SvaceHash hash : hashes) {
                streamList.add(new SvaceHashStreamRepresentation(hash));
            }
        }

        return new StreamSequence(streamList);
    }

    /**
     * Reads the layout written by makeStreamRepresentation; because values go into a multimap of
     * sets, a hash repeated under one key is kept once.
     */
    public DictionaryObject(final SvaceHash hash, final InputStream source, final long size)
    throws SvaceProjectException {
        super(hash, size);
        try {
            dictTag = new StringStreamRepresentation(source).data;
            int keyNum = new IntStreamRepresentation(source).val;
            dictionary = Multimap.createInstance();
            // Counts of zero or less read no further entries; any IOException becomes an internal
            // exception naming this object's hash.
            while (keyNum-- > 0) {
                String key = new StringStreamRepresentation(source).data;
                int valnum = new IntStreamRepresentation(source).val;
                while (valnum-- > 0) {
                    dictionary.put(key, new SvaceHashStreamRepresentation(source).svaceHash);
                }
            }
        } catch (IOException ex) {
            throw new InternalSvaceProjectException("Failed to deserialize object: " + hash);
        }
        repr = null;
    }

    @Override
    public InputStream getStream() {
        // Objects built without repr regenerate the stream with values sorted.
        return (repr != null ? repr : makeStreamRepresentation()).getStream();
    }

    @Override
    public Collection<SvaceHash> getClosure() {
        // Every hash referenced under any key, which is what the pool treats as this object's
        // dependencies.
        return dictionary.allValueSet();
    }

    protected Set<SvaceHash> getSection(final String key) {
        return dictionary.getValueSet(key);
    }

    /**
     * Returns null when the key is missing or empty; if the set has several hashes, whichever the
     * iterator yields first is returned.
     */
    protected SvaceHash getSectionSingle(final String key) {
        Set<SvaceHash> set = dictionary.getValueSet(key);
        if ((set == null) || set.isEmpty()) {
            return null;
        }
        return set.iterator().next();
    }

}
