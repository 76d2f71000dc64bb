/* STAND-IN, not part of the app: makes the completed Tasks the FirebaseMessaging stand-in returns. */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
