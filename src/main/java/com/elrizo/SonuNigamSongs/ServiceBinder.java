/*
 * Holds a final reference to the service given at construction and returns that same object on
 * every getService call.
 */
package com.elrizo.SonuNigamSongs;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service it is bound to.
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
