package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import scoreserver.ScoreServer;

/**
 * The score upload after name entry, against the score-server stand-in with a one-place table: a
 * first score gets in, a lower one misses the table, and with the server down the upload fails;
 * each time the local table follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreUploadTest {

	@Test
	public void uploadShowsPlaceOutsideOrFailureThenTheTable() throws Exception {
		ScoreServer server = ScoreServer.start(0, 1);
		GameHost host = new GameHost();
		host.toMainMenu();
		SettingsLoader.settings.put("httpScoring", "http://127.0.0.1:" + server.port() + "/score?d=");
		File save = new File(host.controller.get().getFilesDir(), "cfgZZ2_1.dat");

		String[] replies = {"Place 1 of 1 with 2000 points.", "did not reach the top table", "The upload failed."};
		int[] scores = {2000, 1000, 500};
		for (int i = 0; i < 3; i++) {
			if (i == 2) server.stop();
			finishQuest(host, scores[i]);
			host.key("SOFT_LEFT"); // OK: the name is the default one
			host.await(32);
			save.delete();
			host.key("SOFT_RIGHT"); // Yes, upload
			host.await(33);
			assertTrue(String.join(" ", MenuController.textLines), String.join(" ", MenuController.textLines).contains(replies[i]));
			host.key("SOFT_LEFT"); // OK
			host.await(13);
			if (i == 0) {
				// The record id that came back is kept and saved, and the table's Upload link carries it.
				assertEquals(1, SettingsLoader.getInt("hs.playerID", -1));
				assertTrue(save.exists());
				host.key("SOFT_RIGHT"); // Upload
				assertTrue(host.until(() -> host.urls.size() == 1, 3000));
				assertTrue(host.urls.get(0), host.urls.get(0).contains("&record_id=1&"));
			}
			assertEquals(scores[0], MenuController.lineValues[0]);
			assertEquals(scores[i], MenuController.lineValues[i]);
			host.key("SOFT_LEFT"); // Menu
			host.await(4);
		}
	}

	/** From the main menu: a new quest, its map page, then the last life lost with these points. */
	private static void finishQuest(GameHost host, int score) {
		host.key("ENTER"); // New game
		host.await(16);
		host.key("ENTER"); // Quest
		host.await(5);
		host.key("ENTER"); // Easy; the control help comes before the first game only
		host.until(() -> GameMain.state == 34 || GameMain.state == 6, 10000);
		if (GameMain.state == 34) {
			host.await(34);
			for (int i = 0; i < 4; i++) host.key("SOFT_RIGHT");
		}
		host.until(() -> LevelController.gameState == 4, 10000);
		LevelController.levelScore = score;
		LevelController.lives = 0;
		LevelController.gameState = 8;
		host.await(10);
		host.key("SOFT_RIGHT"); // Next
		host.await(14);
	}
}
