/*
 * Drives the game through GameHost from the main menu into the options and a quest, then aims the
 * gun. It checks that Chain's scroll value changes under a left key, a drag and a tilt. It checks
 * that up or down flips gunSide between 0 and 1, and that a tap fires, seen as Chain's state
 * leaving 0. It then changes the option, restarts the level, reads TouchControls' private
 * controlRects, and taps two of them to move and to fire.
 */
package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AimTest {

	@Test
	public void theGunAimsByKeysDragAndTiltFiresOnATapAndHasAPadInTheOtherScheme() throws Exception {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.choose(GameMain.mainMenu, 7);
		host.await(15);
		host.choose(GameMain.optionsMenu, 4);
		host.choose(GameMain.optionsMenu, 15);
		host.await(4);
		host.newGame(0);
		// With no kinds given, place freezes the level and lays out no balls, so only the gun's
		// own moves change scroll.
		Levels.place(host, 1, 0);
		int x = Levels.get("scroll");
		host.key("DPAD_LEFT");
		assertTrue(Levels.get("scroll") < x);
		x = Levels.get("scroll");
		host.drag(100, 250, 200, 250);
		assertTrue(Levels.get("scroll") > x);
		x = Levels.get("scroll");
		// A flat reading first gives the change to z = 9 something to differ from, and the 300 ms
		// pump lets several game frames read the tilt before it returns to flat.
		host.tilt(0, 0, 0);
		host.tilt(0, 0, 9);
		host.pump(300);
		host.tilt(0, 0, 0);
		assertNotEquals(x, Levels.get("scroll"));
		int side = Chain.gunSide;
		host.key(side == 0 ? "DPAD_UP" : "DPAD_DOWN");
		// The flip is checked as 1 - side, so this holds only while the gun sits on side 0 or 1.
		assertEquals(1 - side, Chain.gunSide);
		host.tap(160, 250);
		assertTrue(host.until(() -> Levels.get("state") != 0, 2000));
		// The shot lands before the level is left: the pad's FIRE below fires only from an idle gun.
		assertTrue(host.until(() -> Levels.get("state") == 0, 5000));

		// The alternative scheme: its pad on the screen moves the gun and fires.
		host.key("SOFT_LEFT");
		host.await(4);
		host.choose(GameMain.mainMenu, 7);
		host.await(15);
		host.choose(GameMain.optionsMenu, 1);
		host.choose(GameMain.optionsMenu, 15);
		host.await(4);
		host.choose(GameMain.mainMenu, 1);
		host.await(6);
		// controlRects is private, so it is read by reflection. Each row's first two numbers serve
		// as the point to tap.
		Field field = TouchControls.class.getDeclaredField("controlRects");
		field.setAccessible(true);
		int[][] pad = (int[][]) field.get(null);
		x = Levels.get("scroll");
		host.tap(pad[1][0], pad[1][1]);
		assertTrue(Levels.get("scroll") < x);
		host.tap(pad[3][0], pad[3][1]);
		assertTrue(host.until(() -> Levels.get("state") != 0, 2000));
	}
}
