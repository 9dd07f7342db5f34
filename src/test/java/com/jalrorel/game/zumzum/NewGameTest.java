/*
 * Walks the new-game flow from the main menu. The first game passes the control help into a
 * running level, after which the main menu's first item is Continue. A second new game must then
 * be confirmed before survival mode on difficulty 1 starts.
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
public class NewGameTest {

	@Test
	public void newGameShowsTheControlHelpOnceAndAsksBeforeReplacingASavedGame() {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.key("ENTER");
		host.await(16);
		host.key("ENTER");
		host.await(5);
		host.key("ENTER");
		host.await(34);
		while (GameMain.state == 34) host.key("SOFT_RIGHT");
		assertTrue(host.until(() -> LevelController.gameState == 4, 10000));
		assertEquals(6, GameMain.state);
		assertEquals(0, GameMain.difficulty);
		host.key("SOFT_LEFT");
		host.await(4);
		assertEquals("Continue", GameMain.mainMenu.items[0][0]);
		host.choose(GameMain.mainMenu, 0);
		host.await(12);
		host.key("SOFT_RIGHT");
		host.await(16);
		host.choose(GameMain.modeMenu, 1);
		host.await(5);
		host.choose(GameMain.difficultyMenu, 1);
		host.until(() -> GameMain.state != 5, 5000);
		assertEquals(6, GameMain.state);
		assertTrue(host.until(() -> LevelController.gameState == 2, 10000));
		assertTrue(LevelController.survivalMode);
		assertEquals(1, GameMain.difficulty);
	}
}
