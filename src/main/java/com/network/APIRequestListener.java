package com.network;

import com.android.volley.VolleyError;

/**
 * Callbacks for APIRequest. Neither runs when the request is held back for lack of a connection.
 */
public interface APIRequestListener {
    /**
     * The response is RAW JSON returned from the server, it still
     * needs to be parsed to an Object , using a GSON deserializer
     */
    void onSuccess(String response);

    void onFailed(VolleyError error);
}
