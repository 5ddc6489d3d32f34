/*
 * Lets tests move time by hand: frames stay paused and advance only as idle moves the main
 * looper's clock. So runNaver and join each idle a fixed span after the work they wait on, and
 * posted callbacks and frames run before the test checks the results.
 */
package com.valnelin.forest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** What the device and the system do around the app, played for the tests. */
class TestHost {

	/** Home's lights animate forever: frames run only as the clock moves, one each 100 ms. */
	static void pauseFrames() {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
	}

	/** Runs the in-app request that from started, as the system would, and hands its result back. */
	static NaverInappActivity runNaver(Activity from) {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		NaverInappActivity naver = Robolectric.buildActivity(NaverInappActivity.class, request.intent).setup().get();
		idle(500);
		// The setup plus 500 ms must already have finished the in-app activity, or it has no
		// result to hand back.
		assertTrue(naver.isFinishing());
		shadowOf(from).receiveResult(request.intent, shadowOf(naver).getResultCode(), shadowOf(naver).getResultIntent());
		return naver;
	}

	/** Waits for the app's HTTP thread, then runs what it posted, behind the next frame. */
	static void join(Thread thread) throws InterruptedException {
		thread.join(10000);
		// 200 ms spans two 100 ms frames, so work posted behind the next frame also runs.
		idle(200);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
