/*
 * Reports whether the device has a connected active network, for callers to check before starting
 * a request.
 */
package com.bridelin.spa014;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utilities {

	/**
	 * True when the active network is connected.
	 */
	public static boolean networkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, hence false.
		return info != null && info.isConnected();
	}
}
