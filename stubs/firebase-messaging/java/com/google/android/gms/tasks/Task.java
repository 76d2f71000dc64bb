/*
 * STAND-IN, not part of the app: the Play services Task that FirebaseMessaging (stand-in) returns,
 * with the calls the app makes. Only completed tasks exist here (see Tasks).
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    /** Calls the listener on the main thread, as Play services tasks do. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
