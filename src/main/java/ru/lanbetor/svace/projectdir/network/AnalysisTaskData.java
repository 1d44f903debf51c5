/*
 * Holds one analysis request: the object hash, the project directory, the requester's description
 * and the connection data, plus the callbacks to notify about the run. Listeners are appended with
 * attach, and the fields are public so other network code reads and writes them directly.
 */
package ru.lanbetor.svace.projectdir.network;

import java.io.File;
import java.util.LinkedList;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;

class AnalysisTaskData {
    public final SvaceHash hash;
    public final File prjDir;
    public final String userInfo;
    public final String connectionData;
    /**
     * Plain LinkedList with no locking, kept in attach order.
     */
    public final LinkedList<SvaceRunStatusCallbacks> listeners = new LinkedList<>();
    /**
     * Mutable flag, false until some caller sets it.
     */
    public boolean rejectConfigMode = false;

    public AnalysisTaskData(SvaceHash hash, File prjDir, String userInfo, String connectionData) {
        this.hash = hash;
        this.prjDir = prjDir;
        this.userInfo = userInfo;
        this.connectionData = connectionData;
    }

    public void attach(SvaceRunStatusCallbacks rcb) {
        listeners.add(rcb);
    }

    @Override
    public String toString() {
        // Prints as "<hash> from <userInfo>".
        return hash.toString() + " from " + userInfo;
    }
}
