/*
 * Singly linked chain of slices, each node holding a Slice and the node below it in
 * childContainer. Nodes order by slice hash, print as the hash of each slice down the chain one
 * per line, and can test whether two heads are the same slice or one records syncing to the other.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.Collection;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.Slice;

public class SliceStack implements Comparable<SliceStack>
{
    public final Slice element;
    public final SliceStack childContainer;

    public boolean hasChildChain()
    {
        if (childContainer != null)
            return true;
        return false;
    }

    public SliceStack(Slice slice, SliceStack previous)
    {
        element = slice;
        childContainer = previous;
    }

    @Override
    public int compareTo(SliceStack o)
    {
        return element.getHash().compareTo(o.element.getHash());
    }

    @Override
    public String toString()
    {
        return this.toString(new StringBuilder()).toString();
    }

    /**
     * Recurses once per node, so the recursion depth equals the chain length.
     */
    public StringBuilder toString(StringBuilder where)
    {
        where.append(element.getHash()).append("\n");
        if (this.childContainer != null)
            return this.childContainer.toString(where);
        else
            return where;
    }

    /**
     * Checks only this slice's syncedTo list against the other's ASCII hash, so the test is
     * one-directional: a.isSynced(b) may be true while b.isSynced(a) is false.
     */
    public boolean isSynced(SliceStack other)
    {
        if (this.element.getHash().equals(other.element.getHash()))
            return true;
        else
        {
            Collection<String> syncedTo = this.element.syncedTo;
            String otherHash = other.element.getHash().getAsciiHash();
            for (String candidate : syncedTo)
            {
                if (candidate.equals(otherHash))
                    return true;
            }
            return false;
        }
    }

    public long getHeight()
    {
        // A node without a slice reports height 0 instead of failing.
        if (this.element == null)
        {
            return 0l;
        }
        else
        {
            return this.element.height;
        }
    }
}
