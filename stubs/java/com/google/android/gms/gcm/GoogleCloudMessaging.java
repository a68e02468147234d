// Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry): registers
// without Google's server, with an id made from the sender id and the app.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		// Only the first sender id is used; Google's class registers every given sender.
		String key = senderIds[0] + ":" + mContext.getPackageName();
		return "APA91" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", "");
	}
}
