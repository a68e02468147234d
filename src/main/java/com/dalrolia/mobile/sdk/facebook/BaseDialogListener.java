/*
 * Base for Facebook dialog listeners whose subclasses implement only onComplete: errors are
 * printed and a cancel is ignored.
 */
package com.dalrolia.mobile.sdk.facebook;

/** A dialog listener that only needs onComplete. */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onFacebookError(FacebookError e) {
		e.printStackTrace();
	}

	public void onError(DialogError e) {
		e.printStackTrace();
	}

	public void onCancel() {
	}
}
