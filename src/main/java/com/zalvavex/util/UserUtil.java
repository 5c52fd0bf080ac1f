/*
 * Reads the Wi-Fi MAC address and can store it as the uid in Userinfo.
 */
package com.zalvavex.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalvavex.cpb.model.Userinfo;

public class UserUtil {

	/** the Wi-Fi MAC address, tried again after a short pause, null when there is none */
	public static String getMacAddr(Context context, int tries) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With tries = 3 it checks up to three times, sleeping 500 ms after the first and second
		// misses, then gives null; tries of 0 or 1 check once.
		for (int i = 1;; i++) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null)
				return info.getMacAddress();
			if (i >= tries)
				return null;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt during the pause gives up at once with null.
				return null;
			}
		}
	}

	public static void setMacAddr(Context context, Userinfo user) {
		// A single try never sleeps; when there is no address, the uid keeps its earlier value.
		String mac = getMacAddr(context, 1);
		if (mac != null)
			user.setUserinfo(mac);
	}
}
