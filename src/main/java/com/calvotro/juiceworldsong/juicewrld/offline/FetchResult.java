package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * What a fetch gave: the URL asked for and the file it was saved to, or a null path when it failed.
 */
final class FetchResult {
    final String url;
    /**
     * Null when the transfer threw; the url is kept in both cases.
     */
    final String path;

    FetchResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
