package com.dalrolia.mobile.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class for broadcasting messages to the UI.
 */
public final class CommonUtilities {
	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "GosuSDK GCM";

	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.dalrolia.mobile.sdk.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		// Any receiver registered for DISPLAY_MESSAGE_ACTION gets this broadcast and reads the
		// text under EXTRA_MESSAGE. No receiver permission is passed.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
