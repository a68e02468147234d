/*
 * Tests the paygate checkout in DialogPaymentOauth. checkout signs in once, starts PaymentOAuth
 * and returns either the new checkout dialog or null when only a callback came. After the page is
 * paid, the SDK queries the order and then recharges it; mark sets the server's answer for an
 * order, a card or an endpoint beforehand.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;

public class DialogPaymentOauthTest extends SdkTestBase {

	/**
	 * Signs in as lena only when no token is saved, so a test can check out twice on one session,
	 * as the refused-init test does.
	 */
	private Dialog checkout(String order, int amount) throws Exception {
		if (GosuSDKUtils.getAccessToken(activity).isEmpty()) {
			signIn("lena");
			rec.next();
		}
		Dialog login = latestDialog();
		// The item name is passed already percent-encoded.
		new DialogPaymentOauth(activity, rec).PaymentOAuth("svc", "svc-key", order, "G%C3%B3i+v%C3%A0ng", amount);
		// Returns on whichever comes first, a new dialog or a callback. When initialization is
		// refused only the callback arrives, so null is returned and that callback is left for the
		// test to read.
		waitFor(() -> latestDialog() != login || rec.pending());
		return latestDialog() == login ? null : latestDialog();
	}

	@Test
	public void paidOrderIsQueriedThenRecharged() throws Exception {
		// The order is marked paid before checkout, so the query after the page succeeds and the
		// recharge follows.
		mark("order", "order-20", "1");
		Dialog dialog = checkout("order-20", 20000);
		String url = shadowOf(webView(dialog)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://account.sdkpay.example/Paygate/Checkoutmobile?"));
		play(webView(dialog), "pay", "1");
		assertEquals("paid Payment Success", rec.next());
	}

	@Test
	public void unpaidOrderFailsWithTheQueryCode() throws Exception {
		play(webView(checkout("order-21", 20000)), "pay", "1");
		// The order was never marked, so the query fails and its code, -1, reaches
		// onPaymentFailed.
		assertEquals("failed -1", rec.next());
	}

	@Test
	public void unansweredRechargeFailsThePaidOrder() throws Exception {
		mark("order", "order-24", "1");
		// The order is paid, but the recharge endpoint gives no answer, so the failure carries
		// code 0 instead of the query's -1.
		mark("down", "/payment/mobilerecharge", "1");
		play(webView(checkout("order-24", 20000)), "pay", "1");
		assertEquals("failed 0", rec.next());
	}

	@Test
	public void refusedInitShowsNoPageAndCloseFails() throws Exception {
		// Amount 0 is refused at initialization: no page opens, and the failure comes with code
		// -1.
		assertNull(checkout("order-22", 0));
		assertEquals("failed -1", rec.next());

		Dialog dialog = checkout("order-23", 5000);
		// Walks up two parents from the WebView to the dialog's layout; its first child is the
		// header, whose second child is the close image.
		RelativeLayout header = (RelativeLayout) ((android.view.ViewGroup) webView(dialog).getParent().getParent())
				.getChildAt(0);
		((ImageView) header.getChildAt(1)).performClick();
		assertEquals("failed -1", rec.next());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rechargeReturnsOnceTheCardIsPaid() throws Exception {
		// showDialogRecharge builds the prepay address from this static user name, as the URL
		// check shows.
		GosuSDKConstant.username = "mona";
		new DialogPaymentOauth(activity, rec).showDialogRecharge();
		String url = shadowOf(webView(latestDialog())).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://account.sdkpay.example/Payment/Prepay?username=mona"));
		// Marking the card paid first makes the card callback end in "Recharge Success".
		mark("card", "card-77", "1");
		play(webView(latestDialog()), "card", "card-77");
		assertEquals("paid Recharge Success", rec.next());
	}

	@Test
	public void rechargeOnANewDialogOpensThePrepayPage() {
		// RechargeOauth opens the prepay page without a username set first, so the check covers
		// only the address prefix.
		new DialogPaymentOauth(activity, rec).RechargeOauth();
		String url = shadowOf(webView(latestDialog())).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://account.sdkpay.example/Payment/Prepay?"));
	}
}
