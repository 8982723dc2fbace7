/*
 * Classifies the active network as wifi, cmnet, cmwap or none through ConnectivityManager;
 * Request.run treats the none result as having no connection.
 */
package com.valrorel.toys.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

public class NetHelper {
	public final static byte Connenction_cmnet = 0;
	public final static byte Connenction_cmwap = 1;
	public final static byte Connenction_wifi = 2;
	public final static byte Connenction_null = -1;

	public static int getNetworkType(Context context) {
		// Stays -1 when there is no active network, when it is neither connecting nor connected,
		// or when its type is neither wifi nor mobile.
		int netType = Connenction_null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		// A network that is still CONNECTING already counts as available.
		NetworkInfo.State state = networkInfo.getState();
		if (null != state
				&& (NetworkInfo.State.CONNECTING == state || NetworkInfo.State.CONNECTED == state)) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = Connenction_wifi;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// a mobile connection without any proxy host counts as cmnet, otherwise as cmwap
				netType = (Proxy.getDefaultHost() == null && Proxy.getHost(context) == null) ? Connenction_cmnet
						: Connenction_cmwap;
			}
		}
		return netType;
	}
}
