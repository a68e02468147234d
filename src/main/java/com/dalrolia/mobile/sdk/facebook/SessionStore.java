/*
 * Keeps nothing itself; clear empties the whole preferences file named by KEY, whatever keys it
 * holds.
 */
package com.dalrolia.mobile.sdk.facebook;

import android.content.Context;

/** The Facebook session kept on the device. */
public class SessionStore {
	static final String KEY = "facebook-session";

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
