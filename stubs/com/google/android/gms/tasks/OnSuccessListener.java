// Stand-in for com.google.android.gms.tasks.OnSuccessListener from Google Play services, which can't be had here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
