/*
 * Checks losing a quest level. Every ball is moved close to the path's end, which costs a life and
 * restarts the level with a new chain. With one life left, the same move leads past the life offer
 * to the game-over results.
 */
package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoseTest {

	static void runIntoTheHole(GameHost host) {
		host.between(() -> {
			// Shifts the whole chain so that its last ball sits 20 cells before the path's end.
			// For example, with 600 cells and that ball at 100, by is 480.
			int by = LevelController.pathCells.length - 20 - ((Chain) Chain.segments.lastElement()).pos;
			for (Object ball : Chain.segments.toArray()) ((Chain) ball).pos += by;
		});
	}

	@Test
	public void theChainInTheHoleCostsALifeAndRestartsTheLevelUntilTheGameIsOver() {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.newGame(0);
		runIntoTheHole(host);
		assertTrue(host.until(() -> LevelController.lives == 2, 8000));
		assertTrue(host.until(() -> LevelController.gameState == 2 && Chain.segments.size() > 10, 8000));
		assertTrue(((Chain) Chain.segments.lastElement()).pos < LevelController.pathCells.length / 2);
		assertEquals(6, GameMain.state);

		LevelController.lives = 1;
		runIntoTheHole(host);
		host.await(28); // the offer of a life by SMS
		host.key("SOFT_RIGHT");
		host.await(10);
		assertEquals("GAME OVER", MenuController.textLines[0]);
		assertEquals("Level 1: failed", MenuController.textLines[2]);
		host.key("SOFT_RIGHT");
		host.await(14);
	}
}
