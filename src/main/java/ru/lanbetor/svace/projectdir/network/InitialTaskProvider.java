/*
 * Creates the first NetworkTask for a connection exactly once per provider. getTask calls the
 * subclass's getTaskImpl, keeps the result, and throws on any second call, so one provider serves
 * a single talker.
 */
package ru.lanbetor.svace.projectdir.network;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;

public abstract class InitialTaskProvider<K extends NetworkTask> {
    /**
     * Volatile so a task built on one thread is visible through getInstance on others.
     */
    volatile private K instance = null;

    public final K getTask(NDTalker context) throws SvaceProjectException {
        if (instance != null) throw new InternalSvaceProjectException("Double task construction!");
        instance = getTaskImpl(context);
        return instance;
    }

    /**
     * Returns null until getTask has succeeded.
     */
    public K getInstance() {
        return instance;
    }


    protected abstract K getTaskImpl(NDTalker context) throws SvaceProjectException;
}
