/*
 * Wraps an Android Bitmap that is either blank, decoded from an asset or decoded from bytes, and
 * draws it onto a Canvas. create and decode return null when no bitmap results, while load throws
 * IOException instead. getGraphics builds one GameGraphics on first use, with a canvas that paints
 * into this same bitmap, and returns that object on every later call.
 */
package com.jalrorel.game.zumzum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public final class GameImage {
	protected Bitmap bitmap = null;
	protected Paint paint = new Paint();
	protected GameGraphics graphics;

	protected GameImage() {
		bitmap = null;
	}

	private GameImage(int w, int h) {
		// RGB_565 has no alpha channel, so blank images are opaque.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	}

	private GameImage(String imgPath) throws IOException {
		// The asset stream is closed even if decoding throws.
		try (InputStream in = MidletBase.openAsset(imgPath)) {
			bitmap = BitmapFactory.decodeStream(in);
		}
	}

	private GameImage(byte[] image, int pos, int byteCount) {
		bitmap = BitmapFactory.decodeByteArray(image, pos, byteCount);
	}

	public static GameImage create(int width, int height) {
		GameImage i = new GameImage(width, height);

		if (i.bitmap == null) {
			new IOException();
			i = null;
		}
		return i;
	}

	public static GameImage load(String filename) throws IOException {
		GameImage i = new GameImage(filename);
		if (i.bitmap == null)
			throw new IOException();
		return i;
	}

	public static GameImage decode(byte[] raw, int offset, int length) {
		GameImage i = new GameImage(raw, offset, length);

		if (i.bitmap == null) {
			new IOException();
			i = null;
		}
		return i;
	}

	public final int getWidth() {
		return bitmap.getWidth();
	}

	public final void draw(Canvas g, int px, int py) {
		g.drawBitmap(bitmap, px, py, paint);
	}

	public final int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Canvas.setBitmap accepts only mutable bitmaps, such as those made by create.
	 */
	public final GameGraphics getGraphics() {
		if (graphics == null) {
			graphics = new GameGraphics();
			graphics.canvas = new Canvas();
			graphics.canvas.setBitmap(bitmap);

		}
		return graphics;
	}
}
