/*
 * Runs ExampleGame and does the player's part by itself, without SdkTestBase. It writes the game's
 * meta-data, starts the Activity, taps the second clickable icon of the chooser, posts the user
 * name from -Dexample.user (player1 if unset) to the sign-in page, hands the redirect to the
 * WebViewClient, then idles the main looper until ExampleGame.signedIn is set or 30 seconds pass,
 * and prints it.
 */
package com.dalrolia.mobile.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs ExampleGame on Robolectric, the host, against the stand-in server, and plays the player's
 * part: taps the Gosu login button and signs in on the sign-in page as -Dexample.user.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// the game's manifest data
		ApplicationInfo game = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
		// This meta-data has to be in place before the Activity is built, because onCreate reads
		// it through the Gosu constructor.
		game.nonLocalizedLabel = "Example Game";
		game.metaData = new Bundle();
		game.metaData.putString("client_id", "example-client");
		game.metaData.putString("faceapp_id", "example-fb-app");
		game.metaData.putString("application_id", "example-app");
		game.metaData.putString("application_secret_key", "example-secret");
		Robolectric.buildActivity(ExampleGame.class).setup();

		// the player taps the Gosu button, the second of the chooser's sign-in icons
		List<View> icons = new ArrayList<View>();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), icons);
		// Index 1 is the second clickable icon in tree order; the run assumes the chooser's layout
		// puts the Gosu button there.
		icons.get(1).performClick();

		// the browser: the player types a user name on the sign-in page and sends it
		Dialog login = ShadowDialog.getLatestDialog();
		List<View> views = new ArrayList<View>();
		collect(login.getWindow().getDecorView(), views);
		// collect takes the WebView after the header icons in tree order, so the last view found
		// is the WebView.
		WebView web = (WebView) views.get(views.size() - 1);
		// The form is posted without following redirects, so the Location header carries the
		// callback address.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		try (OutputStream out = page.getOutputStream()) {
			out.write(("username=" + URLEncoder.encode(System.getProperty("example.user", "player1"), "UTF-8"))
					.getBytes("UTF-8"));
		}
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);

		// Polls for up to 30 seconds. On a timeout nothing fails: the line printed below shows
		// null.
		for (long end = System.currentTimeMillis() + 30000; ExampleGame.signedIn == null
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("onLoginSuccessful: " + ExampleGame.signedIn);
	}

	/** The clickable icons of a view tree, and its WebView, in order. */
	private static void collect(View view, List<View> found) {
		// Collects only images that have a click listener, plus WebViews, in depth-first order.
		if ((view instanceof ImageView && view.hasOnClickListeners()) || view instanceof WebView) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}
}
