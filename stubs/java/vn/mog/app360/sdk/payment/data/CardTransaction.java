// Stand-in for App360 SDK's CardTransaction (not served by any registry): an accepted card.
package vn.mog.app360.sdk.payment.data;

public class CardTransaction {
	public enum CardVendor {
		MOBIFONE, VIETTEL, VINAPHONE
	}

	private final String transactionId;
	private final CardVendor vendor;

	public CardTransaction(String transactionId, CardVendor vendor) {
		this.transactionId = transactionId;
		this.vendor = vendor;
	}

	public String getTransactionId() {
		return transactionId;
	}

	@Override
	public String toString() {
		return "CardTransaction[" + transactionId + ", " + vendor + "]";
	}
}
