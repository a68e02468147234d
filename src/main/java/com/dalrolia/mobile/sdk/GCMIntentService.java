/*
 * Receives push messages through the GCM base service, registered under GosuSDKConstant.sender_id.
 * Each incoming message's text is read from an intent extra keyed by GosuSDKConstant.client_id. A
 * non-empty text is passed to CommonUtilities.displayMessage and posted as a notification that
 * reopens the game's launch activity. Registration, unregistration and errors are only logged.
 */
package com.dalrolia.mobile.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super(GosuSDKConstant.sender_id);
	}

	/**
	 * Method called on device registered
	 * */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
	}

	/**
	 * Method called on device unregistred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
	}

	/**
	 * Method called on receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG,"Received message");
		// Runs first on every message, before any text is read or the game's icon, name and
		// package are looked up.
		GosuSDKUtils.loadPublisherInfor(context);
		String message = intent.getExtras().getString(GosuSDKConstant.client_id);
		// Null or empty text produces neither a broadcast nor a notification.
		if(message!=null&&message.length()>0){
			CommonUtilities.displayMessage(context, message);
			generateNotification(context, message);
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Delegates to the base class, so its default decision on whether to retry applies.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) {
		int icon = GosuSDKUtils.getGameIcon(context);
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Legacy constructor: the message also becomes the status-bar ticker text.
		Notification notification = new Notification(icon, message, when);

		String title = GosuSDKUtils.getGameName(context);
		Intent notificationIntent = context.getPackageManager()
				.getLaunchIntentForPackage(GosuSDKUtils.getGamePackage(context));

		// If the launch activity is already running, CLEAR_TOP with SINGLE_TOP brings that
		// instance to the front and closes activities above it, instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, title, message, intent);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Use default vibration
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Every message uses the fixed id 0, so a new message replaces the previous notification
		// rather than adding another.
		notificationManager.notify(0, notification);
	}

}
