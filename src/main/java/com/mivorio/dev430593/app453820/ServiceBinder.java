/*
 * Carries a service to local clients through a weak reference. Once the service has been
 * collected, get() returns null, so callers must check for it.
 */
package com.mivorio.dev430593.app453820;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to the screens bound to it: it gives them the service
 * itself, held weakly so that a binder kept by the system doesn't keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        this.serviceReference = new WeakReference<>(service);
    }
}
