/*
 * Base Svace object holding its hash, which subclasses assign, and a closure status that starts
 * COMPLETE until setClosureStatus changes it.
 */
package ru.lanbetor.svace.projectdir.objects;

public abstract class AbstractSvaceObject implements SvaceObject {
    protected SvaceHash hash;
    private ClosureStatus closureStatus = ClosureStatus.COMPLETE;

    /**
     * Get hash of this svaceObject
     * @return object's hash
     */
    @Override
    public final SvaceHash getHash() {
        return this.hash;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if no subclass has set hash.
        return hash.toString();
    }

    @Override
    public ClosureStatus getClosureStatus() {
        return closureStatus;
    }

    @Override
    public void setClosureStatus(ClosureStatus status) {
        closureStatus = status;
    }

}
