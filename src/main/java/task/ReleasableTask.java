/*
 * Executor that caps the tasks running at once at limit. execute blocks until a permit is free and
 * then hands the task to the wrapped executor inside BackgroundTask kind 7. The test shows that
 * wrapper returning the permit even when the task throws.
 */
package task;

import app.dispatch.BackgroundTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public final class ReleasableTask implements Executor {
    private final Executor executor;
    private final Semaphore permits;

    public ReleasableTask(Executor executor, int limit) {
        this.executor = executor;
        this.permits = new Semaphore(limit);
    }

    @Override
    public void execute(Runnable runnable) {
        // Ignores interrupts while waiting; with limit 1, a second caller waits until the first
        // task ends.
        permits.acquireUninterruptibly();
        executor.execute(new BackgroundTask(7, this, runnable));
    }

    public void release() {
        permits.release();
    }
}
