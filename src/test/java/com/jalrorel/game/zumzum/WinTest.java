/*
 * Checks winning. Clearing the first quest level's chain shows its results, where level score and
 * total are still equal, and the next map leads into level 1. Level 34 is then set, and clearing
 * it shows YOU WIN!
 */
package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WinTest {

	static void clearTheChain(GameHost host) {
		Levels.clearTheChain(host);
		// Waits for state 10, where the results text that the test checks is shown.
		host.await(10);
	}

	@Test
	public void aClearedChainWinsTheLevelWithItsResultsAndTheNextMapAndTheLastLevelWinsTheGame() {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.newGame(0);
		clearTheChain(host);
		int total = LevelController.totalScore;
		assertEquals("Level 1: passed|Level score: " + total + "|Total: " + total + "|Coins: 1|Bonuses: 0|Explosions: 0|Combos: 0|Misses: 0|Chain: 3",
				String.join("|", MenuController.textLines));
		host.key("SOFT_RIGHT");
		host.until(() -> LevelController.gameState == 4, 10000);
		assertEquals(6, GameMain.state);
		assertEquals(1, LevelController.level);

		// Sets the level directly, so the next clear is the level that wins the game.
		LevelController.level = 34;
		host.await(6);
		host.key("ENTER");
		host.until(() -> LevelController.gameState == 2 && Levels.get("state") == 0, 10000);
		clearTheChain(host);
		assertEquals("YOU WIN!", MenuController.textLines[0]);
		host.key("SOFT_RIGHT");
		host.await(14);
	}
}
