/*
 * Clients cast the binder and call serviceRef.get(), which yields null once the service has been
 * collected, so each use must check it.
 */
package com.elvezo.inc.psm;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. It keeps only a weak reference, so a client holding
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
