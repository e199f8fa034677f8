/*
 * Only the response parsing of a Volley JsonObjectRequest is changed; sending the body is left to
 * the parent. The body is decoded with the charset named in the response headers, or utf-8 when
 * none is given.
 */
package com.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

/**
 * Sends the JSON body (none when null) and hands back the JSON answer with the response headers
 * under "headers", their names in lower case, so that APIRequest can read x-token.
 */
public class CustomJsonRequest extends JsonObjectRequest {

    public CustomJsonRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A body that is not a JSON object, including an empty one, throws JSONException and
            // becomes a ParseError.
            JSONObject result = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")));
            JSONObject headers = new JSONObject();
            if (response.headers != null) {
                for (Map.Entry<String, String> header : response.headers.entrySet()) {
                    // Locale.US makes the lower-casing independent of the device language, so
                    // "X-Token" becomes "x-token". When two names differ only by case, the one
                    // seen later replaces the earlier one.
                    headers.put(header.getKey().toLowerCase(Locale.US), header.getValue());
                }
            }
            // A "headers" key already in the body is overwritten.
            result.put("headers", headers);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
