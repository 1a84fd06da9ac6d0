/*
 * A Binder that holds a weak reference to the service that created it.
 */
package co.velledex.sinhalamp3songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's local services return from onBind; a client takes the service itself from
 * serviceRef. The reference is weak so a client that keeps the binder after unbinding doesn't keep
 * a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so a client has to check the value
     * it takes.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
