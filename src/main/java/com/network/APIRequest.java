/*
 * Builds one HTTP call for the shared Volley queue and runs it. Every constructor first flattens
 * String[] values into indexed keys. A GET then turns the map into a URL query string; other
 * methods turn it into a JSON body. run checks connectivity and prefixes the base URL unless the
 * path is absolute. It then sends the call with token and User-Agent headers, saves any x-token
 * the response carries, and reports to the listener.
 */
package com.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest {

    /**
     * When set and non-empty, these headers replace the defaults built in getHeaders.
     */
    private Map<String,String> customHeader;


    /**
     * Read inside run, so the base URL from APIManager.init applies at send time, not at
     * construction.
     */
    public String getHostUrl() {
        return APIManager.getInstance().getBaseUrl();
    }


    private int method;
    /**
     * A relative path unless absEndpointPath is set. For GET it also carries the query string.
     */
    private String url;
    private boolean needsAuth = false;
    private boolean absEndpointPath = false;
    /**
     * JSON body. It stays null for GET, for the plain constructor and when parsing fails.
     */
    private JSONObject params;

    private static final String platformName = "DARAAndroidMobileApp";

    public APIRequest(int method, String url, boolean needsAuth, boolean absEndpointPath) {
        this.method = method;
        this.absEndpointPath = absEndpointPath;
        this.url = url;


        this.needsAuth = needsAuth;

    }

    /**
     * If the string is not valid JSON, the stack trace is printed and params stays null.
     */
    public APIRequest(int method, String url, String params, boolean needsAuth) {
        this(method, url, needsAuth, false);
        try {
            this.params = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public APIRequest(int method, String url, Map<String, Object> params, boolean needsAuth) {
        this(method, url, params, needsAuth, false);
    }

    /**
     * processParms changes the caller's map in place before Gson serializes it.
     */
    public APIRequest(int method, String url, Map<String, Object> params, boolean needsAuth, boolean absEndpointPath) {
        this(method, url, needsAuth, absEndpointPath);
        processParms(params);
        Gson gson = new GsonBuilder().setExclusionStrategies(new AnnotationExclusionStrategy()).create();
        if (method == Request.Method.GET) {
            StringBuilder queryString = new StringBuilder();
            // After flattening, each value in the tree is a primitive, an array (from lists or
            // non-String arrays) or a nested object.
            JsonObject jsonObject = gson.toJsonTree(params).getAsJsonObject();
            // The '?' is added only when there is at least one entry. For example, a=1 and b=[x,y]
            // give "?a=1&b=x,y&". Values are URL-encoded, so "a b&c" is sent as "a%20b%26c".
            if (!jsonObject.entrySet().isEmpty()) {
                queryString.append('?');
            }

            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                JsonElement jsonElement = entry.getValue();
                queryString.append(entry.getKey());
                queryString.append("=");
                if (!jsonElement.isJsonArray()) {
                    queryString.append(Uri.encode(jsonElement.getAsString()));
                    queryString.append("&");
                } else {
                    // Array values are sent as a comma-separated list
                    JsonArray array = jsonElement.getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        String val;
                        try {
                            // An element with no plain string form, such as an object, falls back
                            // to its JSON text, for example {"k":1}, before encoding.
                            val = array.get(i).getAsString();
                        } catch (Exception ex) {
                            val = array.get(i).toString();
                        }
                        queryString.append(Uri.encode(val));
                        if (i != array.size() - 1) {
                            queryString.append(",");
                        }
                    }
                    queryString.append("&");
                }
            }
            this.absEndpointPath = absEndpointPath;
            this.url = url + queryString;
        } else {
            try {
                // A null map serializes to "null". JSONObject rejects that, so params stays null.
                this.params = new JSONObject(gson.toJson(params));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces each String[] value with one String entry per element under an indexed key. For
     * example, {"ids": ["a","b"], "n": 1} becomes {"n": 1, "ids[0]": "a", "ids[1]": "b"}. Keys are
     * removed only after the loop, because removing them during keySet iteration would throw. The
     * new values are Strings, so the recursive pass finds none and returns. An empty String[]
     * removes its key and adds nothing. Other array or list types are left for Gson.
     */
    public void processParms(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        boolean encounteredString = false;
        ArrayList<String> deletables = new ArrayList<>();
        HashMap<String, String> newMap = new HashMap<>();
        for (String key : params.keySet()) {
            if (params.get(key) instanceof String[]) {
                String[] array = (String[]) params.get(key);
                for (int i = 0; i < array.length; i++) {
                    newMap.put(key + "[" + i + "]", array[i]);
                }
                deletables.add(key);
                encounteredString = true;
            }

        }
        for (String key : deletables) {
            params.remove(key);
        }
        params.putAll(newMap);
        if (encounteredString) {
            processParms(params);
        }

    }


    public void run(Context context, final APIRequestListener listener) {
        run(context, listener, true);
    }

    public void run(Context context, final APIRequestListener listener, boolean retry) {
        // When offline, nothing is queued and the listener is not called. The event instead
        // carries this request and its listener, so a subscriber can run them again.
        if (!DetectConnection.checkInternetConnection(context)) {
            NoInternetEvent event = new NoInternetEvent();
            event.failedRequest = this;
            event.listener = listener;
            EventBus.getDefault().post(event);
            return;
        }
        if (!absEndpointPath) {
            // The url field itself gets the prefix.
            url = getHostUrl() + url;
        }
        // The token is taken now: a logout blanks it right after queuing its own request.
        final String token = APIManager.getInstance().getToken();

        CustomJsonRequest request = new CustomJsonRequest(method, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // If the body has no "headers" key, get throws JSONException. It is
                            // caught, so the success still reaches the listener.
                            JSONObject header = (JSONObject) response.get("headers");
                            if (header.has("x-token")) {
                                // Saved to preferences and to memory, so later runs send the new
                                // token.
                                APIManager.getInstance().saveToken(String.valueOf(header.get("x-token")));
                                Log.d("NETWORK DEBUG","New Token saved");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            Log.d("NETWORK DEBUG", String.valueOf(response));
                            // The listener gets the whole response JSON as text.
                            listener.onSuccess(String.valueOf(response));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            // The listener hears first; the server's error body is logged
                            // afterwards when present.
                            listener.onFailed(error);

                        }
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("NETWORK DEBUG", "SERVER ERROR: " + new String(error.networkResponse.data));

                        }

                    }
                }) {
               /**Augumenting the JSONRequest to be able to send headers*/
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A non-empty custom map is sent as it is, with no X-TOKEN or User-Agent added. A
                // null or empty map falls back to the defaults.
                if (customHeader != null &&!customHeader.isEmpty()) {
                    return customHeader;
                }else {
                    Map<String,String> headers = new HashMap<>();
                    if(needsAuth){
                        headers.put("X-TOKEN",token);
                        Log.d("NETWORK DEBUG","Using Token");
                    }
                    // Added only when init obtained a non-empty User-Agent string.
                    if (APIManager.getInstance().getUserAgentString()!=null && !APIManager.getInstance().getUserAgentString().equals("")){
                        headers.put("User-Agent", APIManager.getInstance().getUserAgentString());
                    }
                    return headers;
                }

            }

        };
        // Initial timeout of Volley's default 2500 ms, one retry, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1f));
        APIManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * getHeaders reads this field when Volley executes the request, so set it before that happens.
     */
    public void setCustomHeader(Map<String, String> header) {
        this.customHeader = header;

    }


}
