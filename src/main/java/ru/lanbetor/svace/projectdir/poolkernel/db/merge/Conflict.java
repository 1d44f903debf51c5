package ru.lanbetor.svace.projectdir.poolkernel.db.merge;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * Represents changes to some particular warning done in two different commits
 * that cannot be merged
 * 
 * If someone wants solve attribute conflicts, he (or she) may do so either by
 * fully setting up it (calling solve(Map<String, String>)) or selecting one of
 * available conflicting changes (calling solve(int)) When this option is used,
 * all non-conflicting changes added for each commit.
 * 
 */
public class Conflict
{
    //special constants to return in getAppliedSolution()
    public static final int NO_SOLUTION = -1;
    /**
     * Markers are negative so they never clash with a side index stored by solve(int).
     */
    public static final int CUSTOM_SOLUTION = -2;
    public static final int NO_CONFLICT = -3;
    //some additional data
    private int appliedSolution = NO_SOLUTION;
    //original bits
    public final WarnModification[] conflicts;
    //solution bits
    public final WarnModification[] solutions;
    //attributes we were unable to merge by ourself
    public final Set<String> conflictingAttributes = new HashSet<String>();
    //flag showing if attribute values were manually set up and duplicated
    private boolean solved = false;
    //warning ID
    private final String warnID;
    //count of commits lead to conflicts
    private final int size;

    /**
     * timeline needs at least two entries, and only its first two are compared. solutions gets one
     * empty entry per commit, carrying just that commit.
     */
    public Conflict(WarnModification[] timeline, String warnID)
            throws SvaceProjectException
    {
        size = timeline.length;
        this.warnID = warnID;
        conflicts = new WarnModification[] { timeline[0], timeline[1] };
        solutions = new WarnModification[timeline.length];
        for (int i = 0; i < size; i++)
        {
            solutions[i] = new WarnModification();
            solutions[i].setActualCommit(timeline[i].getActualCommit());
        }

        //look for attributes values conflicts
        boolean hasConflicts = false;
        // Gathers every value each side gave to each attribute; values are kept per key as a set,
        // so equal values count once.
        Multimap<String, String> allVals = Multimap.createInstance();
        for (WarnModification conflict : conflicts)
        {
            for (Entry<String, String> etr : conflict.getAttributes().entrySet())
            {
                allVals.put(etr.getKey(), etr.getValue());
            }
        }

        //process them a little
        for (Entry<String, Set<String>> a : allVals.entrySet())
        {
            //if number of different values for single attribute is one, duplicate it
            if (a.getValue().size() == 1)
            {
                // A single distinct value is copied into the solution of every side lacking the
                // attribute, e.g. A sets x=1 and B leaves x unset, so B's solution gets x=1.
                for (int i = 0; i < conflicts.length; i++)
                    if (!conflicts[i].getAttributes().containsKey(a.getKey()))
                    {
                        solutions[i].setAttribute(a.getKey(), a.getValue().iterator().next());
                    }
            }
            else
            {
                // Two or more distinct values cannot be merged automatically and must be settled
                // through solve.
                hasConflicts = true;
                conflictingAttributes.add(a.getKey());
            }
        }
        // With nothing conflicting, the conflict counts as already solved and is marked
        // NO_CONFLICT.
        if (!hasConflicts)
        {
            solved = true;
            appliedSolution = NO_CONFLICT;
        }
        
        // that's all we can do together, any further operation will be done by user himself
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        if (!isSolved())
            for (WarnModification w : conflicts)
            {
                result.append(w.toString()).append("\n");
            }
        else
        {
            for (WarnModification w : solutions)
            {
                result.append(w.toString()).append("\n");
            }
        }
        return result.toString();
    }

    public String getWarnID()
    {
        return warnID;
    }

    public boolean isSolved()
    {
        return solved;
    }

    /**
     * Adopts side id's values for every conflicting attribute. Only sides holding a different
     * value get an entry, and a missing value on side id is written as null. An id not below the
     * number of compared sides is rejected.
     */
    public void solve(int id) throws InternalSvaceProjectException
    {
        if (id >= conflicts.length)
        {
            throw new InternalSvaceProjectException(
                    "Non-existing object was used as solution");
        }
        Map<String, String> solution = conflicts[id].getAttributes();
        for (int i = 0; i < conflicts.length; i++)
        {
            Map<String, String> origAttrs = conflicts[i].getAttributes();
            if (i != id)
            {
                for (String attrName : conflictingAttributes)
                {
                    String attrVal = solution.get(attrName);
                    String conflictOldVal = origAttrs.get(attrName);
                    // Equal values, including both being null, need no entry.
                    if ((attrVal == null && conflictOldVal == null)
                            || (conflictOldVal != null && conflictOldVal.equals(attrVal)))
                    {
                        continue;
                    }
                    solutions[i].setAttribute(attrName, solution.get(attrName));
                }
            }
        }
        solved = true;
        appliedSolution = id;
    }

    public void solve(Map<String, String> customAttributes)
            throws SvaceProjectException
    {
        // The keys must match conflictingAttributes exactly; extra or missing keys are rejected.
        if (!customAttributes.keySet().equals(conflictingAttributes))
            throw new SvaceProjectException(
                    "Not all attributes conflicts were solved",
                    "Try solving all attributes conflicts");

        // The chosen value is written only for sides that held something different.
        for (int i = 0; i < conflicts.length; i++)
        {
            for (Entry<String, String> sol : customAttributes.entrySet())
            {
                String oldValue = conflicts[i].getAttributes().get(sol.getKey());
                String newValue = sol.getValue();
                if ((oldValue == null && newValue == null)
                        || (oldValue != null && oldValue.equals(newValue)))
                {
                    continue;
                }
                solutions[i].setAttribute(sol.getKey(), newValue);
            }
        }
        solved = true;
        appliedSolution = CUSTOM_SOLUTION;
    }

    public int getAppliedSolution()
    {
        return appliedSolution;
    }
}
