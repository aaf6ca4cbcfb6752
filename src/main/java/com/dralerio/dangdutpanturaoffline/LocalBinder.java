package com.dralerio.dangdutpanturaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service hands to its clients in the same process. It holds the service only
 * weakly, so a client's binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
