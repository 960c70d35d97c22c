package com.elratec.kasihslowbetrandpeto;

import android.os.Binder;

/**
 * Hands the bound service to a client of the same process.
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
