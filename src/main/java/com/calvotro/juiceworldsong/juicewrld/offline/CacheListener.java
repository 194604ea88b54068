package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * The calls a bound client makes on AudioCacheService.
 */
public interface CacheListener {
    /**
     * Here the key names the map file to select, not a track.
     */
    void selectCache(String key);

    boolean download(String key);

    boolean deleteItem(String key);

    void cancelDownload(String key);

    boolean isCached(String key);

    CacheItem getCacheItem(String key);

    String getItemFilePath(String key);
}
