// Stand-in for com.facebook.GraphRequest from the Facebook SDK, which can't be had here.
// No Graph server can be reached here: a request completes, on the main thread, with a
// response that has no body (see GraphResponse).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                complete();
            }
        });
    }

    /** Hands the unanswered response to the callback, if there is one. */
    void complete() {
        if (callback != null) callback.onCompleted(new GraphResponse());
    }
}
