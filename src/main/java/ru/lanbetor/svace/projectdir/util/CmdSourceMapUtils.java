/*
 * Reads command maps of "source;hash" lines into ordered maps from source name to File. With a
 * pool, each hash is looked up as a CSA_CMD object and its file is used; without one, the source
 * name itself becomes the File. filterCmdSourceMaps then drops duplicates across maps, and names
 * already in a newer map, and merges what is left into that newer map.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.AbstractFileObject;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;

public class CmdSourceMapUtils {

    public static Map<String, File> parseCmdSourceMap(File mapFile, IObjectPool pool) throws IOException {
        Map<String, File> map = new LinkedHashMap<>();
        try (FileInputStream stream = new FileInputStream(mapFile)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 splits only at the first ';'. A line without ';', including an
                // empty line, throws.
                String[] parsed = line.split(";", 2);
                if (parsed.length != 2)
                    throw new IOException("Malformed CSA commands map file");
                String source = parsed[0];
                String hashString = parsed[1];
                SvaceHash hash =  SvaceHash.makeSvaceHash(hashString, SvaceObjectsType.CSA_CMD);
                // The pooled object is assumed to be an AbstractFileObject; without a pool, the
                // hash is parsed but not used.
                File file = (pool != null)
                        ? ((AbstractFileObject)pool.getObject(hash)).getFile()
                        : new File(source);
                // A source repeated within one file takes its later value but keeps its first
                // position.
                map.put(source, file);
            }
            reader.close();
        }
        return map;
    }

    public static List<Map<String, File>> parseCmdSourceMaps(
            Collection<File> cmdsSourceMapFiles, IObjectPool pool
    ) throws IOException {
        List<Map<String, File>> maps = new ArrayList<>(cmdsSourceMapFiles.size());
        for(File mapFile : cmdsSourceMapFiles)
            maps.add(parseCmdSourceMap(mapFile, pool));
        return maps;
    }

    public static List<Map<String, File>> filterCmdSourceMaps(
            List<Map<String, File>> cmdSourceMaps,
            Map<String, File> newerCmdSourceMap
    ) {
        List<Map<String, File>> filteredMaps = new ArrayList<>(cmdSourceMaps.size());
        Map<String, File> reusedCmdSourceMap = new LinkedHashMap<>();
        // Earlier maps win. With maps [{a,b},{b,c}] and newer {c}, the result is [{a,b},{}], b is
        // warned about, and c is dropped silently because newer has it.
        for (Map<String, File> map : cmdSourceMaps) {
            Map<String, File> filteredMap = new LinkedHashMap<>();
            for (Map.Entry<String, File> e : map.entrySet()) {
                if (reusedCmdSourceMap.containsKey(e.getKey())) {
                    SvLog.warning.println("Ignoring duplicate source name '" +  e.getKey() + "'");
                } else if (!newerCmdSourceMap.containsKey(e.getKey())) {
                    filteredMap.put(e.getKey(), e.getValue());
                }
            }
            reusedCmdSourceMap.putAll(filteredMap);
            filteredMaps.add(filteredMap);
        }
        // Mutates the caller's map: newer {c} becomes {c,a,b}.
        newerCmdSourceMap.putAll(reusedCmdSourceMap);
        return filteredMaps;
    }

}
