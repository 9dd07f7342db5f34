/*
 * Checks the Help screen's pages and the About screen. Help is opened from the main menu and paged
 * with Next and Prev, and the soft-key labels are read at the ends. The About text must show the
 * version name set on the package before the activity starts.
 */
package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Help's pages with Next and Prev and back to the menu; About with the package's version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAboutTest {

	@Test
	public void helpPagesGoBothWaysAndAboutShowsThePackageVersion() {
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// The version must be set before GameHost builds the activity for About to read 2.7.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app).versionName = "2.7";
		GameHost host = new GameHost();
		host.toMainMenu();
		// Three steps down from the top of the main menu reach Help, which shows as state 8.
		for (int i = 0; i < 3; i++) host.key("DPAD_DOWN");
		host.key("ENTER");
		host.await(8);
		assertEquals("~GOAL", MenuController.textLines[0]);
		host.key("SOFT_RIGHT");
		assertTrue(host.until(() -> "~CONTROLS".equals(MenuController.textLines[0]), 3000));
		assertEquals("Prev", MenuController.leftLabel);
		host.key("SOFT_LEFT");
		// Paging back leaves the screen state at 8, so the pages are one screen whose text
		// changes.
		assertTrue(host.until(() -> "~GOAL".equals(MenuController.textLines[0]), 3000));
		assertEquals(8, GameMain.state);
		// Three Next presses from the first page reach the last page, ~SCORE, where the right key
		// reads Menu instead of Next.
		for (int i = 0; i < 3; i++) host.key("SOFT_RIGHT");
		assertTrue(host.until(() -> "~SCORE".equals(MenuController.textLines[0]), 3000));
		assertEquals("Menu", MenuController.rightLabel);
		host.key("SOFT_RIGHT");
		host.await(4);

		// After leaving Help, the cursor is expected back on Help's row, so one step down opens
		// About (state 9).
		host.key("DPAD_DOWN");
		host.key("ENTER");
		host.await(9);
		assertTrue(String.join(" ", MenuController.textLines).contains("Version 2.7"));
		host.key("SOFT_LEFT");
		host.await(4);
	}
}
