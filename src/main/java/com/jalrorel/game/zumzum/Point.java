/*
 * Integer point with a selection flag; copy, divide and plus return new points that keep the flag,
 * while addInPlace changes this point and returns it.
 */
package com.jalrorel.game.zumzum;

final class Point {
	int posX = 0;
	int posY = 0;
	boolean selected = false;

	Point(int x, int y) {
		posX = x;
		posY = y;
	}

	Point(int x, int y, boolean selected) {
		posX = x;
		posY = y;
		this.selected = selected;
	}

	final Point copy() {
		return new Point(posX, posY, selected);
	}

	final Point divide(int num) {
		return new Point(posX / num, posY / num, selected);
	}

	final Point plus(Point o) {
		return new Point(posX + o.posX, posY + o.posY, selected);
	}

	/**
	 * Uses SettingsLoader's fixed-point multiply and square root, so the coordinates are treated
	 * as fixed-point values.
	 */
	static int distance(Point a, Point b) {
		final int dx = a.posX - b.posX;
		final int dy = a.posY - b.posY;
		return SettingsLoader.fixedSqrt(SettingsLoader.fixedMultiply(dx, dx)
				+ SettingsLoader.fixedMultiply(dy, dy));
	}

	final Point addInPlace(Point o) {
		posX += o.posX;
		posY += o.posY;
		return this;
	}
}
