// Stand-in for com.facebook.GraphRequestBatch from the Facebook SDK, which can't be had here.
// As no Graph server can be reached here, each request completes without a body (see
// GraphRequest), then the batch callbacks run; all on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequestBatch {

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests;
    private final List<Callback> callbacks = new ArrayList<>();

    public GraphRequestBatch(Collection<GraphRequest> requests) {
        this.requests = new ArrayList<>(requests);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GraphRequest request : requests) {
                    request.complete();
                }
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onBatchCompleted(GraphRequestBatch.this);
                }
            }
        });
    }
}
