/*
 * Holds its service weakly, so a client keeping the binder does not keep the service reachable;
 * serviceRef.get() can return null.
 */
package com.rensalia.janetjacksonmadefornow;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; bound clients read the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
