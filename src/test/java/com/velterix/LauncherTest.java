/*
 * Follows the launcher the way a user would: the splash screen's started intent is fed into the
 * tab activity, and the test checks that the tab activity shows five tabs and the expected home
 * text. It prints what the screen shows and saves a screenshot, then visits every tab. Last, it
 * checks that only a second Back press finishes the activity.
 */
package com.velterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.velterix.common.SplashActivity;
import com.velterix.scene3d.R;
import com.velterix.tab.TabMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the launcher opens the tabs; also the README's start command (prints the screen, saves target/start.png). */
public class LauncherTest extends ServerTestBase {

	@Test
	public void launcherOpensTheFiveTabsAndBackTwiceCloses() throws Exception {
		// setup() runs create, start and resume, so the splash has already finished and started
		// its next screen when nextStarted reads it.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertTrue(splash.isFinishing());
		assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());

		// visible() attaches and lays out the window, so the screenshot gets the real size of the
		// decor view instead of the 1x1 fallback.
		final TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, next).setup().visible().get();
		assertFalse(tabs.isFinishing());
		final TabHost host = (TabHost) tabs.findViewById(R.id.main_tabhost);
		assertEquals(5, host.getTabWidget().getTabCount());
		// The text comes from a server reply delivered through the main looper, which waitFor
		// keeps running until the text shows.
		waitFor(() -> screenText(tabs.getWindow().getDecorView()).contains("阳光花园"));
		System.out.println("== The screen shows ==\n" + screenText(tabs.getWindow().getDecorView()));
		System.out.println("screenshot: " + screenshot(tabs, "start").getAbsolutePath());

		// Counting down from 4 leaves tab 0 selected for the Back presses.
		for (int i = 4; i >= 0; i--) {
			host.setCurrentTab(i);
			// A condition that is already true runs the main looper exactly once, so the posted
			// tab-change work ends before the check.
			waitFor(() -> true);
			assertEquals(i, host.getCurrentTab());
		}

		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
		assertFalse(tabs.isFinishing());
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
		assertTrue(tabs.isFinishing());
		assertNotNull(next);
	}
}
