/*
 * Carries an unsent request and its listener while offline.
 */
package com.network;

public class NoInternetEvent {
    public APIRequest failedRequest;
    public APIRequestListener listener;
}
