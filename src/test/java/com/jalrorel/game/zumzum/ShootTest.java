package com.jalrorel.game.zumzum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShootTest {
	boolean popup;

	/** Fires, and tells whether an effect of the type (10 a score, 11 a penalty) showed before the gun held the next ball. */
	boolean fireSeeing(GameHost host, int type) {
		popup = false;
		host.pump(500); // the fire key rests half a second after a shot
		host.key(Chain.gunSide == 0 ? "DPAD_DOWN" : "DPAD_UP");
		host.until(() -> {
			popup |= Arrays.stream(Effect.effects.toArray()).anyMatch(e -> ((Effect) e).type == type);
			return Levels.get("state") == 0 && Levels.get("heldKind") >= 0;
		}, 5000);
		return popup;
	}

	@Test
	public void shotsCatchTheCoinMatchCascadeWithABonusAndMissWhileTheBarShowsLivesAndScore() {
		GameHost host = new GameHost();
		host.toMainMenu();
		host.newGame(0);
		int h = Levels.get("heldKind"), a = (h + 1) % 3, b = (h + 2) % 3;
		Levels.place(host, 5, b, a, a, h, h, a, b); // the 5th ball, of the held colour, lies under the gun
		host.between(() -> {
			((Chain) Chain.segments.elementAt(4)).bonus = 1;
			int coin = -1; // the coin between the gun and the chain
			for (int i = 0; i < Chain.targets.size(); i++) {
				int[] c = (int[]) Chain.targets.elementAt(i);
				if (Math.abs(c[0] - Levels.get("scroll")) < 10 << 16 && (coin < 0 || (Chain.gunSide == 0) == (c[1] < ((int[]) Chain.targets.elementAt(coin))[1]))) coin = i;
			}
			Levels.set("flashIndex", coin);
			Levels.set("flashState", 2);
		});
		assertTrue(fireSeeing(host, 10));
		assertEquals(500, LevelController.levelScore);
		assertEquals(h, Levels.get("heldKind"));
		Bitmap bar = Bitmap.createBitmap(host.frame(), 0, 0, 60, 20);
		int[] pixels = new int[60 * 20];
		bar.getPixels(pixels, 0, 60, 0, 0, 60, 20);
		assertTrue(Arrays.stream(pixels).anyMatch(p -> p == 0xff00ff55)); // the lives, in the small font's green

		assertTrue(fireSeeing(host, 10));
		assertEquals(500 + 150 + 450, LevelController.levelScore); // three of a kind, then three more at twice and one chain more
		assertEquals(3, Chain.segments.size());
		assertEquals(1, LevelController.comboCount);
		assertEquals(6, LevelController.chainTotal);
		assertTrue(Arrays.stream(Chain.queue.toArray()).anyMatch(q -> ((Chain) q).kind == 7));

		// A kind-10 shot takes the ball that it hits; its neighbours differ, so no match is checked
		// and the run of three behind the gap stays.
		Levels.place(host, 3, b, a, h, b, b, b, a);
		host.between(() -> Levels.set("heldKind", 10));
		assertFalse(fireSeeing(host, 10));
		assertEquals(7, Chain.segments.size());
		assertEquals(500 + 150 + 450, LevelController.levelScore);

		Effect.enabled = false;
		while (Levels.get("scroll") >> 16 < 290) host.key("DPAD_RIGHT");
		assertFalse(fireSeeing(host, 11));
		assertEquals(1000, LevelController.levelScore);
		assertEquals(1, LevelController.wrongShots);
	}
}
