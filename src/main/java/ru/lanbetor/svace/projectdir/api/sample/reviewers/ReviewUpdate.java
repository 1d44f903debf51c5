/*
 * One node in a project's linked log of review starts and ends. Writers append by pointing the old
 * head's newer link at the new node, and readers walk forward from a remembered node.
 */
package ru.lanbetor.svace.projectdir.api.sample.reviewers;

import java.util.concurrent.atomic.AtomicInteger;

class ReviewUpdate<T>
{
    volatile ReviewUpdate<T> newer = null;

    final T warningID;
    final String user;
    final boolean isTaken;

    private static final AtomicInteger IDgen = new AtomicInteger(); 
    /**
     * A process-wide sequence number, used only by toString to tell log entries apart.
     */
    private final int ID = IDgen.incrementAndGet();
    

    public ReviewUpdate(String user, T warningID, boolean isTaken) {
        this.user = user;
        this.warningID = warningID;
        this.isTaken = isTaken;
    }
    
    @Override
    public String toString(){
        return new StringBuilder(String.valueOf(ID))
                .append(" ").append(warningID).append(" ").append(user).append(" ").append(isTaken).toString();
    }
}
