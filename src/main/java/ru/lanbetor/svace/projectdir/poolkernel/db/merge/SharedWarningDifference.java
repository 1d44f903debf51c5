/*
 * Pairs a warning ID with its commit hashes and supplies a comparator ordering pairs by ID.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.Comparator;

public class SharedWarningDifference
{
    public final String wid;//warning ID
    public final String[] WarnCommitHashes;//commit hashes where deployed

    public SharedWarningDifference(String wid, String[] warnCommitHashes)
    {
        this.wid = wid;
        WarnCommitHashes = warnCommitHashes;
    }

    public static Comparator<SharedWarningDifference> createComparator()
    {
        // String.compareTo makes the order lexicographic, so w10 sorts before w9.
        return (a, b) -> a.wid.compareTo(b.wid);
    }
}
