/*
 * Robolectric tests of the two card payment dialogs opened through Gosu. Each test fills the
 * serial, code and card type, clicks OK or Cancel, and reads what reached the listener as text
 * such as "failed -1". mWork tests wait for the service's transaction id and mark a value for it;
 * Appota tests mark a card with an amount before paying.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dalrolia.mobile.sdk.DialogPayment.OnPaymentListener;
import com.dalrolia.mobile.sdk.DialogPaymentOauth.OnPaymentOauthListener;

import org.junit.Test;

import vn.mog.app360.sdk.payment.CardRequest;

public class CardPaymentTest extends SdkTestBase {

	private OtherService payMwork(boolean oauth, String serial, String code) {
		if (oauth) {
			gosu.PaymentMwork("order-30", (OnPaymentOauthListener) rec);
		} else {
			gosu.PaymentMwork("order-30", (OnPaymentListener) rec);
		}
		DialogPaymentMwork dialog = (DialogPaymentMwork) latestDialog();
		dialog.IDCard.setText(serial);
		dialog.CardCode.setText(code);
		dialog.CardType.setSelection(1);
		dialog.btnOk.performClick();
		// Returns Gosu's private OtherService so a test can watch the transid it sets after the
		// card request.
		return field(gosu, "mService");
	}

	private void payAppota(String order, String serial, String code) {
		gosu.PaymentAppota(order, rec);
		DialogAppotaPayment dialog = (DialogAppotaPayment) latestDialog();
		dialog.IDCard.setText(serial);
		dialog.CardCode.setText(code);
		dialog.CardType.setSelection(2);
		dialog.btnOk.performClick();
	}

	@Test
	public void mworkCardIsPolledUntilPaid() throws Exception {
		// Lets CardRequest accept the card, so the service gets a transaction id.
		CardRequest.setAcceptCards(true);
		OtherService service = payMwork(false, "serial-1", "code-1");
		waitFor(() -> service.transid != null);
		// Once the transaction is marked "1", the next result is the paid message.
		mark("trans", service.transid, "1");
		assertEquals("paid Payment successed", rec.next());
	}

	@Test
	public void mworkPollsAgainUntilRefused() throws Exception {
		CardRequest.setAcceptCards(true);
		OtherService service = payMwork(true, "serial-2", "code-2");
		waitFor(() -> service.transid != null);
		// Waits 6.5 seconds past the id's arrival while the transaction is unmarked, then checks
		// that the listener got nothing, so polling did not end on its own.
		long firstPoll = System.currentTimeMillis() + 6500;
		waitFor(() -> System.currentTimeMillis() > firstPoll);
		assertFalse(rec.pending());
		// A "-4" mark gives a failure with that same code.
		mark("trans", service.transid, "-4");
		assertEquals("failed -4", rec.next());
	}

	@Test
	public void refusedCardFails() {
		// Without setAcceptCards(true) the card is refused: the listener gets failure -1 and no
		// transaction id is set.
		OtherService service = payMwork(false, "serial-3", "code-3");
		assertEquals("failed -1", rec.next());
		assertNull(service.transid);
	}

	private static boolean onScreen(View button) {
		// Runs pending main-looper work so layout has happened; a width above 0 shows the button
		// was laid out.
		shadowOf(Looper.getMainLooper()).idle();
		return button.isShown() && button.getWidth() > 0;
	}

	@Test
	public void emptyFieldsAreRefusedAndCancelFails() {
		gosu.PaymentMwork("order-31", (OnPaymentListener) rec);
		DialogPaymentMwork mwork = (DialogPaymentMwork) latestDialog();
		assertTrue(onScreen(mwork.btnCancel) && onScreen(mwork.btnOk));
		// OK with both fields empty flags the serial first. With a serial filled in, the code is
		// flagged and the serial's error is cleared.
		mwork.btnOk.performClick();
		assertNotNull(mwork.IDCard.getError());
		mwork.IDCard.setText("serial-4");
		mwork.btnOk.performClick();
		assertNotNull(mwork.CardCode.getError());
		assertNull(mwork.IDCard.getError());
		// Cancel reports the CANCELED message with code -1.
		mwork.btnCancel.performClick();
		assertEquals("failed -1", rec.next());

		gosu.PaymentAppota("order-32", rec);
		DialogAppotaPayment appota = (DialogAppotaPayment) latestDialog();
		assertTrue(onScreen(appota.btnCancel) && onScreen(appota.btnOk));
		appota.IDCard.setText("serial-5");
		appota.btnOk.performClick();
		assertNotNull(appota.CardCode.getError());
		// The refused Appota OK sends nothing to the listener.
		assertFalse(rec.pending());
	}

	@Test
	public void appotaChargedCardIsRecharged() throws Exception {
		// The card is marked with an amount before paying, and its recharge succeeds.
		mark("card", "code-6/serial-6", "50000");
		payAppota("order-33", "serial-6", "code-6");
		assertEquals("paid Payment success", rec.next());
	}

	@Test
	public void appotaRefusedCardAndRefusedRechargeFail() throws Exception {
		payAppota("order-34", "serial-7", "code-7");
		// An unmarked card fails with -99.
		assertEquals("failed -99", rec.next());
		mark("card", "code-8/serial-8", "20000");
		// An empty order id makes the recharge fail with -10 even though the card itself is
		// marked.
		payAppota("", "serial-8", "code-8");
		assertEquals("failed -10", rec.next());
	}
}
