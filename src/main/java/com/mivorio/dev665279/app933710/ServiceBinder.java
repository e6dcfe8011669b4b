/*
 * Holds the service only weakly, so a bound client does not keep it alive. get() may return null
 * once it is gone.
 */
package com.mivorio.dev665279.app933710;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; bound clients get the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
