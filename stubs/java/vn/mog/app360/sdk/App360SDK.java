// Stand-in for App360 SDK's App360SDK (not served by any registry): initialises with the app's id
// and secret, without App360's server.
package vn.mog.app360.sdk;

import android.content.Context;

public class App360SDK {
	public static void initialize(String applicationId, String secretKey, Context context,
			InitListener listener) {
		if (applicationId == null || applicationId.length() == 0 || secretKey == null
				|| secretKey.length() == 0) {
			listener.onFailure(new IllegalArgumentException("application id and secret are required"));
		} else {
			listener.onSuccess();
		}
	}
}
