// Stand-in for Google Analytics v3's Tracker (not served by any registry): a sent hit is the
// tracker's fields with the hit's own, written to the log instead of Google's server.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final Map<String, String> mFields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		mFields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		mFields.put(key, value);
	}

	/**
	 * Nothing is queued; Google's tracker stores hits and uploads them periodically.
	 */
	public void send(Map<String, String> hit) {
		Map<String, String> fields = new TreeMap<String, String>(mFields);
		fields.putAll(hit);
		Log.i("GAV3", "hit " + fields);
	}
}
