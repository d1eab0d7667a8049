/*
 * Cancellation is cooperative: cancel only marks the task, and the job itself has to stop.
 */
package com.mivorio.dev22397.app273762;

/**
 * A cache load or save that can be cancelled while it runs. The job checks isCancelled as it
 * goes and returns early once it is set.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
