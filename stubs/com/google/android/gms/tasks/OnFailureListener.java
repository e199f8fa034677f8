// Stand-in for com.google.android.gms.tasks.OnFailureListener from Google Play services, which can't be had here.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
