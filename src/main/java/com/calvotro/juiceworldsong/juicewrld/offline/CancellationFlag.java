package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * Set from the main thread and read by the worker that loads or saves, hence volatile.
 */
public class CancellationFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        // Nothing clears the flag again, so each job needs its own instance.
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
