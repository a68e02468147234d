/*
 * Static fields shared by the whole SDK: publisher ids filled from the manifest and the current
 * user's state, which any class may read or change.
 */
package com.dalrolia.mobile.sdk;

/**
 * Values shared by the SDK's dialogs and services: the publisher's ids, read from the game's
 * manifest by GosuSDKUtils.loadPublisherInfor, and the state of the signed-in user.
 */
public class GosuSDKConstant {
	/** Login model of DialogLogin.showDialogLogin: 1 : login by gosu. */
	public static final int LOGIN_BY_GOSU = 1;

	// publisher's ids
	public static String client_id;
	public static String faceapp_id;
	public static String google_analytics_id;
	public static String gcm_register_id;
	public static String application_id;
	public static String application_secret_key;
	/**
	 * Starts empty, and loadPublisherInfor maps a missing manifest value to empty, so this id
	 * stays non-null even when the manifest lacks it.
	 */
	public static String providerid = "";

	/** The GCM registration id the SDK keeps. */
	public static String sender_id;
	public static String value_auth_code;

	// signed-in user
	public static String userid;
	public static String username;
	public static int enablepayment;
	public static boolean isLogin;
	public static boolean isLink;
	public static boolean flagplaynow;
	public static boolean isGuest;

	/** Height of the display in pixels; the dialogs' header bars are sizeHeight / 15 high. */
	public static int sizeHeight;
}
