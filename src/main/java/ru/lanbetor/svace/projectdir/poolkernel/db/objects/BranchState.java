/*
 * Immutable pairing of a branch head hash with a set of state names.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.util.Collections;
import java.util.Set;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class BranchState {
    public final SvaceHash head;
    public final Set<String> states;
    
    private final static Set<String> empty = Collections.emptySet();
    
    public BranchState (SvaceHash head, Set<String> states) {
        this.head = head;
        // A null set becomes one shared empty set; a non-null set is wrapped read-only rather than
        // copied.
        if(states==null){
            this.states = empty;
        } else {
            this.states = Collections.unmodifiableSet(states);
        }
    }
}
