/*
 * Builds a user-agent string from the telephony device ID and a random UUID. The UUID is created
 * once, saved in the private "sharedPref" file and cached in a static field for later calls.
 */
package jp.co.norrafen.arcana.en.lovepledge.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Utilities {
	private static String sUUID = null;

	public static String getUUID(Context context) {
		// After the first call, the cached value is returned without touching preferences.
		if (sUUID == null) {
			SharedPreferences sharedPref = context
					.getSharedPreferences("sharedPref", Context.MODE_PRIVATE);

			if (!sharedPref.contains("data_UUID")) {
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("data_UUID", UUID.randomUUID().toString());
				editor.commit();
			}
			// The key is always present by this point because of the commit above, so the ""
			// default is not used.
			sUUID = sharedPref.getString("data_UUID", "");
		}

		return sUUID;
	}

	public static String getDeviceID(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public static String getArcanaUserAgent(Context context) {
		String deviceId = getDeviceID(context);
		String uuid = getUUID(context);
		// Device ID and UUID are joined with no separator, giving for example "arca-na Android
		// deviceId:D" followed directly by U.
		String userAgent = "arca-na Android" + " " + "deviceId:" + deviceId + uuid;
		return userAgent;
	}
}
