/*
 * Reports whether the device has a network that is available and connected, using
 * ConnectivityManager. A null context returns true, so callers go ahead as if they were online.
 */
package com.network;

import android.content.Context;
import android.net.ConnectivityManager;

public class DetectConnection {
    public static boolean checkInternetConnection(Context context) {
        boolean connectionAvailable = true;
        if (context == null)
            return true;

        ConnectivityManager con_manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (con_manager.getActiveNetworkInfo() == null
                || !con_manager.getActiveNetworkInfo().isAvailable()
                || !con_manager.getActiveNetworkInfo().isConnected()) {

            connectionAvailable = false;
        }
        return connectionAvailable;
    }


}
