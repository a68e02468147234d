/*
 * Checks how a guest who signed in with play-now links a real account. guestOpensPayment signs the
 * device guest in, drops that login callback and starts a payment, which shows DialogSyncAccount
 * for a guest. Each test then plays a web sign-in and reads the link result from the Recorder.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolia.mobile.sdk.DialogPayment.OnPaymentListener;
import com.dalrolia.mobile.sdk.DialogPaymentOauth.OnPaymentOauthListener;

import org.junit.Test;

public class DialogLinkAccountTest extends SdkTestBase {

	/**
	 * The cast and the assertion fail if the payment opens any other dialog, so every test starts
	 * from the link offer.
	 */
	private DialogSyncAccount guestOpensPayment() {
		gosu.SetPlaynow(rec);
		rec.next();
		new DialogPayment(activity, "order-guest", rec).showDialogPayment();
		DialogSyncAccount sync = (DialogSyncAccount) latestDialog();
		assertTrue(sync.isShowing());
		return sync;
	}

	@Test
	public void guestLinksOnTheRegisterPageOfferedBeforePayment() throws Exception {
		DialogSyncAccount sync = guestOpensPayment();
		sync.btnAvio.performClick();
		play(webView(latestDialog()), "username", "gina");
		assertEquals("linked gina", rec.next());
		assertFalse(GosuSDKConstant.isGuest);
		assertFalse(sync.isShowing());
	}

	@Test
	public void facebookTokenLinksTheGuest() throws Exception {
		guestOpensPayment();
		new OtherService(activity).FacebookLogin(rec);
		play(webView(latestDialog()), "username", "hank");
		// Drops the Facebook sign-in callback so that the next event read is the link result.
		rec.next();
		new DialogLinkAccount(activity, (OnPaymentListener) rec, false).LinkAccountFacebook();
		assertEquals("linked hank", rec.next());
	}

	@Test
	public void refusedLinkSignsTheGuestInAgain() throws Exception {
		DialogSyncAccount sync = guestOpensPayment();
		sync.btnFacebook.performClick();
		play(webView(latestDialog()), "username", "ivan");
		assertEquals("linked ivan", rec.next());
		// After ivan is linked, this second link is refused: the failure carries the device id as
		// the user name, and isGuest goes back to true.
		new DialogLinkAccount(activity, (OnPaymentOauthListener) rec, true).showDialogLink(2);
		play(webView(latestDialog()), "username", "judy");
		assertEquals("link failed " + GosuSDKUtils.getDeviceId(activity), rec.next());
		assertTrue(GosuSDKConstant.isGuest);
	}
}
