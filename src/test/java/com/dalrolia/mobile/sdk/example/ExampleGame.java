/*
 * A minimal game Activity that starts the SDK in onCreate and asks it to sign the player in,
 * storing the login result as a string in signedIn for ExampleRun to read.
 */
package com.dalrolia.mobile.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.dalrolia.mobile.sdk.DialogLogin;
import com.dalrolia.mobile.sdk.Gosu;

/** A minimal game: it starts the SDK and asks the player to sign in. */
public class ExampleGame extends Activity {
	/**
	 * Written by the login callback and polled by ExampleRun's loop; it stays null until a
	 * callback comes.
	 */
	static volatile String signedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The constructor is called with the Activity before login, and login shows the sign-in
		// chooser.
		new Gosu(this).login(new DialogLogin.OnLoginListener() {
			public void onLoginSuccessful(String userId, String userName, int enablePayment, String accessToken) {
				signedIn = "userId=" + userId + " userName=" + userName + " enablePayment=" + enablePayment
						+ " accessToken=" + accessToken;
			}

			public void onLoginFailed() {
				signedIn = "login failed";
			}
		});
	}
}
