/*
 * Turns the raw-string listener into a typed one. onSuccess parses the JSON with Gson into the
 * type held by the TypeToken and passes the object on. Any exception during parsing becomes
 * onFailed, with a VolleyError that holds the exception message.
 */
package com.network;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public abstract class TypedAPIRequestListener<T> implements APIRequestListener {

    private TypeToken typeToken;

    public TypedAPIRequestListener(TypeToken token) {
        this.typeToken = token;
    }

    @Override
    public void onSuccess(String response) {
        Log.d("NETWORK DEBUG", "RECEIVED FROM SERVER: " + response);
        try {

            Type type = typeToken.getType();
            onSuccess((T) new Gson().fromJson(response, type));
        } catch (Exception e) {
            onFailed(new VolleyError(e.getMessage()));
        }
    }

    public abstract void onSuccess(T response);


    @Override
    public abstract void onFailed(VolleyError error);
}
