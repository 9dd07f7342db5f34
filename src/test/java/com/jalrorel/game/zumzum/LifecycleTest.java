package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Pause in a level, a change of screen size in a level, and Exit, through the activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {

	@Test
	public void pauseReturnsToMenuSizeChangeWarnsAndExitSavesAndFinishes() throws Exception {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.key("ENTER");
		host.await(16);
		host.key("DPAD_DOWN");
		host.key("ENTER"); // Survival
		host.await(5);
		host.key("ENTER"); // Easy, then the four pages of the control help
		host.await(34);
		for (int i = 0; i < 4; i++) host.key("SOFT_RIGHT");
		host.await(6);

		// Pause during the level: with SMREI the sound player is released and rebuilt on resume.
		SettingsLoader.smreiEnabled = true;
		SoundPlayer sound = GameMain.soundManager;
		host.pause();
		host.resume();
		assertTrue(host.until(() -> GameMain.soundManager != null && GameMain.soundManager != sound, 5000));
		host.await(4);
		assertEquals(1, GameMain.mainMenu.itemIds[0]); // Continue
		assertTrue(GameMain.soundManager.mPlayers[GameMain.trackMain].isPlaying());

		// Continue, then the screen turns: the level cannot go on, the warning shows.
		host.key("ENTER");
		host.await(6);
		host.turn();
		host.await(21);
		assertTrue(String.join(" ", MenuController.textLines).contains("screen size has changed"));
		host.key("SOFT_LEFT");
		host.await(4);
		assertEquals(TouchControls.screenWidth, MenuController.background.getWidth());
		assertTrue(TouchControls.screenWidth > TouchControls.screenHeight);

		// Exit: the options and the game are saved, the game thread ends, the activity finishes.
		File record = new File(host.controller.get().getFilesDir(), "cfgZZ2_1.dat");
		record.delete();
		Thread game = ZZZ.thread;
		for (int i = 0; i < 7; i++) host.key("DPAD_DOWN");
		host.key("ENTER");
		assertTrue(host.until(() -> host.controller.get().isFinishing(), 5000));
		game.join(5000);
		assertFalse(game.isAlive());
		assertTrue(record.length() > 0);
	}
}
