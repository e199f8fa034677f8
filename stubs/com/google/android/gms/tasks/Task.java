// Stand-in for com.google.android.gms.tasks.Task from Google Play services, which can't be had here.
// Only the members the app and the other stand-ins call.
package com.google.android.gms.tasks;

/**
 * The result of an asynchronous operation. Listeners run on the main thread, after the call
 * that added them has returned.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
