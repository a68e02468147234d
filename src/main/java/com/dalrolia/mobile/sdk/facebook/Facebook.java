/*
 * authorize opens the oauth dialog, saves the access_token of a successful redirect and forwards
 * every outcome to the caller's listener. dialog builds the dialog URL from the action and the
 * parameters, adding the app id, the redirect URI and any saved token. It shows the page
 * full-screen in a JavaScript WebView and waits. Reaching the redirect URI ends it with onComplete
 * or onFacebookError, a load error ends it with onError, and a back-press cancel ends it with
 * onCancel.
 */
package com.dalrolia.mobile.sdk.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's Facebook client: opens Facebook's dialogs (OAuth sign-in, app requests) in a WebView
 * dialog built in code and keeps the access token the sign-in returns.
 */
public class Facebook {
	static final String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";
	/**
	 * Address the dialog watches for; the query and fragment of that redirect hold the result.
	 */
	static final String REDIRECT_URI = "fbconnect://success";

	private final String mAppId;
	private String mAccessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			final DialogListener listener) {
		Bundle params = new Bundle();
		// Permissions go as one comma-joined value, so {"email", "public_profile"} gives
		// scope=email,public_profile.
		params.putString("scope", TextUtils.join(",", permissions));
		params.putString("type", "user_agent");
		dialog(activity, "oauth", params, new DialogListener() {
			public void onComplete(Bundle values) {
				// Saved before the caller hears of it, so dialogs opened from onComplete already
				// send the token; a redirect without one sets it to null.
				mAccessToken = values.getString("access_token");
				listener.onComplete(values);
			}

			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e);
			}

			public void onError(DialogError e) {
				listener.onError(e);
			}

			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void dialog(Context context, String action, Bundle params, final DialogListener listener) {
		// Writes into the caller's bundle, so the app id, redirect URI and token entries remain in
		// it afterwards.
		params.putString("client_id", mAppId);
		params.putString("redirect_uri", REDIRECT_URI);
		if (mAccessToken != null) {
			params.putString("access_token", mAccessToken);
		}
		Uri.Builder url = Uri.parse(DIALOG_BASE_URL + action).buildUpon();
		for (String key : params.keySet()) {
			url.appendQueryParameter(key, params.getString(key));
		}

		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webview = new WebView(context);
		webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// the redirect back carries the values in its query or fragment
				if (url.startsWith(REDIRECT_URI)) {
					Uri uri = Uri.parse(url);
					Bundle values = decodeUrl(uri.getEncodedQuery());
					// A fragment value replaces a query value of the same name.
					values.putAll(decodeUrl(uri.getEncodedFragment()));
					// The cancel listener is dropped before dismissing, so the result or error is
					// the only report the listener gets.
					dialog.setOnCancelListener(null);
					dialog.dismiss();
					String error = values.getString("error");
					if (error != null) {
						listener.onFacebookError(new FacebookError(error));
					} else {
						listener.onComplete(values);
					}
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				dialog.setOnCancelListener(null);
				dialog.dismiss();
				listener.onError(new DialogError(description));
			}
		});
		// A back press cancels the dialog, which reports onCancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		dialog.setContentView(webview);
		dialog.show();
		webview.loadUrl(url.build().toString());
	}

	/**
	 * Splits at '&' and at the first '=' only. "access_token=a%3Db&expires_in=3600" gives
	 * access_token "a=b" and expires_in "3600". A bare "x" maps to "", "=y" is skipped, and null
	 * gives an empty bundle.
	 */
	private static Bundle decodeUrl(String encoded) {
		Bundle values = new Bundle();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].length() > 0) {
					values.putString(Uri.decode(kv[0]), kv.length > 1 ? Uri.decode(kv[1]) : "");
				}
			}
		}
		return values;
	}
}
