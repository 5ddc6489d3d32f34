/*
 * Robolectric tests of PlayForestActivity's pager and its shared MediaPlayer: opening a page from
 * a row, pause and resume, wrap-around swiping, the repeat, order and random modes, the sleep
 * timer, pausing for calls and closing. Each test starts from mode 0 with one-second tracks unless
 * it sets another length, and the static timer is cancelled after each test.
 */
package com.valnelin.forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayForestActivityTest {
	private ActivityController<PlayForestActivity> controller;
	private PlayForestActivity player;
	private ViewPager pager;

	@Before
	public void setUp() {
		// The device's decoder: every track lasts a second; a descriptor is named by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// mSelect is static, so it carries across activities and tests; 0 is the mode that the
		// first test shows looping one track.
		BaseActivity.mSelect = 0;
	}

	@After
	public void tearDown() {
		// countTimer outlives the activity, so a running timer is cancelled before it can finish a
		// later test's screens.
		if (BaseActivity.countTimer != null) {
			BaseActivity.countTimer.cancel();
			BaseActivity.countTimer = null;
		}
	}

	private void open(int position) {
		// The "position" extra is the row the player opens on.
		controller = Robolectric.buildActivity(PlayForestActivity.class,
				new Intent().putExtra("position", position)).setup();
		player = controller.get();
		pager = (ViewPager) player.findViewById(R.id.view_paper);
	}

	private String title() {
		return ((TextView) player.findViewById(R.id.tv_title)).getText().toString();
	}

	private DataSource asset(int track) throws Exception {
		// A track's asset is its title from forest_title plus ".ogg", so its DataSource can be
		// compared with the player's.
		String name = player.getResources().getStringArray(R.array.forest_title)[track] + ".ogg";
		AssetFileDescriptor afd = player.getAssets().openFd(name);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	/** The backgrounds of the pages that the pager holds: the current one and its neighbours. */
	private Set<Integer> backgrounds() {
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ids.add(shadowOf(pager.getChildAt(i).getBackground()).getCreatedFromResId());
		}
		return ids;
	}

	private MediaPlayer mp() {
		// The activity keeps its player in a static field.
		return PlayForestActivity.mPlayer;
	}

	@Test
	public void rowOpensItsPageTitleBackgroundAndLoopingTrack() throws Exception {
		open(3);
		assertEquals("Wind in the Pines", title());
		assertEquals(3, pager.getCurrentItem());
		// Page 3 holds its neighbours 2 and 4; this check needs the ids from forest_bg_00 onward
		// to be consecutive.
		assertEquals(Set.of(R.drawable.forest_bg_00 + 2, R.drawable.forest_bg_00 + 3, R.drawable.forest_bg_00 + 4), backgrounds());
		assertTrue(mp().isPlaying());
		assertTrue(mp().isLooping());
		assertEquals(asset(3), shadowOf(mp()).getDataSource());
	}

	@Test
	public void playButtonPausesAndResumes() {
		open(0);
		View button = player.findViewById(R.id.bt_music_state);
		Object playing = button.getBackground().getCurrent();
		button.performClick();
		assertFalse(mp().isPlaying());
		assertNotEquals(playing, button.getBackground().getCurrent());
		button.performClick();
		assertTrue(mp().isPlaying());
		assertEquals(playing, button.getBackground().getCurrent());
	}

	@Test
	public void swipingWrapsAroundAndPlaysEachPage() throws Exception {
		open(8);
		// The nine free tracks repeat along the pager, with page p playing track p mod 9. Page 9
		// plays track 0, moving to 8 lands on 17 (track 8), and moving to 18 lands on 9 (track 0).
		pager.setCurrentItem(9);
		assertEquals("Morning Birds", title());
		assertEquals(asset(0), shadowOf(mp()).getDataSource());
		pager.setCurrentItem(8);
		assertEquals(17, pager.getCurrentItem());
		assertEquals("Owl at Night", title());
		pager.setCurrentItem(18);
		assertEquals(9, pager.getCurrentItem());
		assertEquals(asset(0), shadowOf(mp()).getDataSource());
	}

	@Test
	public void playModeCyclesAndOrderPlaysTheNextTrack() throws Exception {
		open(7);
		pager.setCurrentItem(8);
		pager.setCurrentItem(6);
		View mode = player.findViewById(R.id.bt_playtype);
		// Repeat gives way to order: the toast, the button image and a non-looping player all show
		// it.
		mode.performClick();
		assertEquals(player.getString(R.string.playorder_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_playorder, shadowOf(mode.getBackground()).getCreatedFromResId());
		assertFalse(mp().isLooping());
		// Tracks last one second, so 1.1 s ends one track and the next 2.2 s end two more,
		// wrapping past the last free track to track 0.
		TestHost.idle(1100);
		assertEquals("Thunder in the Woods", title());
		TestHost.idle(2200);
		assertEquals("Morning Birds", title());
		assertEquals(asset(0), shadowOf(mp()).getDataSource());

		mode.performClick();
		assertEquals(player.getString(R.string.random_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_random, shadowOf(mode.getBackground()).getCreatedFromResId());
		TestHost.idle(1100);
		// The random pick must differ from the track just played.
		assertNotEquals("Morning Birds", title());

		mode.performClick();
		assertEquals(player.getString(R.string.repeat_msg), ShadowToast.getTextOfLatestToast());
		// A third tap returns to repeat, so the cycle is repeat, order, random.
		assertTrue(mp().isLooping());
	}

	@Test
	public void timerCountsDownAndClosesEveryScreen() {
		// Hour-long tracks keep any track end out of the five-minute timer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		open(1);
		player.findViewById(R.id.bt_timer).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is five minutes, as timerChoicesMapToTheirTimes checks; one second in, the label
		// reads 00:04:59 after its separator.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle(0);
		TextView timer = (TextView) player.findViewById(R.id.tv_timer);
		assertEquals(View.VISIBLE, timer.getVisibility());
		TestHost.idle(1000);
		assertEquals("  |  00:04:59", timer.getText().toString());

		player.findViewById(R.id.bt_timer).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 hides the label and stops the countdown: five more minutes pass without the
		// player finishing.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle(0);
		assertEquals(View.GONE, timer.getVisibility());
		TestHost.idle(300000);
		assertFalse(player.isFinishing());

		player.findViewById(R.id.bt_timer).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle(0);
		TestHost.idle(300000);
		// Five minutes after item 1 is chosen again, the player is finishing.
		assertTrue(player.isFinishing());
	}

	@Test
	public void ringingCallPausesAndIdleLineResumes() {
		open(2);
		TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
		// Setting the shadow's call state notifies the registered phone listeners, which pause on
		// ringing and resume on idle.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(mp().isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mp().isPlaying());
	}

	@Test
	public void backButtonClosesThePlayer() {
		open(0);
		player.findViewById(R.id.bt_back).performClick();
		assertTrue(player.isFinishing());
		// Runs the rest of the lifecycle so the activity's teardown executes in this test.
		controller.pause().stop().destroy();
	}

	@Test
	public void timerChoicesMapToTheirTimes() {
		// Choice 1 is 300,000 ms, choice 5 is 7,200,000 ms and choice 6 is 14,400,000 ms.
		assertEquals(5 * 60 * 1000L, BaseActivity.getTimerTime(1));
		assertEquals(120 * 60 * 1000L, BaseActivity.getTimerTime(5));
		assertEquals(4 * 60 * 60 * 1000L, BaseActivity.getTimerTime(6));
	}
}
