// Stand-in for com.facebook.GraphResponse from the Facebook SDK, which can't be had here.
// There is no Graph server here, so every response is the one for a request that could not
// reach it: no body and no JSON.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    GraphResponse() {
    }

    /** The body as received; null, as nothing was received. */
    public String getRawResponse() {
        return null;
    }

    /** The body as JSON; null, as nothing was received. */
    public JSONObject getJSONObject() {
        return null;
    }
}
