/*
 * Checks survival mode. Clearing the chain keeps level 0 and brings back a longer chain, with
 * fillPercent one higher. After levelScore is set to 30000, the next clear moves to level 1 with
 * four lives and a total above 30000.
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
public class SurvivalTest {

	@Test
	public void aClearedChainComesBackLongerUntilTheLevelScoreEarnsTheNextLevelAndALife() {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.newGame(1);
		int percent = LevelController.fillPercent;
		Levels.clearTheChain(host);
		assertTrue(host.until(() -> Chain.segments.size() > 3, 10000));
		assertEquals(percent + 1, LevelController.fillPercent);
		assertEquals(0, LevelController.level);

		// Waits until Levels' state is 0 again before the second clear.
		host.until(() -> Levels.get("state") == 0, 5000);
		LevelController.levelScore = 30000;
		Levels.clearTheChain(host);
		assertTrue(host.until(() -> LevelController.level == 1 && LevelController.gameState == 2, 10000));
		assertEquals(4, LevelController.lives);
		assertTrue(LevelController.totalScore > 30000);
		assertEquals(6, GameMain.state);
	}
}
