// Stand-in for App360 SDK's CardRequestListener (not served by any registry).
package vn.mog.app360.sdk.payment.interfaces;

import vn.mog.app360.sdk.payment.data.CardTransaction;

public interface CardRequestListener {
	void onSuccess(CardTransaction transaction);

	void onFailure(Throwable error);
}
