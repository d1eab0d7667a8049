/*
 * The flag is volatile, so the job's next check sees a cancel without locking; once set, it is
 * never cleared.
 */
package com.mivorio.dev22397.app273762;

/**
 * The plain CacheTask: a flag set from one thread and read by the job on another.
 */
public class CancelFlag implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
