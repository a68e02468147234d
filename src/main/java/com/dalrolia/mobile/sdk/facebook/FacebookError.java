/*
 * Unchecked exception carrying the error value of a Facebook redirect; dialog hands it to
 * onFacebookError instead of throwing it.
 */
package com.dalrolia.mobile.sdk.facebook;

/** An error answer of a Facebook dialog. */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
