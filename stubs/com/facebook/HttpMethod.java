// Stand-in for com.facebook.HttpMethod from the Facebook SDK, which can't be had here.
package com.facebook;

public enum HttpMethod {
    GET
}
