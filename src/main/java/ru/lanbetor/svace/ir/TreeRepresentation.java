/*
 * Wraps a tree object stored in an object pool as a named node of a file tree, creating child
 * nodes on demand by resolving each child's hash through the same pool.
 */
package ru.lanbetor.svace.ir;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.implementations.TreeObject;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.projectdir.util.tree.CommonFileTree;

public class TreeRepresentation extends CommonFileTree<TreeRepresentation> {
    private final TreeObject repr;
    private final IObjectPool pool;

    public TreeRepresentation(TreeObject realData, IObjectPool pool, String name) {
        super(name);
        repr = realData;
        this.pool = pool;
    }

    public SvaceHash getChildFileHash(String name) {
        return repr.getChild(name);
    }

    public TreeObject getRepr() {
        return repr;
    }

    @Override
    public TreeRepresentation generateChild(String name) throws SvaceProjectException {
        SvaceHash childHash = repr.getChild(name);
        if (childHash == null) {
            return null; // no child with this name
        }
        TreeObject treeData = (TreeObject) pool.getObject(childHash);
        TreeRepresentation result = new TreeRepresentation(treeData, pool, name);
        return result;
    }
}
