package com.jalrorel.game.zumzum;

/**
 * A player for the start command's "play" line: like a user watching the screen, it looks where
 * the balls are, which colour the gun holds, and which ball the shot would meet; then it only
 * presses keys: left/right to move the gun, ENTER to swap, and the fire key. For the top and
 * bottom guns.
 */
final class Player {
	private final GameHost host;

	Player(GameHost host) {
		this.host = host;
	}

	/** Plays the running level until it is left, won or lost for good, or ms have passed. */
	void play(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && GameMain.state == 6 && (LevelController.gameState <= 2 || LevelController.gameState == 8)) {
			try {
				step();
			} catch (ArrayIndexOutOfBoundsException changedMeanwhile) {
				host.pump(15);
			}
		}
	}

	/** One look at the screen, then a key or a short wait. */
	private void step() {
		int held = Levels.get("heldKind");
		if (LevelController.gameState != 2 || Levels.get("state") != 0 || held < 0 || Chain.gunSide > 1) {
			host.pump(15);
			return;
		}
		boolean pair = good(held, true);
		Chain next = Chain.queue.isEmpty() ? null : (Chain) Chain.queue.elementAt(0);
		if (!pair && next != null && good(next.kind, true) || !pair && !good(held, false) && next != null && good(next.kind, false)) {
			host.key("ENTER");
			return;
		}
		int hit = hit();
		if (hit > 0 && matches(hit, held, pair)) {
			host.key(Chain.gunSide == 0 ? "DPAD_DOWN" : "DPAD_UP");
			return;
		}
		// Otherwise one step of the gun toward the nearest fitting ball, where it will be a few
		// frames on.
		int gun = Levels.get("scroll") >> 16;
		int best = -1;
		for (int i = 1; i < Chain.segments.size(); i++) {
			int x = x(i, 12);
			if (x >= 15 && x <= 305 && x(i) >= 0 && matches(i, held, pair) && (best < 0 || Math.abs(x - gun) < Math.abs(best - gun))) best = x;
		}
		if (best >= 0 && Math.abs(best - gun) > 10) {
			host.key(best < gun ? "DPAD_LEFT" : "DPAD_RIGHT");
		} else {
			host.pump(15);
		}
	}

	/** The cell x of ball i a number of frames ahead; -1 off the road. */
	private int x(int i, int frames) {
		int pos = ball(i).pos + (Levels.get("velocity") * frames >> 16);
		return pos < 0 || pos >= LevelController.pathCells.length || LevelController.pathCells[pos].selected ? -1
				: LevelController.pathCells[pos].posX >> 16;
	}

	private int x(int i) {
		return x(i, 0);
	}

	private static int anchorY(int gun) {
		try {
			java.lang.reflect.Field f = Chain.class.getDeclaredField("anchorY");
			f.setAccessible(true);
			return ((int[]) f.get(null))[gun];
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Chain ball(int i) {
		return (Chain) Chain.segments.elementAt(i);
	}

	/** Ball i has the kind, and with pair also a neighbour of the kind close by. */
	private static boolean matches(int i, int kind, boolean pair) {
		if (ball(i).kind != kind) return false;
		if (!pair) return true;
		for (int j = i - 1; j <= i + 1; j += 2) {
			if (j > 0 && j < Chain.segments.size() && ball(j).kind == kind && Math.abs(ball(j).pos - ball(i).pos) <= 2 * Chain.step + 1) return true;
		}
		return false;
	}

	private boolean good(int kind, boolean pair) {
		for (int i = 1; i < Chain.segments.size(); i++) {
			if (x(i) >= 0 && matches(i, kind, pair)) return true;
		}
		return false;
	}

	/** The ball that a shot fired now would meet, frame by frame as the game moves it; -1 for none. */
	private int hit() {
		int size = Levels.get("ballSize") >> 2;
		int x = Levels.get("scroll");
		int y = (Chain.gunSide == 0 ? LevelController.gunDownImage.getHeight() / 2 - anchorY(0) + LevelController.topBarHeight
				: TouchControls.screenHeight - LevelController.gunDownImage.getHeight() / 2 - anchorY(1) - LevelController.topBarHeight) << 16;
		for (int frame = 2; frame < 40; frame++) {
			for (int sub = 0; sub < 8; sub++, y += Chain.gunSide == 0 ? size : -size) {
				int best = -1;
				int limit = (2 * Chain.step) << 16;
				for (int i = 1; i < Chain.segments.size(); i++) {
					int pos = ball(i).pos + (Levels.get("velocity") * frame >> 16);
					if (pos < 0 || pos >= LevelController.pathCells.length || LevelController.pathCells[pos].selected) continue;
					Point p = LevelController.pathCells[pos];
					if (Math.abs(p.posX - x) > limit || Math.abs(p.posY - y) > limit) continue;
					int d = Point.distance(new Point(x, y), p);
					if (d < limit) {
						best = i;
						limit = d;
					}
				}
				if (best > 0) return best;
			}
		}
		return -1;
	}
}
