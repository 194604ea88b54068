/*
 * Lets one side stop work that another side polls, as CancellationFlag does.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
