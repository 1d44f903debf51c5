/*
 * Maps file paths onto a tree of named nodes, one node per path component, and creates missing
 * nodes on request. getTree walks from the given file up through its parents by recursion and
 * tracks "." and ".." by counting levels still to skip. It then descends from the supplied root,
 * calling getChild for each remaining component. Subclasses decide how a node is made through
 * generateChild.
 */
package ru.lanbetor.svace.projectdir.util.tree;

import java.io.File;
import java.util.TreeMap;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public abstract class CommonFileTree<K extends CommonFileTree<K>>
{
    protected final String name;
    /**
     * getChildrenTrees returns this map itself, so callers see and can change the live children;
     * iteration follows name order.
     */
    private TreeMap<String, K> childrenTrees = new TreeMap<String, K>();
    
    public CommonFileTree(String name)
    {
        this.name = name;
    }
    
    /**
     * Returns null when the name is absent and doCreate is false; a newly generated child is
     * stored, so later lookups return the same node.
     */
    public K getChild(String name, boolean doCreate) throws SvaceProjectException
    {
        K result = childrenTrees.get(name);
        if (result == null && doCreate)
        {
            result = generateChild(name);
            childrenTrees.put(name, result);
        }
        return result;
    }
    
    protected abstract K generateChild(String name) throws SvaceProjectException;
    
    public TreeMap<String, K> getChildrenTrees()
    {
        return childrenTrees;
    }
    
    public K getTree(K root, File file)  throws SvaceProjectException
    {
        return getTree(root, file, true);
    }
    public K getTree(K root, File file, boolean doCreate) throws SvaceProjectException {
        return getTree(root, file, 0, doCreate);
    }
    
    /**
     * levelsUp counts pending ".." components that must cancel real components further up; for
     * "a/b/../c", "b" is skipped at level 1, so the result is root → a → c.
     */
    private K getTree(K root, File file, int levelsUp, boolean doCreate) throws SvaceProjectException
    {
        // Running out of parents with levelsUp above zero means the path climbs above the root, so
        // null is returned.
        if (file == null)
        {
            if (levelsUp == 0)
                return root;
            else
                return null;
        }
        String name = file.getName();
        File parent = file.getParentFile();
        
        String path = file.getPath();
        // A parentless two- or three-character path with a colon second, such as "c:\", becomes a
        // node named by the upper-case letter plus underscore, here "C_".
        if (parent == null  && (path.length() == 3 || path.length() == 2) && file.getPath().charAt(1) == ':')
        {
            //root node, probably
            name = Character.toUpperCase(file.getPath().charAt(0)) + "_";            
        }
        
        // An empty name, as File gives for "/", is treated like reaching the top.
        if (name.isEmpty())
        {
            if (levelsUp == 0)
                return root;
            else
                return null;
        }
        else if (name.equals("."))
        {
            return getTree(root, parent, levelsUp, doCreate);
        }
        else if (name.equals(".."))
        {
            return getTree(root, parent, levelsUp + 1, doCreate);
        }
        else if (levelsUp == 0)
        {
            // The parent is resolved first so that nodes are created top-down; null means the path
            // left the root or a node was missing with doCreate off.
            K tree = getTree(root, parent, 0, doCreate);
            if (tree == null)
                return null;
            return tree.getChild(name, doCreate);
        }
        else
        {
            return getTree(root, parent, levelsUp - 1, doCreate);
        }
    }
    
}
