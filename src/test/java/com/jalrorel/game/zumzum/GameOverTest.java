package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A quest lost: the result, name entry, the local score table, and no Continue any more. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameOverTest {

	@Test
	public void lostGameTakesNameIntoScoreTable() {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.key("ENTER"); // New game
		host.await(16);
		host.key("ENTER"); // Quest
		host.await(5);
		host.key("ENTER"); // Easy, then the four pages of the control help
		host.await(34);
		for (int i = 0; i < 4; i++) host.key("SOFT_RIGHT");
		host.until(() -> LevelController.gameState == 4, 10000); // the map page
		// The last life is lost with 1500 points (as when the chain reaches the hole); the game's
		// own code goes on from there.
		LevelController.levelScore = 1500;
		LevelController.lives = 0;
		LevelController.gameState = 8;
		host.await(10);
		host.key("SOFT_RIGHT"); // Next
		host.await(14);

		// Name entry: Del takes one letter; an empty name is not accepted; letters from the keyboard.
		host.key("SOFT_RIGHT");
		assertEquals("GYZME", MenuController.nameBuffer);
		for (int i = 0; i < 5; i++) host.key("SOFT_RIGHT");
		host.key("SOFT_LEFT"); // OK
		host.pump(500);
		assertEquals(14, GameMain.state);
		host.key("ENTER"); // A
		host.key("DPAD_RIGHT");
		host.key("ENTER"); // B
		host.key("SOFT_LEFT"); // OK
		host.await(32);
		host.key("SOFT_LEFT"); // No upload
		host.await(13);
		assertEquals("AB 1500", MenuController.textLines[0] + " " + MenuController.lineValues[0]);

		// The finished game cannot be continued; the quest table read back from its store (hs0) has
		// the new score in its place.
		host.key("SOFT_LEFT"); // Menu
		host.await(4);
		assertEquals(0, GameMain.mainMenu.itemIds[0]); // New game, no Continue
		host.key("DPAD_DOWN");
		host.key("DPAD_DOWN");
		host.key("ENTER"); // High scores
		host.await(16);
		host.key("ENTER"); // Quest
		host.await(13);
		assertEquals("AB 1500 ---", MenuController.textLines[0] + " " + MenuController.lineValues[0] + " "
				+ MenuController.textLines[1]);
	}
}
