package com.dalrolia.mobile.sdk.facebook;

/** Base of the listeners of AsyncFacebookRunner's requests. */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
