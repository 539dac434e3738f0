package com.mivorio.dev245803.app671607;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the screens that bind it. The service is held weakly, so get() returns
 * null once it is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
