/*
 * Callback told the new download status of a cached item, by key.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
