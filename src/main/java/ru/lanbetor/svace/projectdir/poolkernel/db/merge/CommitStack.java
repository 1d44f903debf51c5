/*
 * Singly linked chain of commit hashes, each node pointing onward through child; a node's
 * WarnCommit is attached later via setCommit and stays null until then.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;

public class CommitStack
{
    public final String commitHash;
    public final CommitStack child;
    private WarnCommit commit = null;

    public CommitStack(String commit, CommitStack child)
    {
        this.commitHash = commit;
        this.child = child;
    }

    public void setCommit(WarnCommit value)
    {
        commit = value;
    }

    public WarnCommit getCommit()
    {
        return commit;
    }

    @Override
    public String toString()
    {
        return "Stack: " + commit;
    }
}
