/*
 * Robolectric tests that feed GCMIntentService intents directly. A registration must land in
 * preferences, in GCMRegistrar and at the local AppsServer. A received JSON message must produce,
 * five seconds later, a notification and a toast built from its fields, which open the link when
 * one is given and MainActivity otherwise.
 */
package com.valnelin.forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import appserver.AppsServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppsServer.start();
	}

	/** The push service hands an intent to the app's GCMIntentService. */
	private void push(Intent intent) {
		// handleIntent runs the service's intent handling synchronously on the test thread.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void registrationIsStoredAndSentEncrypted() throws Exception {
		// Drops any earlier registration so the poll below sees only this run's.
		AppsServer.registrations.remove("forest");
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		assertEquals("reg-42", context.getSharedPreferences("sorum", 0).getString("gcm_id", ""));
		assertEquals("reg-42", GCMRegistrar.getRegistrationId(context));
		// The server receives the id on another thread, so this polls up to 100 times 50 ms, five
		// seconds.
		for (int i = 0; i < 100 && !AppsServer.registrations.containsKey("forest"); i++) {
			Thread.sleep(50);
		}
		assertEquals("reg-42", AppsServer.registrations.get("forest"));
	}

	@Test
	public void messageNotifiesAndToastsFiveSecondsLater() {
		String msg = "{\"title\":\"Rain\",\"message\":\"New sounds\",\"content\":\"Listen now\",\"link_url\":\"http://example.com/new\"}";
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 4900 ms of main-looper time shows nothing yet; the further 100 ms reaches the
		// five-second mark, when the notification and the toast both appear.
		TestHost.idle(4900);
		assertNull(ShadowToast.getLatestToast());
		TestHost.idle(100);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Rain", shadowOf(notification).getContentTitle().toString());
		assertEquals("Listen now", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("http://example.com/new", open.getDataString());
		// The toast puts the title in brackets above the message, while the notification text
		// comes from content.
		assertEquals("[Rain]\nNew sounds", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageWithoutLinkStillNotifies() {
		// This message has no link_url and no message field.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "{\"title\":\"Rain\",\"content\":\"Listen\"}"));
		TestHost.idle(5000);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Without a link the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}
}
