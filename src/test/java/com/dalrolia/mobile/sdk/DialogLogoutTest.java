/*
 * Checks that DialogLogout, once the user submits the logoff page, reports the logout to the SDK
 * listener, clears the saved token and logs Facebook out in the background, which the
 * SessionEvents logout listener reports.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;

import com.dalrolia.mobile.sdk.facebook.SessionEvents;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class DialogLogoutTest extends SdkTestBase {

	@Test
	public void accountRootClearsTheTokenAndLogsFacebookOut() throws Exception {
		GosuSDKUtils.saveAccessToken(activity, "kept-token");
		final AtomicBoolean facebookDone = new AtomicBoolean();
		// onLogoutFinish is the only signal that the Facebook logout, which runs off the test
		// thread, has ended.
		SessionEvents.addLogoutListener(new SessionEvents.LogoutListener() {
			public void onLogoutBegin() {
			}

			public void onLogoutFinish() {
				facebookDone.set(true);
			}
		});
		new DialogLogout(activity, rec).showDialogLogout();
		play(webView(latestDialog()), "logoff", "1");
		assertEquals("logout", rec.next());
		assertEquals("", GosuSDKUtils.getAccessToken(activity));
		// The token is already cleared at this point, but the Facebook logout may still be
		// running, so the test polls for it.
		waitFor(facebookDone::get);
	}
}
