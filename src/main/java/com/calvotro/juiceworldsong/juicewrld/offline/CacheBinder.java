package com.calvotro.juiceworldsong.juicewrld.offline;

import android.os.Binder;

/**
 * Hands a local service to the client that binds to it.
 */
public class CacheBinder<T> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very instance given to the constructor, so every binding client shares one
     * service.
     */
    public T getService() {
        return service;
    }
}
