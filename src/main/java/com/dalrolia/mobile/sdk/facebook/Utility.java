/*
 * Static slot for the one Facebook client, null until Gosu's constructor sets it.
 */
package com.dalrolia.mobile.sdk.facebook;

/** Holds the app's Facebook client, created by the SDK's start class. */
public class Utility {
	public static Facebook mFacebook;
}
