/*
 * Tests DialogPayment: a paid order reports success and closes the dialog, and an unpaid one
 * reports code -1. The back button walks from the recharge page to prepay and then to the order's
 * payment page. The back button's visibility comes from the page the WebViewClient was told had
 * finished.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

public class DialogPaymentTest extends SdkTestBase {

	@Test
	public void paidOrderSucceedsAndUnpaidOrderFails() throws Exception {
		signIn("kim");
		rec.next();
		// Only order-9 is marked paid, so the same steps on order-10 must fail.
		mark("order", "order-9", "1");
		DialogPayment paid = new DialogPayment(activity, "order-9", rec);
		paid.showDialogPayment();
		play(paid.webviewPayment, "pay", "1");
		assertEquals("paid Payment Success", rec.next());
		assertFalse(paid.dialogPayment.isShowing());

		DialogPayment unpaid = new DialogPayment(activity, "order-10", rec);
		unpaid.showDialogPayment();
		play(unpaid.webviewPayment, "pay", "1");
		assertEquals("failed -1", rec.next());
	}

	@Test
	public void backGoesFromRechargeToPrepayToThePaymentPage() {
		DialogPayment payment = new DialogPayment(activity, "order-11", rec);
		payment.showDialogPayment();
		WebView web = payment.webviewPayment;
		View back = field(payment, "btnBack");
		// Back is shown on the recharge page, and pressing it loads the prepay page.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://id.accounts.example/Payment/Recharge?x=1");
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals("https://id.accounts.example/Payment/Prepay", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://id.accounts.example/Payment/Prepay");
		// From prepay, back reloads the order's payment page, which carries order_id=order-11 at
		// its end.
		back.performClick();
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://id.accounts.example/auth/payment?") && url.endsWith("order_id=order-11"));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// On the payment page itself back is hidden, which ends the back chain.
		assertEquals(View.INVISIBLE, back.getVisibility());
	}
}
