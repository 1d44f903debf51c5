/*
 * Parses a binary DXR file made of packs, each preceded by a byte 1, and turns their tokens into
 * DXRToken objects. Every pack carries its own tables of file paths and qualificators, which its
 * tokens reference by index. File IDs come from the shared resolver and qualificators from the
 * cache service. Tokens pass through a per-file record of macro positions that can shift offsets
 * or mark them as under a macro, and this record lives as long as the parser. Tokens reach the
 * queue in chunks of more than 10000, and progress is derived from the bytes read.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.cache.DiskCacheService;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.util.ProgressUtils;

public class DXRBinaryParser {

    public enum TokenType {
        MACRO,
        VARIABLE,
        FUNCTION,
        TYPE
    }

    private final DXRFileIDGenerator resolver;

    /**
     * File ID to map from key (line + offset * 500000) to the macro's absolute offset plus one.
     */
    private final TIntObjectHashMap<TIntIntHashMap> macroEntriesMap = new TIntObjectHashMap<>();

    private final DiskCacheService cache;

    public DXRBinaryParser(DXRFileIDGenerator fileResolver, DiskCacheService cacheService) {
        resolver = fileResolver;
        cache = cacheService;
    }

    public void processFileData(File binaryFile, LinkedBlockingQueue<Collection<DXRToken>> receiver, ILogger errLogger) throws IOException {
        LinkedList<DXRToken> data;
        InputStream in = null;

        try {
            long fullSize = binaryFile.length();
            AtomicLong counter = new AtomicLong();

            in = new BufferedInputStream(new FileInputStream(binaryFile) {
                @Override
                public int read() throws IOException {
                    counter.incrementAndGet();
                    return super.read();
                }

                @Override
                public int read(byte[] b) throws IOException {
                    int result = super.read(b);
                    counter.addAndGet(result);
                    return result;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int result = super.read(b, off, len);
                    counter.addAndGet(result);
                    return result;
                }
            });
            data = new LinkedList<>();

            // Reading continues while each pack is preceded by byte 1. Any other byte, or -1 at
            // end of stream, ends the loop.
            while (in.read() == 1) {
                int sizeBeforePack = data.size();
                try {
                    addPackData(in, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The rest of the stream cannot be aligned to packs again, so reading stops here.
                    while (data.size() > sizeBeforePack) {
                        data.removeLast();
                    }
                    break;
                }

                // Progress is in thousandths: the bytes counted times 1000, divided by the file
                // length.
                if (data.size() > 10000) {
                    try {
                        // put waits while a bounded queue is full, which holds parsing back to the
                        // consumer's pace.
                        receiver.put(data);
                    } catch (InterruptedException e) {
                        // The importer reads no more, so parsing stops.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    data = new LinkedList<>();
                    ProgressUtils.showCurProgress(counter.get() * 1000L / fullSize, 1000L);
                }
            }

            try {
                // The last chunk is sent even when empty.
                receiver.put(data);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ProgressUtils.showCurProgress(1000L, 1000L);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
    }

    public static Set<String> unknownTypes = new HashSet<>();
    /**
     * Reads one pack: file paths resolved to global IDs, then qualificators built from pack-local
     * file indexes and positions, then tokens. Any index outside a table throws, which makes the
     * caller discard this pack's tokens.
     */
    private void addPackData(InputStream in, Collection<DXRToken> collector) throws IOException {
        int numFiles = Serialization.readInt(in);
        int[] packFileIDs = new int[numFiles];
        for (int i = 0; i < numFiles; i++) {
            packFileIDs[i] = resolver.getFileID(Serialization.readString(in));
        }

        int numQualificators = Serialization.readInt(in);
        Qualificator[] packQualificators = new Qualificator[numQualificators];
        for (int i = 0; i < numQualificators; i++) {
            int file = packFileIDs[Serialization.readInt(in)];
            int line = Serialization.readInt(in);
            int offset = Serialization.readInt(in);

            packQualificators[i] = cache.makeQualificator(file, line, offset);
        }

        int numTokens = Serialization.readInt(in);
        while (numTokens-- > 0) {
            Qualificator group = packQualificators[Serialization.readInt(in)];
            int file = packFileIDs[Serialization.readInt(in)];
            int line = Serialization.readInt(in);
            int offset = Serialization.readInt(in);
            int absoluteOffset = Serialization.readInt(in);
            int length = Serialization.readInt(in);
            int nameHash = Serialization.readInt(in);

            // Low byte holds the token type, the following bits hold the declaration/definition flags
            int tokenData = Serialization.readInt(in);
            // Only values 0 to 3 map to a type. Any other value throws, and reading stops at this
            // pack.
            TokenType type = TokenType.values()[tokenData & 0xff];
            tokenData >>= 8;
            // After the shift, bit 0 marks a declaration and bit 4 a definition. Example: 0x1102
            // gives FUNCTION (2), then 0x11 sets both flags.
            boolean isDeclaration = (tokenData & 0x01) != 0;
            boolean isDefinition = (tokenData & 0x10) != 0;

            addData(collector, group, type, isDeclaration, isDefinition,
                    file, line, offset, length, absoluteOffset, nameHash);
        }
    }

    private void addData(Collection<DXRToken> collector, Qualificator qualname, TokenType type,
                         boolean isDeclaration, boolean isDefinition,
                         int file, int line, int offset, int length, int absoluteOffset, int nameHash) throws IOException {
        boolean inMacro = false;

        if ((file == 0) && !isDeclaration && !isDefinition) {
            return;
        }
        int inFileKey = line + offset * 500000;

        TIntIntHashMap fileData = macroEntriesMap.get(file);
        if (fileData == null) {
            fileData = new TIntIntHashMap();
            macroEntriesMap.put(file, fileData);
        }
        // Macro offsets are stored shifted by one so that 0 means "no macro at this point"
        int atPointMacroOffset = fileData.get(inFileKey);

        // Example: a macro recorded at absolute offset 100 is stored as 101 and read back as 100.
        // A token with absoluteOffset 130 and offset 4 then gets offset 34. If either value is
        // negative, the token is only flagged as under a macro.
        if (atPointMacroOffset != 0) {
            atPointMacroOffset -= 1;
            if ((absoluteOffset >= 0) && (atPointMacroOffset >= 0)) {
                offset += absoluteOffset - atPointMacroOffset;
            } else {
                inMacro = true;
            }
        } else if (type == TokenType.MACRO) {
            // -1 is changed to -2 so the stored value is -1 rather than 0, which would mean "no
            // macro". Reading it back gives -2, so later tokens at this point are flagged as under
            // a macro.
            if (absoluteOffset == -1) {
                absoluteOffset = -2;
            }
            fileData.put(inFileKey, absoluteOffset + 1);
        }
        // The qualificator's ID becomes the token's group ID.
        DXRToken data = new DXRToken(qualname.id, type, isDeclaration, isDefinition, inMacro, file, line, offset, absoluteOffset, length, nameHash);
        collector.add(data);
    }
}
