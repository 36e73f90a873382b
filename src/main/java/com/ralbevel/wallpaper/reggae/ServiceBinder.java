package com.ralbevel.wallpaper.reggae;

import android.os.Binder;

// The Binder a service returns from onBind: hands the service itself to a client bound in this process
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
