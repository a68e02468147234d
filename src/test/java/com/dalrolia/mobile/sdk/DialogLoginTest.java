/*
 * Tests the web sign-in in DialogLogin. signIn and play do the browser's part: they post the form
 * and hand the redirect to the dialog's WebViewClient, which trades the callback code for the
 * profile and a token. The tests also cover refreshing a stored token without the page, logging
 * off a token the server refuses, callbacks that must fail, and how the dialog header follows the
 * loaded page.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DialogLoginTest extends SdkTestBase {

	@Test
	public void webLoginTradesTheCodeForTheProfile() throws Exception {
		// The event reads "login <user> <enablePayment>", so the trailing 1 is the enablePayment
		// value.
		signIn("alice");
		assertEquals("login alice 1", rec.next());
		assertEquals("alice", GosuSDKUtils.getUserName(activity));
		assertTrue(activity.getSharedPreferences("GosuSDK", 0).getBoolean("flag_login", false));
		assertTrue(GosuSDKUtils.getAccessToken(activity).length() > 0);
	}

	@Test
	public void storedTokenIsRefreshedWithoutThePage() throws Exception {
		signIn("bob");
		rec.next();
		String token = GosuSDKUtils.getAccessToken(activity);
		// With a token already saved, showDialogLogin refreshes it by a server call instead of
		// loading the page, so the same user comes back with a new token.
		new DialogLogin(activity, rec).showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
		assertEquals("login bob 1", rec.next());
		assertTrue(!token.equals(GosuSDKUtils.getAccessToken(activity)));
	}

	@Test
	public void invalidTokenLogsOutThenShowsTheLoginAgain() throws Exception {
		GosuSDKUtils.saveAccessToken(activity, "revoked");
		new DialogLogin(activity, rec).showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
		// A rejected token makes the dialog load the logoff page first, so the test polls until
		// that address is the WebView's last load.
		waitFor(() -> latestDialog() != null && webView(latestDialog()) != null
				&& "https://id.vendor.example/account/logoff?returnURL=?http://vendorsdk.example/"
						.equals(shadowOf(webView(latestDialog())).getLastLoadedUrl()));
		// Once the background work has ended, exactly one dialog must have been shown, so the
		// logoff does not open a second login dialog.
		settle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Submitting the logoff clears the saved token, and the same WebView goes on to the
		// authorize page.
		play(webView(latestDialog()), "logoff", "1");
		assertEquals("", GosuSDKUtils.getAccessToken(activity));
		String url = shadowOf(webView(latestDialog())).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://id.login-service.example/auth/authorize?"));
	}

	@Test
	public void unansweredRefreshFailsTheLoginOnce() throws Exception {
		signIn("pat");
		rec.next();
		// Makes the refresh endpoint give no answer, so the stored-token path has to report the
		// failure itself.
		mark("down", "/auth/freshtoken", "1");
		new DialogLogin(activity, rec).showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
		assertEquals("login failed", rec.next());
		// settle lets any late task finish, and pending must stay false, so the failure is
		// reported exactly once.
		settle();
		assertFalse(rec.pending());
	}

	@Test
	public void callbackWithAnotherStateOrARefusedCodeFails() throws Exception {
		DialogLogin login = new DialogLogin(activity, rec);
		login.showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
		WebView web = login.webviewLogin;
		String location = submit(shadowOf(web).getLastLoadedUrl(), "username", "olga");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A callback whose state differs from the one the SDK sent is rejected before any token is
		// saved.
		client.onPageStarted(web, location.replace("state=gosusdk", "state=other"), null);
		assertEquals("login failed", rec.next());
		assertEquals("", GosuSDKUtils.getAccessToken(activity));
		// A callback with the expected state but a code the server refuses also fails.
		client.onPageStarted(web, "http://sdk-callback.example/?code=used&state=gosusdk", null);
		assertEquals("login failed", rec.next());
	}

	@Test
	public void headerFollowsThePageAndBackReturnsToTheChooser() {
		DialogLogin login = new DialogLogin(activity, rec);
		// onPageFinished is called by hand with each address, because the header title and the
		// close and back buttons are chosen from the URL of the page that finished.
		login.showDialogLogin(5);
		WebView web = login.webviewLogin;
		TextView title = field(login, "mTitle");
		View close = field(login, "btnClose");
		View back = field(login, "btnBack");
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://id.login-service.example/Account/LostPassword");
		assertEquals("Hỗ trợ", title.getText().toString());
		assertTrue(close.getVisibility() == View.VISIBLE && back.getVisibility() == View.INVISIBLE);
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://id.login-service.example/Account/Register?a=1");
		assertEquals("Đăng ký", title.getText().toString());
		assertTrue(close.getVisibility() == View.INVISIBLE && back.getVisibility() == View.VISIBLE);
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://id.login-service.example/auth/authorize?x");
		assertEquals("Đăng nhập", title.getText().toString());
		// From the authorize page, back closes the web login and shows the DialogMain chooser
		// again.
		back.performClick();
		assertTrue(latestDialog() instanceof DialogMain && latestDialog().isShowing());
	}
}
