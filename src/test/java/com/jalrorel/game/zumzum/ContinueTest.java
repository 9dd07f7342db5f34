package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A saved quest comes back at start, and a level left for the menu goes on with Continue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueTest {

	@Test
	public void savedGameComesBackAndLeftLevelContinues() {
		// An earlier run: the game's own saveGame writes a quest at level index 5 with 2 lives, 12345
		// points and three queued balls (two of them bonus kinds); the statics are then put back as a
		// new process has them. The start below must read the record back (loadGame in initGame).
		AppCtrl.context = Robolectric.buildActivity(Activity.class).create().get();
		SettingsLoader.settings = new Hashtable();
		GameMain.hasSavedGame = true;
		LevelController.level = 5;
		LevelController.lives = 2;
		LevelController.totalScore = 12345;
		for (int kind : new int[] {9, 2, 7}) {
			Chain ball = new Chain(0, 1);
			ball.kind = kind;
			Chain.queue.addElement(ball);
		}
		GameMain.saveGame();
		GameMain.hasSavedGame = false;
		LevelController.level = LevelController.lives = LevelController.totalScore = 0;
		Chain.queue.removeAllElements();

		GameHost host = new GameHost();
		host.toMainMenu();
		assertEquals(1, GameMain.mainMenu.itemIds[0]); // Continue
		host.key("ENTER");
		host.await(6);
		host.until(() -> LevelController.gameState == 4, 10000); // the map page of the saved level
		assertEquals("5 2 12345 [9, 2, 7]", LevelController.level + " " + LevelController.lives + " "
				+ LevelController.totalScore + " " + kinds());

		// Leave the running level by each of the three keys; Continue goes on with the same chain
		// (a level started anew builds a new one).
		host.key("ENTER");
		host.until(() -> LevelController.gameState == 2, 10000);
		Object chain = Chain.segments.elementAt(0);
		for (String leave : new String[] {"BACK", "MENU", "SOFT_LEFT"}) {
			host.key(leave);
			host.await(4);
			assertEquals(leave, 1, GameMain.mainMenu.itemIds[0]);
			host.key("ENTER");
			host.await(6);
			assertEquals(leave, 2, LevelController.gameState);
			assertSame(leave, chain, Chain.segments.elementAt(0));
		}
	}

	private static String kinds() {
		StringBuilder kinds = new StringBuilder();
		for (Object ball : Chain.queue) kinds.append(kinds.length() == 0 ? "[" : ", ").append(((Chain) ball).kind);
		return kinds + "]";
	}
}
