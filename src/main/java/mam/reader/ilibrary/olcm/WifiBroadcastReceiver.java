/*
 * Turns each connectivity broadcast into a single connected-or-not callback on one static
 * listener.
 */
package mam.reader.ilibrary.olcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes and tells the listener set through
 * AksaramayaApp.setConnectivityListener whether a network is connected.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener is shared by every receiver instance; while it is null, broadcasts
     * are dropped.
     */
    public static WifiReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, as does a network that exists but is not yet
        // connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (connectivityReceiverListener != null)
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected);
    }

    public interface WifiReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
