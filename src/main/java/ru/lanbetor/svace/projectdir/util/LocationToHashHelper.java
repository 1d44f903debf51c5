/*
 * Resolves a normalized file location inside a snapshot tree to the hash of that file. It keeps
 * two concurrent caches: one builds a TreeRepresentation once per tree hash from the object pool,
 * and the other stores each resolved location hash.
 */
package ru.lanbetor.svace.projectdir.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.lanbetor.svace.ir.TreeRepresentation;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.poolkernel.GitObjectPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;

public class LocationToHashHelper {
  private final Map<String, SvaceHash> fileHashCache = new ConcurrentHashMap<>();
  private final GitObjectPool snapshotContainer;
  private final ConcurrentHashMap<String, TreeRepresentation> roots = new ConcurrentHashMap<>();

  public LocationToHashHelper(GitObjectPool snapshotContainer){
    this.snapshotContainer = snapshotContainer;
  }

  public SvaceHash hashLocation(NormalizedFileLocation newLoc,
      SvaceHash tree)
    throws SvaceProjectException
  {
    // The path-length prefix keeps the path and the file name apart. Path "ab" with name "c" gives
    // "2:abc…", while path "a" with name "bc" gives "1:abc…". The tree hash is appended so that
    // the same location in different trees gets different keys.
    String key = newLoc.Path.length() + ":" + newLoc.Path + newLoc.FileName + tree.getAsciiHash();
    SvaceHash result = fileHashCache.get(key);
    if(result == null) {
      TreeRepresentation root = roots.get(tree.getAsciiHash());
      // The root is built from the pool's tree object with an empty base path, then reused for
      // later lookups against the same tree.
      if(root == null){
        root = new TreeRepresentation((TreeObject)snapshotContainer.getObject(tree), snapshotContainer, "");
        roots.put(tree.getAsciiHash(), root);
      }
      result = newLoc.toHash(root);
      // Null results are not cached, so a location that fails to resolve is looked up again on the
      // next call.
      if(result != null) fileHashCache.put(key, result);
    }
    return result;
  }
}
