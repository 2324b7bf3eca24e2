package com.priratra.animemusic.djremixtiktokterbaru;

import android.os.Binder;

/**
 * Handed to a bound client of a local service, so that it can call the service directly.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
