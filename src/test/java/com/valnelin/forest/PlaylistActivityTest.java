/*
 * Robolectric tests of PlaylistActivity, opened through MainActivity's play button, with the local
 * AppsServer and the NIAPActivity license list. They cover nine open rows out of eighteen and the
 * purchase dialog on locked ones, the ad network read from "prior" and refetched when a day old,
 * and the full-screen ad in Korean. They also cover each NaverInappActivity outcome and the
 * unlocking that follows.
 */
package com.valnelin.forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppsServer;
import com.adnetworks.AdView;
import com.nhn.android.appstore.iap.payment.NIAPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {
	/**
	 * The same preference file the activities read, so values put here before opening set their
	 * state.
	 */
	private final SharedPreferences spf = RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.PREF_NAME, 0);

	@Before
	public void setUp() throws Exception {
		AppsServer.start();
		NIAPActivity.clearLicenses();
		TestHost.pauseFrames();
	}

	private PlaylistActivity openPlaylist() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_play).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Clears what the main screen started, so later reads see only the playlist's starts.
		shadowOf(main).clearNextStartedActivities();
		return Robolectric.buildActivity(PlaylistActivity.class, next).setup().get();
	}

	private View row(PlaylistActivity playlist, int position) {
		ListView list = (ListView) playlist.findViewById(R.id.list_rain);
		// A null convertView makes the adapter build a fresh row.
		return list.getAdapter().getView(position, null, list);
	}

	private void click(PlaylistActivity playlist, int position) {
		ListView list = (ListView) playlist.findViewById(R.id.list_rain);
		list.performItemClick(row(playlist, position), position, position);
	}

	/** Taps a locked row and the purchase dialog's purchase button: the in-app request it starts. */
	private Intent buy(PlaylistActivity playlist, int position) {
		click(playlist, position);
		// Purchase sits on the dialog's negative button; 200 ms lets the request start, and peek
		// leaves it queued for later reads.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.idle(200);
		return shadowOf(playlist).peekNextStartedActivityForResult().intent;
	}

	@Test
	public void nineOpenRowsOpenThePlayerAndTheRestAreLocked() {
		PlaylistActivity playlist = openPlaylist();
		ListView list = (ListView) playlist.findViewById(R.id.list_rain);
		assertEquals(18, list.getAdapter().getCount());
		assertEquals("Morning Birds", ((TextView) row(playlist, 0).findViewById(R.id.tv_title)).getText().toString());
		// A row's tag is TRUE when the row is open: rows 0 to 8 are open, while 9 to 17 are locked
		// and show the lock icon.
		assertEquals(Boolean.TRUE, row(playlist, 8).getTag());
		assertEquals(Boolean.FALSE, row(playlist, 9).getTag());
		assertEquals(R.drawable.lock_icon_90,
				shadowOf(row(playlist, 17).findViewById(R.id.bt_playmusic).getBackground()).getCreatedFromResId());

		click(playlist, 8);
		assertEquals(8, shadowOf(playlist).getNextStartedActivity().getIntExtra("position", -1));
		click(playlist, 9);
		// A locked row starts nothing and opens the purchase dialog instead.
		assertNull(shadowOf(playlist).getNextStartedActivity());
		assertEquals(playlist.getString(R.string.parchase_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		playlist.findViewById(R.id.bt_back).performClick();
		assertTrue(playlist.isFinishing());
	}

	@Test
	public void bannerShowsTheStoredNetwork() {
		// An ad_date from today starts no fetch thread, so mAdType stays null, and prior 2 shows
		// the T-ad banner.
		spf.edit().putInt("prior", 2).putLong("ad_date", System.currentTimeMillis()).commit();
		PlaylistActivity playlist = openPlaylist();
		assertNull(playlist.mAdType);
		assertEquals("T-ad ad", findAd(playlist.getWindow().getDecorView()).getText().toString());
	}

	@Test
	public void adTypeIsFetchedWhenADayOld() throws Exception {
		// 25 hours is 90,000,000 ms, past the 86,400,000 ms of a day, so the type is fetched; the
		// join waits up to ten seconds, and the server's answer is Adam.
		spf.edit().putInt("prior", 2).putLong("ad_date", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		PlaylistActivity playlist = openPlaylist();
		playlist.mAdType.join(10000);
		assertEquals(playlist.AD_TYPE_ADAM, spf.getInt("prior", -1));
	}

	@Test
	@Config(qualifiers = "ko")
	public void everyFifthOpeningShowsAFullScreenAdInKorean() {
		// Starting from count 3, the first opening shows no dialog; the second shows the
		// full-screen Adam ad and resets the count to 0.
		spf.edit().putInt(BaseActivity.FULLAD_COUNT, 3).putInt("prior", 1).putLong("ad_date", System.currentTimeMillis()).commit();
		openPlaylist();
		assertNull(ShadowDialog.getLatestDialog());
		openPlaylist();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertEquals("Adam ad", findAd(ad.getWindow().getDecorView()).getText().toString());
		assertEquals(0, spf.getInt(BaseActivity.FULLAD_COUNT, -1));
	}

	@Test
	public void unpaidPurchaseShowsTheStoreErrorAndRowsStayLocked() {
		PlaylistActivity playlist = openPlaylist();
		Intent request = buy(playlist, 12);
		assertEquals(NaverInappActivity.NAVER_PURCHASE, request.getIntExtra(NaverInappActivity.NAP_TYPE, -1));
		// With no app store to answer, the purchase returns NAIAP_ERROR with code NO_STORE, its
		// message appears in the error dialog, and row 12 stays locked.
		NaverInappActivity naver = TestHost.runNaver(playlist);
		assertEquals(NaverInappActivity.NAIAP_ERROR, shadowOf(naver).getResultCode());
		assertEquals("NO_STORE", shadowOf(naver).getResultIntent().getStringExtra(NaverInappActivity.ERRORCODE));
		assertEquals("No app store answers here: 1000010619 was not paid.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Boolean.FALSE, row(playlist, 12).getTag());
	}

	@Test
	public void emptyLicenseListLeavesTheAppUnpaid() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launch's license check against an empty license list comes back RESULT_CANCELED,
		// which onActivityResult ignores.
		NaverInappActivity naver = TestHost.runNaver(main);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(naver).getResultCode());
		assertFalse(spf.getBoolean(BaseActivity.IS_PARCHASE, false));
	}

	@Test
	public void approvedLicenseUnlocksAllRowsAndPages() {
		// An approved license returns NAIAP_PRODUCT_SUCCESS, which stores the purchase flag.
		NIAPActivity.setLicense("1000010619", "APPROVED");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(NaverInappActivity.NAIAP_PRODUCT_SUCCESS, shadowOf(TestHost.runNaver(main)).getResultCode());
		assertTrue(spf.getBoolean(BaseActivity.IS_PARCHASE, false));

		PlaylistActivity playlist = openPlaylist();
		assertEquals(Boolean.TRUE, row(playlist, 17).getTag());
		click(playlist, 17);
		// Gives the player one-second tracks, as in PlayForestActivityTest.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		PlayForestActivity player = Robolectric.buildActivity(PlayForestActivity.class,
				shadowOf(playlist).getNextStartedActivity()).setup().get();
		// 54 pages is three times the 18 tracks, now that all of them are unlocked.
		assertEquals(54, ((ViewPager) player.findViewById(R.id.view_paper)).getAdapter().getCount());
	}

	@Test
	public void paidResultStoresThePurchaseAndUnlocksTheOpenPlaylist() {
		PlaylistActivity playlist = openPlaylist();
		// A paid result is fed straight to onActivityResult, and null data is fine because the
		// success path reads none; row 9 unlocks in the playlist that is already open.
		shadowOf(playlist).receiveResult(buy(playlist, 9), NaverInappActivity.NAIAP_SUCCESS, null);
		assertTrue(spf.getBoolean(BaseActivity.IS_PARCHASE, false));
		assertEquals(Boolean.TRUE, row(playlist, 9).getTag());
	}

	/**
	 * Depth-first search for the first AdView in a view tree; returns null when there is none.
	 */
	private static AdView findAd(View view) {
		if (view instanceof AdView) {
			return (AdView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				AdView ad = findAd(group.getChildAt(i));
				if (ad != null) {
					return ad;
				}
			}
		}
		return null;
	}
}
