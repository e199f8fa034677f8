// Stand-in for com.facebook.FacebookException from the Facebook SDK, which can't be had here.
// The sign-in stand-in never fails, so nothing raises it.
package com.facebook;

public class FacebookException extends RuntimeException {
}
