// Stand-in for App360 SDK's CardRequest, a billing service (not served by any registry): it answers
// unpaid (onFailure) unless a test's own call to setAcceptCards has set it to accept cards; an
// accepted card gets a new transaction id each time.
package vn.mog.app360.sdk.payment;

import java.util.UUID;

import vn.mog.app360.sdk.payment.data.CardTransaction;
import vn.mog.app360.sdk.payment.data.CardTransaction.CardVendor;
import vn.mog.app360.sdk.payment.interfaces.CardRequestListener;

public class CardRequest {
	private static volatile boolean sAcceptCards;

	private final Builder mBuilder;

	private CardRequest(Builder builder) {
		mBuilder = builder;
	}

	/** For tests only. */
	public static void setAcceptCards(boolean accept) {
		sAcceptCards = accept;
	}

	public void execute() {
		Builder b = mBuilder;
		if (!sAcceptCards || b.vendor == null || isEmpty(b.code) || isEmpty(b.serial)) {
			b.listener.onFailure(new IllegalStateException("card refused"));
		} else {
			b.listener.onSuccess(new CardTransaction(UUID.randomUUID().toString(), b.vendor));
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static class Builder {
		String code, serial, payload;
		CardVendor vendor;
		CardRequestListener listener;

		public Builder setCardCode(String code) {
			this.code = code;
			return this;
		}

		public Builder setCardSerial(String serial) {
			this.serial = serial;
			return this;
		}

		public Builder setCardVendor(CardVendor vendor) {
			this.vendor = vendor;
			return this;
		}

		public Builder setPayload(String payload) {
			this.payload = payload;
			return this;
		}

		public Builder setListener(CardRequestListener listener) {
			this.listener = listener;
			return this;
		}

		public CardRequest build() {
			return new CardRequest(this);
		}
	}
}
