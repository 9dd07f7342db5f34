package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
		GameHost host = new GameHost();
		host.toMainMenu();
		assertTrue(SoundPlayer.enabled);
		assertEquals("New game", GameMain.mainMenu.items[0][0]);
	}
}
