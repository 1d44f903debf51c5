/*
 * Runs callables on a fixed pool of worker threads and returns their outcomes in completion order,
 * each paired with the input it was submitted with. submitTask records the Future from the
 * completion service against its input in tasks. takeResult blocks for the next finished Future,
 * removes its entry and wraps either the output or the ExecutionException in a Result. close stops
 * the pool from accepting new work.
 */
package ru.lanbetor.svace.util.concurency;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.lanbetor.svace.util.ShorthandUtils;

public class ThreadPoolWorkerExecutor<I, O> implements AutoCloseable {
    private final ExecutorService executorService;
    private final ExecutorCompletionService<O> completionService;

    /**
     * Outcome of one task: hasOutput tells whether output or e is the meaningful part, by checking
     * whether e is null.
     */
    public static class Result<I, O> {
        private final I input;
        private final O output;
        private final ExecutionException e;

        public Result(I input, O output, ExecutionException e) {
            this.input = input;
            this.output = output;
            this.e = e;
        }

        public boolean hasOutput() {
            if (e == null) {
                return true;
            } else {
                return false;
            }
        }

        public I getInput() {
            return input;
        }

        public O getOutput() {
            // Checked through checkStrict because an exceptional result stores null here, which
            // must not be mistaken for a real output.
            ShorthandUtils.checkStrict(hasOutput(), "the result is undefined for exceptional executions");
            return output;
        }

        public ExecutionException getException() {
            return e;
        }
    }

    private final Map<Future<O>, I> tasks = new HashMap<>();

    public ThreadPoolWorkerExecutor(int maxJobs) {
        executorService = Executors.newFixedThreadPool(maxJobs);
        completionService = new ExecutorCompletionService<>(executorService);
    }

    public void submitTask(I input, Callable<O> task) {
        tasks.put(completionService.submit(task), input);
    }

    public Result<I, O> takeResult() {
        Future<O> future;
        try {
            // Blocks until some submitted task finishes, in the order they complete rather than
            // the order they were submitted; an interruption is rethrown as AssertionError.
            future = completionService.take();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        I input = tasks.remove(future);
        O output;
        try {
            output = future.get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (ExecutionException e) {
            return new Result<>(input, null, e);
        }

        return new Result<>(input, output, null);
    }

    @Override
    public void close() {
        executorService.shutdown();
    }
}
