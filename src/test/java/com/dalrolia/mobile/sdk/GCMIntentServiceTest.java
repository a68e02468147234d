/*
 * Tests GCMIntentService handling a push message. receive gives the package a launcher activity,
 * hands one message straight to onHandleIntent and returns the notifications posted. displayed
 * returns the DISPLAY_MESSAGE_ACTION broadcasts, so a test can check both the notification and the
 * in-app broadcast.
 */
package com.dalrolia.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class GCMIntentServiceTest extends SdkTestBase {

	/**
	 * Keeps only the SDK's display broadcasts out of everything the application has sent.
	 */
	private List<Intent> displayed() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction()))
				.collect(Collectors.toList());
	}

	/**
	 * The launcher activity is registered because the notification's content intent is expected to
	 * open the game's main activity, found by its MAIN and LAUNCHER filter.
	 */
	private List<Notification> receive(String text) {
		ComponentName game = new ComponentName(activity.getPackageName(), "com.example.game.Main");
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(game, launcher);
		// The service is called directly with a RECEIVE intent whose extra is keyed by the client
		// id, so no broadcast receiver is involved.
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("test-client", text));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void messageIsBroadcastAndNotifiedUnderTheGameName() {
		List<Notification> notes = receive("Event starts now");
		assertEquals(1, notes.size());
		// The title comes from the application label that startSdk sets, and the text is the
		// message itself.
		assertEquals("Test Game", notes.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Event starts now", notes.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("com.example.game.Main",
				shadowOf(notes.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Event starts now", displayed().get(0).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
	}

	@Test
	public void emptyMessageShowsNothing() {
		// An empty message posts no notification and sends no display broadcast.
		assertTrue(receive("").isEmpty());
		assertTrue(displayed().isEmpty());
	}
}
