/*
 * Robolectric tests of MainActivity against the local AppsServer and the NIAPActivity license
 * list. They cover the visible buttons and looping lights at launch, and the GCM registration and
 * license check that launch starts. They also cover sharing, the recommended apps screen with its
 * icons and click counts, the exit dialog with its one-week opt-out, and the network error dialog.
 */
package com.valnelin.forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.AppsServer;
import com.nhn.android.appstore.iap.payment.NIAPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Each test starts with the server up and no licenses left over from an earlier test.
		AppsServer.start();
		NIAPActivity.clearLicenses();
		TestHost.pauseFrames();
	}

	/** The app's start: the README's start command runs this. */
	@Test
	public void start() {
		// setup runs create, start and resume, and makes the window visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		for (int id : new int[] { R.id.imv_logo, R.id.bt_play, R.id.bt_share, R.id.bt_apps }) {
			assertTrue(main.findViewById(id).isShown());
		}
		// A minute of main-looper time later, the light animations are still running.
		TestHost.idle(60000);
		for (int id : new int[] { R.id.imv_light1, R.id.imv_light2, R.id.imv_light3 }) {
			assertFalse(main.findViewById(id).getAnimation().hasEnded());
		}
		// With no stored purchase, launch starts both the GCM register service and the license
		// check for a result.
		Intent register = shadowOf(main).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		Intent license = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NaverInappActivity.NAVER_PRODUCT, license.getIntExtra(NaverInappActivity.NAP_TYPE, -1));
		assertFalse(ShadowLog.getLogsForTag("AdmsManager").isEmpty());
		controller.pause().stop();
		// The tracker logs start at launch and stop after pause and stop, in that order.
		assertEquals("start MainActivity", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		assertEquals("stop MainActivity", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}

	@Test
	public void storedPurchaseSkipsTheLicenseCheck() {
		context.getSharedPreferences(BaseActivity.PREF_NAME, 0).edit().putBoolean(BaseActivity.IS_PARCHASE, true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A stored IS_PARCHASE of true makes registerInappParchase start nothing.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void shareHandsOnNameMessageAndLink() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT extra.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Forest Sounds", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the share message, a newline, then CommonUtil.getDownloadUrl for store "am".
		assertEquals(main.getString(R.string.kakao_message) + "\nhttps://play.google.com/store/apps/details?id=com.valnelin.forest",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void appsScreenListsAndOpensRecommendedApps() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_apps).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, next).setup().get();
		// Waits for the request thread, so the server's three apps are in the grid.
		TestHost.join(apps.mhttp);
		GridView grid = (GridView) apps.findViewById(R.id.list_dialog_apps);
		assertEquals(3, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Rain Sounds", ((TextView) cell.findViewById(R.id.tv_app_title)).getText().toString());
		ImageView icon = (ImageView) cell.findViewById(R.id.imv_app_icon);
		// Icons load on AppGridAdapter's own threads, not on mhttp, so this sleeps and runs posted
		// main-thread tasks up to 100 times until the drawable appears.
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(50);
			TestHost.idle(100);
		}
		assertEquals(48, icon.getDrawable().getIntrinsicWidth());

		// getOrDefault counts a never-clicked app as 0; the first cell is app "12".
		int before = AppsServer.clicks.getOrDefault("12", 0);
		grid.performItemClick(cell, 0, 0);
		TestHost.join(apps.mhttp);
		assertEquals(before + 1, (int) AppsServer.clicks.get("12"));
		assertEquals("https://play.google.com/store/apps/details?id=example.rainsounds",
				shadowOf(apps).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitDialogFillsFromServerAndWeekBoxShortensTheNextExit() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.list_dialog_apps);
		// Before the server replies, the dialog grid holds ten entries; after the join it holds
		// the server's three.
		assertEquals(10, grid.getAdapter().getCount());
		TestHost.join(main.mhttp);
		assertEquals(3, grid.getAdapter().getCount());

		View cell = grid.getAdapter().getView(1, null, grid);
		// Runs queued main-thread work before the click.
		TestHost.idle(0);
		grid.performItemClick(cell, 1, 1);
		TestHost.join(main.mhttp);
		assertTrue(AppsServer.clicks.get("11") > 0);
		assertEquals("https://play.google.com/store/apps/details?id=example.seawaves",
				shadowOf(main).getNextStartedActivity().getDataString());

		dialog.findViewById(R.id.bt_exit_cancle).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		// The same dialog comes back, so the old reference reaches its views; ticking tv_week and
		// then exiting finishes the activity and keeps the opt-out.
		main.onBackPressed();
		dialog.findViewById(R.id.tv_week).performClick();
		dialog.findViewById(R.id.bt_exit).performClick();
		assertTrue(main.isFinishing());

		// A new activity reads the stored opt-out: back now shows a plain finish dialog without
		// the app grid, and its negative button keeps the activity open.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.onBackPressed();
		AlertDialog finish = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNull(finish.findViewById(R.id.list_dialog_apps));
		finish.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(again.isFinishing());
		assertEquals(again.getString(R.string.error_button), finish.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void weekBoxLapsesAfterAWeek() {
		// 8 * 24 * 3600 * 1000L is 691,200,000 ms, eight days. The int product 691,200 is widened
		// only at the last factor, so nothing overflows, and the week has lapsed.
		context.getSharedPreferences(BaseActivity.PREF_NAME, 0).edit().putBoolean(BaseActivity.APPSDIALOG, false)
				.putLong(BaseActivity.WEEKTIME, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onBackPressed();
		assertNotNull(ShadowAlertDialog.getLatestDialog().findViewById(R.id.list_dialog_apps));
	}

	@Test
	public void networkFailureShowsTheErrorDialog() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server stops so the exit dialog's request fails; finally restarts it even if the
		// join throws, for the tests that follow.
		AppsServer.stop();
		try {
			main.onBackPressed();
			TestHost.join(main.mhttp);
		} finally {
			AppsServer.start();
		}
		assertEquals(main.getString(R.string.error_network),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
	}
}
