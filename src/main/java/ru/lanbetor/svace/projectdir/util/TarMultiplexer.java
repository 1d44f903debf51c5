/*
 * Extracts several tar archives in parallel into one working directory and passes the names of
 * extracted files to a reader through a queue holding at most maxPendingFiles entries. Tasks are
 * registered with addTask before start. start builds a fixed pool of maxNumJobs threads, starts a
 * reaper thread that waits for every TarWorker, submits the workers and sets the task list to
 * null, so addTask after start throws NullPointerException. When every worker finishes, one fails,
 * or close is called, shutdownNow stops the pool, sets terminated and queues POISON_PILL, after
 * which getNextExtractedFile returns null. isShutdown makes sure the reaper and close run
 * shutdownNow only once between them.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanbetor.svace.log.CommonSvLogUtils;

/**
 * Распаковывает несколько архивов в указанную директорию, при этом чтение файла может быть произведедно чуть позже.
 */
public class TarMultiplexer implements AutoCloseable {
    /**
     * Compared by identity with ==, not equals, in getNextExtractedFile.
     */
    private static final String POISON_PILL = "";

    private final File workingDir;
    private List<Task> tasks = new ArrayList<>();
    private final BlockingQueue<String> extractedFiles;

    private final int maxNumJobs;

    private ExecutorService executorService;

    private AtomicBoolean isShutdown = new AtomicBoolean(false);
    private volatile boolean terminated = false;

    private Thread reaper;

    public TarMultiplexer(File workingDir, int maxNumJobs, int maxPendingFiles) {
        this.workingDir = workingDir;
        this.maxNumJobs = maxNumJobs;
        this.extractedFiles = new ArrayBlockingQueue<>(maxPendingFiles);
    }

    public void addTask(
            File tarFile,
            File tarErr,
            Collection<String> files,
            Collection<String> filesToExtract
    ) {
        tasks.add(new Task(tarFile, tarErr, files, filesToExtract));
    }

    public void addTask(
            File tarFile,
            Collection<String> files,
            Collection<String> filesToExtract
    ) {
        // The error file defaults to the archive name plus ".err" in workingDir, so "a.tar" gets
        // "a.tar.err".
        File tarErr = new File(workingDir, tarFile.getName() + ".err");
        this.addTask(tarFile, tarErr, files, filesToExtract);
    }

    public void start() {
        executorService = Executors.newFixedThreadPool(maxNumJobs);

        CompletionService<Void> completionService =
                new ExecutorCompletionService<>(executorService);

        int numTasks = tasks.size();

        // The task count is read before tasks is set to null, and the reaper is started before any
        // submission. With zero tasks the reaper shuts down at once, so the first
        // getNextExtractedFile returns null.
        reaper = createThread(completionService, numTasks);
        reaper.start();

        submitTasks(completionService);

        tasks = null;
    }

    private Thread createThread(CompletionService<Void> completionService, int numTasks) {
        return new Thread(() -> {
            int completed = 0;
            while (completed < numTasks) {
                try {
                    // get() rethrows a worker's failure as ExecutionException; the first failure
                    // is logged, the waiting stops, and the remaining workers are stopped through
                    // shutdownNow.
                    completionService.take().get();
                    ++completed;
                }
                catch (InterruptedException e) {
                    break;
                }
                catch (ExecutionException e) {
                    CommonSvLogUtils.writeExceptionToErrLog("One of the tar workers failed", e);
                    break;
                }
            }
            // Only the first of the reaper and close wins this compareAndSet; the loser skips
            // shutdownNow.
            if (isShutdown.compareAndSet(false, true)) {
                shutdownNow();
            }
        });
    }

    private void submitTasks(CompletionService<Void> completionService) {
        for (Task t : tasks) {
            completionService.submit(
                    new TarWorker(workingDir, t.tarFile, t.tarErr, t.files, t.filesToExtract, extractedFiles)
            );
        }
    }

    private void shutdownNow() {
        // Running workers are interrupted, and the loop then waits in one-second steps until every
        // worker has exited.
        executorService.shutdownNow();
        try {
            while (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // terminated is set before the pill is queued, so a reader that takes the pill already
        // sees terminated as true.
        terminated = true;
        // offer fails without blocking if the queue is full. Once terminated, each
        // getNextExtractedFile call offers the pill again after taking, so the pill comes back
        // when space frees up, and later calls keep returning null.
        extractedFiles.offer(POISON_PILL);
    }

    public String getNextExtractedFile() {
        String file;
        try {
            file = extractedFiles.take();
        }
        catch (InterruptedException e) {
            // Interrupting a thread blocked here turns into an AssertionError rather than a null
            // result.
            throw new AssertionError(e);
        }
        if (terminated) {
            extractedFiles.offer(POISON_PILL);
            if (file == POISON_PILL) {
                file = null;
            }
        }
        return file;
    }

    private static class Task {
        public final File tarFile;
        public final File tarErr;
        public final List<String> files;
        public final List<String> filesToExtract;

        public Task(File tarFile, File tarErr, Collection<String> files, Collection<String> filesToExtract) {
            this.tarFile = tarFile;
            this.tarErr = tarErr;
            // Copies are taken so later changes to the caller's collections do not affect a task
            // that has not been submitted yet.
            this.files = new ArrayList<>(files);
            this.filesToExtract = new ArrayList<>(filesToExtract);
        }
    }

    @Override
    public void close() {
        if (!isShutdown.compareAndSet(false, true))
            return;
        // Interrupting the reader of completions makes the reaper leave its wait; it then loses
        // the compareAndSet, and shutdownNow runs on the caller's thread, blocking until the
        // workers stop.
        reaper.interrupt();
        shutdownNow();
    }
}
