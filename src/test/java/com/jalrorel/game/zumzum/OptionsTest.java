package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The options menu through the activity, after a first start answered by taps, with options that
 * an earlier run saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

	@Test
	public void savedOptionsComeBackAndEachRowChangesItsOption() {
		// An earlier run: the game's own saveGame writes pad controls, effects off and tilt on into
		// the app's files; the statics are then put back as a new process has them. The start
		// below must read the record back (loadGame in initGame).
		AppCtrl.context = Robolectric.buildActivity(Activity.class).create().get();
		SettingsLoader.settings = new Hashtable();
		LevelController.paused = true;
		Effect.enabled = false;
		TouchControls.tiltEnabled = true;
		GameMain.saveGame();
		LevelController.paused = false;
		Effect.enabled = true;
		TouchControls.tiltEnabled = false;

		GameHost host = new GameHost();
		host.await(26);
		assertTrue(LevelController.paused && TouchControls.dpadMode && !Effect.enabled && TouchControls.tiltEnabled);
		assertEquals(1, GameMain.optionsMenu.getSelection(1));
		host.tap(160, 286); // English, the row under the cursor
		host.await(17);
		host.tap(20, 460); // the "No" label
		host.await(4);
		assertFalse(SoundPlayer.enabled);

		host.key("DPAD_DOWN");
		host.key("ENTER");
		host.await(15);
		host.key("ENTER"); // Sound: on, the main theme starts
		assertTrue(host.until(() -> SoundPlayer.enabled && GameMain.soundManager.mPlayers[GameMain.trackMain].isPlaying(), 3000));
		host.key("ENTER"); // Sound: off, it stops
		assertTrue(host.until(() -> !SoundPlayer.enabled && !GameMain.soundManager.mPlayers[GameMain.trackMain].isPlaying(), 3000));
		host.key("DPAD_DOWN");
		host.key("ENTER"); // Controls: touch
		assertTrue(host.until(() -> !LevelController.paused && !TouchControls.dpadMode, 3000));
		host.key("DPAD_DOWN");
		host.key("ENTER"); // Effects: on
		assertTrue(host.until(() -> Effect.enabled, 3000));
		host.key("DPAD_DOWN");
		host.key("ENTER"); // Language
		host.await(27);
		host.key("DPAD_DOWN");
		host.key("ENTER"); // Deutsch: the strings are reloaded and every menu rebuilt
		host.await(15);
		assertEquals("Neues Spiel", GameMain.mainMenu.items[0][0]);
		assertEquals("Effekte: an", GameMain.optionsMenu.items[2][GameMain.optionsMenu.getSelection(2)]);
		for (int i = 0; i < 4; i++) host.key("DPAD_DOWN");
		host.key("ENTER"); // Tilt: off
		assertTrue(host.until(() -> !TouchControls.tiltEnabled, 3000));
		host.key("DPAD_DOWN");
		host.key("ENTER"); // Back
		host.await(4);
	}
}
