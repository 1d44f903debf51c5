/*
 * Maps a path named in DXR data to the ASCII form of the hash recorded for that file in the
 * intercepted file tree. When either lookup fails it logs and returns null.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.IDXRFileHashResolver;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.tree.TreeRepresentation;

public class HashResolver implements IDXRFileHashResolver {

    private final TreeRepresentation root;
    private final ILogger logger;

    public HashResolver(TreeRepresentation systemRoot, ILogger logger) {
        this.root = systemRoot;
        this.logger = logger;
    }

    @Override
    public String getHash(String path) {
        File f = new File(path);
        SvaceHash hash;
        try {
            // Finds the parent directory node first and then looks up the file's own name there;
            // for example, /src/a.c looks up a.c in the node for /src.
            TreeRepresentation parent = root.getTree(root, f.getParentFile(), false);
            if (parent == null) {
                logger.logError("[DXR problem] File mentioned in DXR data or some of its parents were not intercepted [" + path + "]");
                return null;
            }
            hash = parent.getFile(f.getName());
        } catch (SvaceProjectException e) {
            logger.log(e);
            return null;
        }
        if (hash == null) {
            logger.logError("[DXR problem] File mentioned in DXR data was not intercepted [" + path + "]");
            return null;
        }
        return hash.getAsciiHash();
    }

}
