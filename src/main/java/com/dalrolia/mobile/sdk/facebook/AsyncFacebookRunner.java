/*
 * Logs out of Facebook on a background thread: it clears the shared client's token, expires the
 * cookies of the Facebook dialog pages, then tells a RequestListener.
 */
package com.dalrolia.mobile.sdk.facebook;

import android.content.Context;
import android.webkit.CookieManager;

/** Runs Facebook requests off the UI thread and reports to a RequestListener. */
public class AsyncFacebookRunner {
	Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/** Forgets the access token and the Facebook cookies, then calls onComplete on its thread. */
	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				fb.setAccessToken(null);
				CookieManager cookies = CookieManager.getInstance();
				String cookie = cookies.getCookie(Facebook.DIALOG_BASE_URL);
				if (cookie != null) {
					for (String pair : cookie.split(";")) {
						// Each cookie is expired by name with an empty value and a past date, so
						// "a=1; b=2" writes "a=; expires=..." and "b=; expires=...".
						cookies.setCookie(Facebook.DIALOG_BASE_URL, pair.split("=")[0].trim()
								+ "=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
					}
				}
				// Called on the new thread, not the UI thread, with "true" and a null state.
				listener.onComplete("true", null);
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);
	}
}
