package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The URLs the game hands to the system browser: the score table's Upload, the WAP menu item, and
 * the scoring-mode web text; the game goes on after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserLinksTest {

	@Test
	public void uploadWapAndScoringTextOpenTheirUrls() {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.key("DPAD_DOWN");
		host.key("DPAD_DOWN");
		host.key("ENTER"); // High scores
		host.await(16);
		host.key("DPAD_DOWN");
		host.key("ENTER"); // Survival
		host.await(13);
		host.key("SOFT_RIGHT"); // Upload
		assertTrue(host.until(() -> host.urls.size() == 1, 3000));
		host.key("SOFT_LEFT"); // Menu
		host.await(4);

		for (int i = 0; i < 3; i++) host.key("DPAD_DOWN");
		host.key("ENTER"); // More games
		assertTrue(host.until(() -> host.urls.size() == 2, 3000));

		// In scoring mode the Scores item shows the web text; Yes opens its address.
		GameMain.scoringMode = true;
		for (int i = 0; i < 3; i++) host.key("DPAD_UP");
		host.key("ENTER"); // High scores
		host.await(25);
		assertTrue(String.join("", MenuController.textLines).contains("127.0.0.1:8765/top"));
		host.key("SOFT_RIGHT"); // Yes
		host.await(4);
		assertEquals(Arrays.asList("http://127.0.0.1:8765/top?game_id=1&table=hss&top_count=20&system=android",
				"http://127.0.0.1:8765/wap", "http://127.0.0.1:8765/top"), host.urls);
		assertTrue(ZZZ.running);
	}
}
