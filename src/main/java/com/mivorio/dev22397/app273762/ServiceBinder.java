/*
 * A Binder holding only a weak reference to the service; a client calls serviceRef.get() and gets
 * null once the service has been collected.
 */
package com.mivorio.dev22397.app273762;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process. The reference is weak, so a client that
 * outlives the service doesn't keep it.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
