package com.jalrorel.game.zumzum;

import java.lang.reflect.Field;

/** Test support for play: the level's private state, and a still chain laid out under the gun. */
final class Levels {
	static int get(String name) {
		try {
			Field f = Chain.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(String name, int value) {
		try {
			Field f = Chain.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stops the chain, hides the coin, and lays out balls of the kinds so that ball number at (1 is
	 * the first) lies on the road in front of the gun, on any edge.
	 */
	static void place(GameHost host, int at, int... kinds) {
		host.between(() -> {
			set("freezeTimer", 600000);
			set("flashState", 0);
			set("flashTimer", 600000);
			int cell = 0;
			int gun = get("scroll") + (Chain.gunSide > 1 ? LevelController.topBarHeight << 16 : 0);
			while (LevelController.pathCells[cell].selected || Math.abs(((Chain.gunSide > 1 ? LevelController.pathCells[cell].posY : LevelController.pathCells[cell].posX) - gun) >> 16) > 1) cell++;
			Chain.segments.setSize(1);
			for (int i = 0; i < kinds.length; i++) {
				Chain ball = new Chain(cell + (i + 1 - at) * 2 * Chain.step, 1);
				ball.kind = kinds[i];
				ball.bonus = -1;
				Chain.segments.addElement(ball);
			}
			((Chain) Chain.segments.elementAt(0)).pos = cell + (1 - at) * 2 * Chain.step - Chain.step - Chain.spacing;
		});
	}

	/** Lays two balls of the held colour in front of the gun and fires: the three vanish and the chain is cleared. */
	static void clearTheChain(GameHost host) {
		int held = get("heldKind");
		place(host, 1, held, held);
		fire(host);
	}

	/** Fires the held ball and waits until the gun holds the next one. */
	static void fire(GameHost host) {
		host.key(new String[] {"DPAD_DOWN", "DPAD_UP", "DPAD_RIGHT", "DPAD_LEFT"}[Chain.gunSide]);
		host.until(() -> get("state") != 0, 2000);
		host.until(() -> get("state") == 0, 5000);
	}
}
