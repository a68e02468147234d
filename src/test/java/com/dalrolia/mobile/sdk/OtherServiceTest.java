/*
 * Tests OtherService: Facebook sign-in through the dialog, followed by an SDK login with that
 * token; a Facebook error answer; sharing, posting and logout; and the install and open reports,
 * which run in the background and save flags in the "GosuSDK" preferences.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.dalrolia.mobile.sdk.facebook.Facebook;
import com.dalrolia.mobile.sdk.facebook.SessionEvents;
import com.dalrolia.mobile.sdk.facebook.Utility;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class OtherServiceTest extends SdkTestBase {

	/**
	 * Plays the Facebook page as the given user and leaves the callback for the test to read.
	 */
	private OtherService facebookLogin(String user) throws Exception {
		OtherService service = new OtherService(activity);
		service.FacebookLogin(rec);
		play(webView(latestDialog()), "username", user);
		return service;
	}

	@Test
	public void facebookLoginSignsIntoTheSdk() throws Exception {
		facebookLogin("carol");
		String token = Utility.mFacebook.getAccessToken();
		assertNotNull(token);
		// The Facebook token is passed on unchanged in onLoginSuccessful.
		assertEquals("fb " + token, rec.next());
		// LoginFacebook uses the saved Facebook token to sign into the SDK, which answers with the
		// Facebook user.
		new DialogLogin(activity, rec).LoginFacebook();
		assertEquals("login carol 1", rec.next());
	}

	@Test
	public void facebookErrorAnswerReachesOnlyTheSessionEvents() throws Exception {
		final AtomicReference<String> error = new AtomicReference<String>();
		SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
			public void onAuthSucceed() {
			}

			public void onAuthFail(String e) {
				error.set(e);
			}
		});
		// With this Facebook instance the server answers invalid_client: only the SessionEvents
		// auth listener hears it, no token is kept and the SDK listener gets nothing.
		Utility.mFacebook = new Facebook("");
		facebookLogin("erin");
		assertEquals("invalid_client", error.get());
		assertNull(Utility.mFacebook.getAccessToken());
		assertFalse(rec.pending());
	}

	@Test
	public void facebookShareLinkPostAndLogout() throws Exception {
		OtherService service = facebookLogin("dave");
		rec.next();
		service.FacebookShareLink();
		// play returns the redirect, which must be the success address carrying the request, and
		// the SDK then shows a toast.
		String sent = play(webView(latestDialog()), "to", "frank");
		assertTrue(sent, sent.startsWith("fbconnect://success?request="));
		assertEquals("App request sent", ShadowToast.getTextOfLatestToast());

		// Posting starts a send intent for the Facebook app's package, with request code 1.
		service.FacebookPostStt("file:///sdcard/shot.png", activity);
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals("com.facebook.katana", share.intent.getPackage());
		assertEquals(1, share.requestCode);

		// The Facebook logout ends in the background, so the test polls until the token is gone.
		service.logoutFacebook();
		waitFor(() -> Utility.mFacebook.getAccessToken() == null);
	}

	@Test
	public void installReportSavesTheInstalledFlag() {
		new OtherService(activity).ReportInstall();
		SharedPreferences prefs = activity.getSharedPreferences("GosuSDK", 0);
		// The install report runs in the background, and the flag is saved only after the server
		// answers.
		waitFor(() -> prefs.getBoolean("flag_installed", false));
	}

	@Test
	public void installAndOpenReportsStartedTogetherKeepTheirAnswers() throws Exception {
		OtherService service = new OtherService(activity);
		// Both reports start before either ends. Each answer must still land: the installed flag
		// for the install report and one GAV3 log line for the open report.
		service.ReportInstall();
		service.ReportProfile();
		settle();
		assertTrue(activity.getSharedPreferences("GosuSDK", 0).getBoolean("flag_installed", false));
		waitFor(() -> ShadowLog.getLogsForTag("GAV3").size() == 1);
	}

	@Test
	public void openReportRegistersForPushOnceThenOnlyTracks() {
		OtherService service = new OtherService(activity);
		// The first open report registers for push: the notification flag is set and a
		// registration id is saved. Its log line carries the game label.
		service.ReportProfile();
		waitFor(() -> ShadowLog.getLogsForTag("GAV3").size() == 1);
		assertTrue(GosuSDKUtils.getFlagNotif(activity));
		String registrationId = GosuSDKUtils.getSenderID(activity);
		assertTrue(registrationId.startsWith("APA91"));
		assertTrue(ShadowLog.getLogsForTag("GAV3").get(0).msg.contains("&cd=Test Game"));

		// The second report only logs; the saved registration id stays the same.
		service.ReportProfile();
		waitFor(() -> ShadowLog.getLogsForTag("GAV3").size() == 2);
		assertEquals(registrationId, GosuSDKUtils.getSenderID(activity));
	}
}
