/*
 * Tests the Gosu entry points: what the constructor loads from the meta-data, the DialogMain
 * chooser and the address each of its buttons opens, and play-now signing the device in as a
 * guest.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.dalrolia.mobile.sdk.facebook.Utility;

import org.junit.Test;

import vn.mog.app360.sdk.scopedid.ScopedUser;

public class GosuTest extends SdkTestBase {

	@Test
	public void startLoadsPublisherInfoAndClients() {
		// Checks that constructing Gosu in startSdk stored itself as Gosu.mGosu and loaded the
		// client id, the GCM id and the Facebook and ScopedUser clients.
		assertSame(gosu, Gosu.mGosu);
		assertEquals("test-client", GosuSDKConstant.client_id);
		// The meta-data holds this id as an int, and it comes back as a string.
		assertEquals("1234567", GosuSDKConstant.gcm_register_id);
		assertNotNull(Utility.mFacebook);
		assertNotNull(ScopedUser.getCurrentUser());
	}

	@Test
	public void chooserButtonStartsGosuLogin() {
		gosu.login(rec);
		DialogMain main = (DialogMain) latestDialog();
		assertTrue(main.isShowing());
		main.btnGosu.performClick();
		assertFalse(main.isShowing());
		String url = shadowUrl(latestDialog());
		assertTrue(url, url.startsWith("https://id.login-service.example/auth/authorize?")
				&& url.endsWith("&type=gosu"));
	}

	@Test
	public void chooserRoutesEachButtonToItsPage() {
		// Entries line up by index with the buttons below; each pass opens a fresh chooser,
		// because a click closes the last one.
		String[] expected = { "&type=avio", "/Account/Register?client_id=test-client",
				"/Account/DuoAuthorization?client_id=test-client", "partner=facebook", "partner=google" };
		for (int i = 0; i < expected.length; i++) {
			gosu.login(rec);
			DialogMain main = (DialogMain) latestDialog();
			View button = new View[] { main.btnLogin, main.btnRegis, main.btnDuo, main.btnFacebook,
					main.btnGooglePlus }[i];
			button.performClick();
			String url = shadowUrl(latestDialog());
			assertTrue(url, url.contains(expected[i]));
		}
	}

	@Test
	public void playNowSignsTheDeviceGuestIn() {
		gosu.login(rec);
		((DialogMain) latestDialog()).btnPlaynow.performClick();
		String deviceId = GosuSDKUtils.getDeviceId(activity);
		assertEquals("login " + deviceId + " 1", rec.next());
		assertEquals(deviceId, GosuSDKUtils.getUserName(activity));
		assertTrue(GosuSDKConstant.isGuest && GosuSDKConstant.flagplaynow);
	}

	/**
	 * Gives the address last loaded by the dialog's first WebView.
	 */
	private static String shadowUrl(Dialog dialog) {
		return org.robolectric.Shadows.shadowOf(webView(dialog)).getLastLoadedUrl();
	}
}
