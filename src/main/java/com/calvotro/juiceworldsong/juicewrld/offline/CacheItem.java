package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * One cached track: where its file is, whether it is downloaded, its status and its progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * A new item on each call: empty path, not downloaded, READY, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
