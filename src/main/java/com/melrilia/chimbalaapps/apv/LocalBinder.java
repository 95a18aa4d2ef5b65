package com.melrilia.chimbalaapps.apv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: hands the service itself to the bound screen. */
public class LocalBinder<S> extends Binder {

    /**
     * Held weakly so that a binder still referenced elsewhere does not keep the service from being
     * collected.
     */
    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
