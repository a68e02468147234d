/*
 * Shows a full-screen dialog that holds a WebView, loads the identity site's log-off page in it,
 * and treats a later page start at that site's exact root address as proof that log-off is
 * complete. showDialogLogout builds the views, shows the dialog and then calls initDialogLogout,
 * which depends on the webviewLogout and progbar fields that showDialogLogout sets. On that root
 * address the client saves the login flag, blanks the stored access token, clears flagplaynow,
 * calls OtherService.logoutFacebook, dismisses the dialog and notifies the listener. A centered
 * spinner covers any other page while it loads.
 */
package com.dalrolia.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class DialogLogout {

	public static final String LOGOUT_INTERFACE = "LogoutInterface";
	WebView webviewLogout;
	Dialog dialogLogout; // instance of the dialog
	OnLogoutListener mOnLogoutListener = null;
	Context mContext;
	ProgressBar progbar;

	/**
	 * The constructor only stores its arguments and calls the utility's swapSize; no view exists
	 * until showDialogLogout runs.
	 */
	public DialogLogout(Context context, OnLogoutListener l) {
		mContext = context;
		mOnLogoutListener = l;
		GosuSDKUtils.swapSize();
	}

	public void showDialogLogout() {
		/** Logo **/
		InputStream in_logo = getClass().getResourceAsStream("logo.png");
		Bitmap img_logo = GosuSDKUtils.decodeStream(in_logo);

		/** Close **/
		InputStream in_img_close = getClass().getResourceAsStream("ic_close.png");
		Bitmap img_close = GosuSDKUtils.decodeStream(in_img_close);
		// The title feature is requested before setContentView, because Android rejects window
		// feature requests once content has been added.
		dialogLogout = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		/** Remove Title Bar **/
		dialogLogout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout contentview = new LinearLayout(mContext);
		contentview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		contentview.setOrientation(LinearLayout.VERTICAL);
		contentview.setBackgroundColor(Color.parseColor("#f2f2f2"));
		RelativeLayout relative2 = new RelativeLayout(mContext);
		relative2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		relative2.setBackgroundColor(Color.parseColor("#452a69"));
		relative2.setGravity(Gravity.CENTER_VERTICAL);
		webviewLogout = new WebView(mContext);
		webviewLogout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// add ProgressBar
		progbar = new ProgressBar(mContext);
		RelativeLayout.LayoutParams progrparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The spinner is centered in relative2 and starts hidden, so it appears only while the
		// WebViewClient reports a load.
		progrparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		progbar.setLayoutParams(progrparam);
		progbar.setVisibility(View.GONE);

		contentview.addView(relative2);
		// The spinner is added after the WebView, so RelativeLayout draws it on top of the page.
		relative2.addView(webviewLogout);
		relative2.addView(progbar);
		dialogLogout.setContentView(contentview);
		dialogLogout.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// On release of the back key, the WebView steps back through its own history. When
				// there is no history, false lets the dialog's default back handling close it.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
						&& webviewLogout.canGoBack()) {
					webviewLogout.goBack();
					return true;
				}
				return false;
			}
		});
		dialogLogout.show();
		// This must follow the view setup above, because it configures and loads the webviewLogout
		// created there.
		initDialogLogout();
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void initDialogLogout() {
		// JavaScript is switched on before the first load so the log-off page's scripts run.
		webviewLogout.getSettings().setJavaScriptEnabled(true);
		webviewLogout.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("cgo", "DialogLogin onPageStarted; url=" + url);
				// The match uses exact string equality, so a query, extra path or missing trailing
				// slash will not end the flow. Matching at page start closes the dialog before
				// that page is drawn.
				if (url.equals("https://id.vendor.example/")) {
					GosuSDKUtils.saveFlagLogin(mContext, GosuSDKConstant.isLogin);
					GosuSDKUtils.saveAccessToken(mContext, "");
					GosuSDKConstant.flagplaynow = false;
					OtherService mService = new OtherService(mContext);
					mService.logoutFacebook();
					progbar.setVisibility(View.GONE);
					dialogLogout.dismiss();
					// The listener is called only after the dialog is gone. A null listener passed
					// to the constructor would throw a NullPointerException here.
					mOnLogoutListener.onLogoutSuccessful();
				} else {
					// The spinner is shown for every other page start, until onPageFinished hides it.
					super.onPageStarted(view, url, favicon);
					progbar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The default result lets the WebView follow every link and redirect itself, so
				// each step reaches onPageStarted and can hit the root-address check.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progbar.setVisibility(View.GONE);
			}

		});

		// Loading starts here. Every page in the redirect chain reports back through the client
		// installed above.
		String url_canLogout = "https://id.vendor.example/account/logoff?returnURL=?http://vendorsdk.example/";
		webviewLogout.loadUrl(url_canLogout);
	}

	/**
	 * onLogoutSuccessful runs on the thread that calls onPageStarted, after the dialog has been
	 * dismissed.
	 */
	public interface OnLogoutListener {
		void onLogoutSuccessful();

		void onLogoutFailed();
	}

}
