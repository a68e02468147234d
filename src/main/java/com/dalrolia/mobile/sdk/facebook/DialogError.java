/*
 * Checked throwable passed to DialogListener.onError when the WebView fails to load a dialog page.
 */
package com.dalrolia.mobile.sdk.facebook;

/** A Facebook dialog page that could not be loaded. */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
