/*
 * Checks the first start up to the main menu, with sound on and English items. It then checks the
 * controller's equals hook: given a table with a sessions count, the game returns false, keeps the
 * single key and raises the count by one.
 */
package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
		GameHost host = new GameHost();
		host.toMainMenu();
		assertTrue(SoundPlayer.enabled);
		assertEquals("New game", GameMain.mainMenu.items[0][0]);

		// The controller hands equals to the game, which counts the session under the table's key.
		Hashtable<String, Long> session = new Hashtable<>();
		session.put("sessions", 0L);
		assertFalse(AppCtrl.midlet.equals(session));
		assertEquals(1, session.size());
		assertEquals(Long.valueOf(1), session.get("sessions"));

		// A controller whose game is not made yet answers at once.
		MidletBase game = AppCtrl.midlet;
		// Runs on a daemon thread so that, if the call never returns, the five-second get fails
		// the test instead of hanging it. The finally restores the shared static AppCtrl.midlet.
		FutureTask<Boolean> early = new FutureTask<>(() -> new AppCtrl(host.controller.get()).equals(session));
		Thread caller = new Thread(early);
		caller.setDaemon(true);
		caller.start();
		try {
			assertFalse(early.get(5, TimeUnit.SECONDS));
		} finally {
			AppCtrl.midlet = game;
		}
	}
}
