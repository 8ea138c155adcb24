/*
 * Stand-in for Google Play services tasks (Task): a finished task, which answers a listener at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final boolean mSuccessful;
    private final TResult mResult;

    public Task(boolean successful, TResult result) {
        mSuccessful = successful;
        mResult = result;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public TResult getResult() {
        return mResult;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
