/* STAND-IN, not part of the app: the listener Task (stand-in) calls when it completes. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
