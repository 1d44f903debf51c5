/*
 * Base implementation that stores the current phase and leaves the progress, completion and
 * failure hooks empty. statusChanged calls statusChangeHandler before updating state, so the
 * handler can still read the previous phase through getState. Both methods are final, so
 * subclasses cannot bypass the stored state.
 */
package ru.lanbetor.svace.projectdir.util.svacerun;

import java.util.Collection;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public abstract class SvaceRunStatusCallbacksImpl implements SvaceRunStatusCallbacks {
    AnalyzerState state = AnalyzerState.QUEUED;

    protected abstract void statusChangeHandler(AnalyzerState newState);
    
    @Override
    public void statusUpdateHandler(int current, int total) {
    }
    
    @Override
    public abstract void readln(String line);

    @Override
    public void analysisComplete(SvaceHash resHash, SvaceHash zipResHash, Collection<String> reportfiles) {
    }

    @Override
    public void analysisFailed(String message) {
    }

    @Override
    public final AnalyzerState getState() {
        return state;
    }
    
    @Override
    public final void statusChanged(AnalyzerState newStatus) {
        statusChangeHandler(newStatus);
        state = newStatus;
    }
}
