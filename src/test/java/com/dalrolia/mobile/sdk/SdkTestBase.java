/*
 * Base for the SDK tests. Before each test, startSdk writes the meta-data the SDK reads into the
 * package info, resets the static flags that carry between tests, builds an Activity and
 * constructs Gosu. The helpers do the browser's and the player's part: submit and play post a
 * page's form and hand the redirect to the WebViewClient, waitFor and settle run background tasks
 * and the main looper, and Recorder turns every listener callback into a string that next reads in
 * order.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalrolia.mobile.sdk.DialogLogin.OnLoginListener;
import com.dalrolia.mobile.sdk.DialogLogout.OnLogoutListener;
import com.dalrolia.mobile.sdk.DialogPayment.OnPaymentListener;
import com.dalrolia.mobile.sdk.DialogPaymentOauth.OnPaymentOauthListener;
import com.dalrolia.mobile.sdk.OtherService.OnLoginFBListener;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vn.mog.app360.sdk.payment.CardRequest;

/**
 * A game's Activity with the publisher's meta-data, the SDK started on it, and the browser's part
 * against the stand-in server (stubs/StandInServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * Built fresh in startSdk for every test.
	 */
	protected Activity activity;
	protected Gosu gosu;
	/**
	 * Shared by every test in a class instance; callbacks land here whichever listener type the
	 * SDK expects.
	 */
	protected final Recorder rec = new Recorder();

	@Before
	public void startSdk() {
		// The meta-data goes into this package's ApplicationInfo, and the Activity is built only
		// after that, so Gosu finds it when it is constructed.
		ApplicationInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dalrolia.mobile.sdk").applicationInfo;
		Bundle meta = new Bundle();
		meta.putString("client_id", "test-client");
		meta.putString("faceapp_id", "fb-app");
		meta.putString("google_analytics_id", "UA-1");
		// Stored as an int, while GosuTest expects the client to read it back as a string.
		meta.putInt("gcm_register_id", 1234567);
		meta.putString("application_id", "app360");
		meta.putString("application_secret_key", "secret");
		meta.putString("providerid", "1002");
		app.metaData = meta;
		app.nonLocalizedLabel = "Test Game";
		// Static SDK state would otherwise carry a guest sign-in, play-now or a sender id from one
		// test into the next.
		GosuSDKConstant.isGuest = false;
		GosuSDKConstant.flagplaynow = false;
		GosuSDKConstant.sender_id = null;
		CardRequest.setAcceptCards(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		gosu = new Gosu(activity);
	}

	/** Runs the main looper until the condition holds, while the background tasks go on. */
	protected static void waitFor(BooleanSupplier condition) {
		// The condition is checked before each pass, so a condition that already holds returns at
		// once; after 30 seconds the test fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives background threads time to post their results before the
				// next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the background tasks started so far end, then runs what they hand to the main looper. */
	protected static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in submission order, so this marker runs only after every
		// task queued before it; tasks on other executors are not waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// Runs the results those tasks posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Submits the page's form as a user would and gives the address it redirects to. */
	protected static String submit(String url, String field, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header of the answer itself can be returned;
		// it is null when the answer has none.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body is a single form-encoded field.
			out.write((field + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
		}
		// Reading the response code sends the request and waits for the answer.
		c.getResponseCode();
		return c.getHeaderField("Location");
	}

	/** The browser's part: submits the page the WebView loaded and hands on the redirect. */
	protected static String play(WebView webView, String field, String value) throws Exception {
		String location = submit(shadowOf(webView).getLastLoadedUrl(), field, value);
		// onPageStarted is what the WebView would call when it began loading the redirect, so the
		// SDK's client sees the callback address.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, location, null);
		return location;
	}

	/** Signs the user in on the web login page; the callback stays for the test to take. */
	protected void signIn(String user) throws Exception {
		DialogLogin login = new DialogLogin(activity, rec);
		login.showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
		// The login callback is not read here; callers read it from rec.
		play(login.webviewLogin, "username", user);
	}

	/** Marks an order, a card or an mWork transaction paid (or refused) at the stand-in. */
	protected static void mark(String kind, String id, String value) throws Exception {
		// The server keeps the value for this kind and id, and later SDK calls on that id answer
		// according to it.
		submit("https://id.service.example/_standin/mark?kind=" + kind + "&id=" + URLEncoder.encode(id, "UTF-8"),
				"value", value);
	}

	protected static Dialog latestDialog() {
		// The most recently created dialog, whether or not it is still showing.
		return ShadowDialog.getLatestDialog();
	}

	protected static WebView webView(Dialog dialog) {
		// Searches the dialog's whole window, so it finds the first WebView even when it is nested
		// in layouts.
		return find(dialog.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Depth-first and parent-first, returning the first match, or null when the tree has none.
	 */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Records every callback of the SDK's listeners, in order. */
	protected static class Recorder implements OnLoginListener, OnLoginFBListener, OnLogoutListener,
			OnPaymentListener, OnPaymentOauthListener {
		final List<String> events = new ArrayList<String>();

		synchronized void add(String event) {
			events.add(event);
		}

		/**
		 * Index of the first event that next has not returned yet.
		 */
		private int consumed;

		synchronized boolean pending() {
			return events.size() > consumed;
		}

		/** Waits for the next callback not yet looked at and gives it. */
		String next() {
			// Waits outside the lock so that callbacks can keep adding while the main looper runs;
			// after 30 seconds the test fails.
			waitFor(this::pending);
			synchronized (this) {
				return events.get(consumed++);
			}
		}

		public void onLoginSuccessful(String userId, String userName, int enablePayment, String accessToken) {
			add("login " + userName + " " + enablePayment);
		}

		public void onLoginSuccessful(String FBAccessToken) {
			add("fb " + FBAccessToken);
		}

		public void onLoginFailed() {
			add("login failed");
		}

		public void onLogoutSuccessful() {
			add("logout");
		}

		public void onLogoutFailed() {
			add("logout failed");
		}

		public void onPaymentSuccessful(String message) {
			add("paid " + message);
		}

		/**
		 * Only the code is recorded; the message is dropped.
		 */
		public void onPaymentFailed(String message, int code) {
			add("failed " + code);
		}

		public void onLinkAccountSuccessful(String a, String userName, String c) {
			add("linked " + userName);
		}

		/**
		 * The user name is recorded, which is the device id in the refused-link test.
		 */
		public void onLinkAccountFailed(String a, String userName, String c) {
			add("link failed " + userName);
		}
	}
}
