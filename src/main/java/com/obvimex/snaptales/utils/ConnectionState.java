/*
 * Reports whether the device has an active network that is connected or connecting. As a broadcast
 * receiver, it notifies one registered listener when a broadcast arrives while the device is
 * online.
 */
package com.obvimex.snaptales.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;

public class ConnectionState extends BroadcastReceiver{
	/**
	 * Held weakly so the receiver does not keep a listener such as an activity alive;
	 * setNWStateChangeNotifier replaces any earlier one.
	 */
	private static WeakReference<ConnectionStateChangeNotifier> mReference;
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	public interface ConnectionStateChangeNotifier {
		public void networkStateChanged();
	}
	
	public static void setNWStateChangeNotifier(ConnectionStateChangeNotifier notifier) {
		mReference = new WeakReference<ConnectionState.ConnectionStateChangeNotifier>(notifier);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if(mReference == null || mReference.get() == null) return; //This is static registered for broadcast. So ignore spurious messages if Activity has gone away
		// Broadcasts received while offline are not forwarded.
		if(isOnline(context)){
			mReference.get().networkStateChanged();
		}
	}
	
}
