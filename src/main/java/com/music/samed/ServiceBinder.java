/*
 * A Binder that hands a bound client the service object itself so the client can call it directly.
 */
package com.music.samed;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
