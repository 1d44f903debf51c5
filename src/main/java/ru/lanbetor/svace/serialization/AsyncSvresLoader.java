/*
 * Loads a result file on a background thread of the common pool as soon as the loader is built,
 * and lets callers block for the outcome later. The background task stores any I/O or
 * class-loading failure in a field and completes with null. get() waits for the task and then
 * rethrows that stored failure wrapped in an unchecked exception.
 */
package ru.lanbetor.svace.serialization;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.lanbetor.svace.result.MultiProjectsAnalysisResults;
import ru.lanbetor.svace.result.ProjectAnalysisResults;

public class AsyncSvresLoader {
    public AsyncSvresLoader(File file) {
        this.result = CompletableFuture.supplyAsync(() -> loadNoException(file));
    }

    private MultiProjectsAnalysisResults loadNoException(File file) {
        try {
            return SvResFormatHelper.load(file);
        } catch (IOException|ClassNotFoundException e) {
            this.exception = e;
            return null;
        }
    }

    public MultiProjectsAnalysisResults get() {
        MultiProjectsAnalysisResults loaded;
        try {
            loaded = result.get();
        } catch (InterruptedException|ExecutionException e) {
            throw new RuntimeException(e);
        }
        // The load failure is only known once the background task has finished
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return loaded;
    }
    
    public ProjectAnalysisResults getSingle() {
        // Assumes the loaded results contain at least one entry.
        return get().resultList().get(0);
    }

    private final Future<MultiProjectsAnalysisResults> result;
    /**
     * Written by the background task before it completes, so get() reads it only after
     * result.get() has returned.
     */
    private Exception exception = null;
}
