/*
 * Runs the talker's work loop. After the shared startup barrier, it waits on a Flag until an
 * incoming packet or a newly registered task wakes it. It then applies at most one queued packet
 * and runs doWork on every registered task until the task count stops changing. Interruption ends
 * the loop quietly, and any exception shuts the talker down.
 */
package ru.lanbetor.svace.projectdir.network.workers;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CyclicBarrier;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.INetworkPacket;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.util.Flag;

public class ProjectDirWorkingThread implements Runnable {

    public static final boolean WORK_FROM_LISTENING_THREAD = false;

    private final Flag trigger = new Flag(true);
    private final CyclicBarrier startupAwait;
    private final NDTalker context;
    /**
     * Guarded by synchronizing on the queue itself: the listening thread adds to it and the worker
     * polls it.
     */
    private final Queue<INetworkPacket> packets = new LinkedList<>();

    public ProjectDirWorkingThread(NDTalker context, CyclicBarrier startup) {
        this.startupAwait = startup;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            startupAwait.await();
        } catch (Exception e) {
            context.logError("Worker thread is exiting because on exception while awaiting for start up");
            return;
        }

        try {
            try {
                while (true) {
                    trigger.waitForTrigger();
                    processOnce();
                }
            } catch (InterruptedException ignored) {
            } catch (SvaceProjectException e ) {
                // Passed on unchanged to the outer catch so that it reaches shutdown; any other
                // Throwable is wrapped first.
                throw e;
            } catch (Throwable e) {
                e.printStackTrace();
                throw new SvaceProjectException("Unexpected error occured", "suffer", e);
            }
        } catch (SvaceProjectException e) {
            context.shutdown(e);
        }
    }

    public void processOnce() throws InterruptedException, SvaceProjectException {
        processReceivedPackets();
        processTasks();
    }

    public void receivePacket(INetworkPacket packet) {
        synchronized (packets) {
            packets.add(packet);
        }
        trigger.trigger();
    }

    public void taskAdded() {
        trigger.trigger();
    }

    private void processTasks() throws SvaceProjectException {
        int tasknum = 0;
        // Repeats whole passes while the count changed during a pass, so a task registered by
        // doWork still gets run. With zero tasks, no pass runs.
        while (tasknum != context.tasks.size()) {
            tasknum = context.tasks.size();
            Collection<NetworkTask> tasksToProcess = context.tasks.values();
            for (NetworkTask task : tasksToProcess) {
                task.doWork();
            }
        }
    }

    private void processReceivedPackets() throws InterruptedException, SvaceProjectException {
        int processed = 0;
        while (true) {
            // one packet per pass, then re-trigger so tasks get processed in between
            if (processed == 1) {
                // The trigger is set again before returning, so the wait in the loop returns at
                // once and any remaining packets are handled after the tasks.
                trigger.trigger();
                return;
            }

            INetworkPacket packet;
            synchronized (packets) {
                packet = packets.poll();
            }
            if (packet == null) {
                return;
            }
            processed++;

            NetworkTask assignedTask = null;
            try {
                long referencedTaskID = packet.getTaskID();
                // A task id of 0 means the packet refers to no task, and it is applied with a null
                // task.
                if (referencedTaskID != 0) {
                    assignedTask = context.tasks.get(referencedTaskID);
                }
                context.logDebug("<" + packet.toString());
                packet.applyToContext(context, assignedTask);
            } catch (SvaceProjectException e) {
                // In server mode the error goes back to the peer and the loop continues; in client
                // mode it is rethrown and ends run.
                context.processException(e);
            }
        }
    }
}
