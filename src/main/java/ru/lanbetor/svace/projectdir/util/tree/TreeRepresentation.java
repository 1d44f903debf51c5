/*
 * Builds a directory tree whose nodes hold file entries (name plus hash) and child directory
 * nodes, and computes a hash per directory. Files are added first with addFile or addFileIfAbsent.
 * calculate then hashes subdirectories depth-first and records them as directory entries beside
 * the files. It stores one tree object per directory in the pool and memoizes this node's own
 * entry. Name lookups go through childrenFileNames, which calculate also fills with subdirectory
 * entries.
 */
package ru.lanbetor.svace.projectdir.util.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.objects.implementations.tree.treeItem;
import ru.lanbetor.svace.projectdir.poolkernel.ProjectDirectoryPool;

public class TreeRepresentation extends CommonFileTree<TreeRepresentation>
{
    /**
     * Sorted entries that become the content of the stored tree object; after calculate it holds
     * subdirectory entries as well as files.
     */
    public TreeSet<treeItem> childrenFiles = new TreeSet<treeItem>();
    /**
     * Name index used by getFile and hasFile; every add path updates it together with
     * childrenFiles.
     */
    private final Map<String, treeItem> childrenFileNames = new LinkedHashMap<>();
    /**
     * Set by the first calculate; later calls return its hash without recomputing, so entries
     * added afterwards do not change the result.
     */
    treeItem selfRepr = null;
    
    public TreeRepresentation(String name)
    {
        super(name);
    }
    
    public void addFile(String name, SvaceHash hash)
    {
        treeItem itm = new treeItem(name, hash, false);
        childrenFiles.add(itm);
        childrenFileNames.put(name, itm);
    }
    
    /**
     * The supplier runs only for a new name, so an existing entry is kept and its hash is not
     * recomputed.
     */
    public void addFileIfAbsent(String name, Supplier<SvaceHash> hashSup) {
        childrenFileNames.computeIfAbsent(name, (k) -> {
            treeItem itm = new treeItem(k, hashSup.get(), false);
            childrenFiles.add(itm);
            return itm;
        });
        
    }
    
    /**
     * Each subdirectory is calculated before its entry is built, because the entry needs that
     * hash; the tree object goes into the collector before this node's entry is recorded.
     */
    public SvaceHash calculate(ProjectDirectoryPool collector) throws SvaceProjectException
    {
        if (selfRepr == null)
        {
            for (Map.Entry<String, TreeRepresentation> subtree : getChildrenTrees().entrySet())
            {
                treeItem itm = new treeItem(subtree.getKey(), subtree.getValue().calculate(collector), true);
                childrenFiles.add(itm);
                childrenFileNames.put(subtree.getKey(), itm);
            }
            SvaceObject data = TreeObject.createTreeObject(childrenFiles);
            collector.addObject(data);
            selfRepr = new treeItem(name, data.getHash(), true);
        }
        return selfRepr.getHash();
    }

    @Override
    public String toString()
    {
        return toString("");
    };

    /**
     * After calculate, subdirectories are printed twice: once with '+' and deeper indentation, and
     * once more as plain entries.
     */
    public String toString(String prefix)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append("\n");
        for (TreeRepresentation repr : getChildrenTrees().values())
        {
            builder.append(prefix).append('+').append(repr.toString(prefix + " ")).append("\n");
        }
        for (treeItem itm : childrenFiles)
        {
            builder.append(prefix).append(' ').append(itm.getName()).append("\n");
        }
        return builder.toString();
    }
    
    public String getName()
    {
        return name;
    }

    @Override
    public TreeRepresentation generateChild(String name)
    {
        return new TreeRepresentation(name);
    }

    /**
     * Returns null for unknown names; after calculate, a subdirectory name yields that
     * subdirectory's tree hash.
     */
    public SvaceHash getFile(String name)
    {
        treeItem possible = childrenFileNames.get(name);
        if (possible == null)
            return null;
        return possible.getHash();
    }

    public boolean hasFile(String name)
    {
        treeItem possible = childrenFileNames.get(name);
        if (possible == null)
            return false;
        return true;
    }

}
