/*
 * Draws onto whatever Android Canvas is stored in the public canvas field, using MIDP-style anchor
 * bits (1 horizontal center, 8 right, 2 vertical center, 32 bottom, 16 and 64 for text). The
 * canvas must be set before any draw or clip call; MidletView sets it just before each onDraw. The
 * Paint and Matrix are static, so color, text size and alignment set through one instance carry
 * over to every other instance and to later calls.
 */
package com.jalrorel.game.zumzum;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Advanced graphics class, mimics <code>javax.microedition.lcdui.Graphics</code> and allows setting output context.
 */
public final class GameGraphics {

	/**
	 * Shared by every instance; the color set by setColor and the alignment set by drawString stay
	 * in effect until changed again.
	 */
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected static Matrix matrix = new Matrix();
	public Canvas canvas;
	private RectF clipRectF = new RectF();

	public static void setColor(int rgb) {
		// Alpha is forced to 0xFF, so callers pass plain 0xRRGGBB and any alpha bits they supply
		// are overwritten; 0x00FF00 becomes opaque green.
		paint.setColor(0xFF000000 | rgb);
	}

	// transform codes as in MIDP Sprite: 2 mirror, 5 rot90, 3 rot180, 6 rot270, 7/1/4 mirrored rotations
	private static void applyTransform(Matrix matrix, int transform) {
		// Reset is required because the one static matrix is reused by every drawRegion call; code
		// 0 or any unlisted code leaves it as identity.
		matrix.reset();
		if (transform != 0) {
			if (transform == 7 || transform == 4 || transform == 1 || transform == 2) {
				// The flip is pre-applied, so mirrored codes flip horizontally first and then
				// rotate; code 7 flips, then turns 90 degrees.
				matrix.preScale(-1.0f, 1.0f);
			}

			if (transform == 5 || transform == 7) {
				// Rotation is about the origin, so the mapped region can land at negative
				// coordinates; drawRegion moves it back afterwards.
				matrix.postRotate(90.0f);
			} else if (transform == 3 || transform == 1) {
				matrix.postRotate(180.0f);
			} else if (transform == 6 || transform == 4) {
				matrix.postRotate(270.0f);
			}
		}
	}

	private static int getFontSize() {
		// The float text size is truncated, so 15.7 gives 15.
		return (int) paint.getTextSize();
	}

	public final int getClipTop() {
		return this.canvas.getClipBounds().top;
	}

	public final void setClip(int x, int y, int width, int height) {
		// REPLACE discards the current clip entirely, unlike intersectClip, which can only shrink
		// it.
		this.canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	public final void drawImage(GameImage image, int x, int y, int anchor) {
		if (image == null) {
			System.out.println("drawImage(null," + x + "," + y + "," + anchor + ") called...");
		} else {
			int anchorX = x;
			int anchorY = y;
			// The bits are tested independently, so 1 and 8 together subtract both half and full
			// width. With width 40, x 100 and anchor 1, the image's left edge is 80.
			if ((anchor & 1) == 1) {
				anchorX = x - (image.getWidth() >> 1);
			}
			if ((anchor & 8) == 8) {
				anchorX -= image.getWidth();
			}
			if ((anchor & 2) == 2) {
				anchorY = y - (image.getHeight() >> 1);
			}
			if ((anchor & 32) == 32) {
				anchorY -= image.getHeight();
			}
			image.draw(this.canvas, anchorX, anchorY);
		}
	}

	public final void drawRegion(GameImage src, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor)
			throws IllegalArgumentException, NullPointerException {
		int trueX = x_dst;
		int trueY = y_dst;
		if (src == null) {
			throw new NullPointerException("src is null");
		}
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}
		// Here center takes priority over right and bottom through else-if, and the anchor uses
		// the untransformed width and height. With width 20, x_dst 50 and anchor 8, trueX is 30.
		if ((anchor & 1) == 1) {
			trueX = x_dst - (width >> 1);
		} else if ((anchor & 8) == 8) {
			trueX = x_dst - width;
		}
		if ((anchor & 2) == 2) {
			trueY = y_dst - (height >> 1);
		} else if ((anchor & 32) == 32) {
			trueY = y_dst - height;
		}
		applyTransform(matrix, transform);
		// The source rectangle is mapped through the transform to find its bounds after mirroring
		// or rotation. A 180 degree turn maps (10,0,30,20) to (-30,-20,-10,0), so the translation
		// adds trueX+30 and trueY+20, putting the region's top-left at (trueX, trueY).
		this.clipRectF.set(x_src, y_src, x_src + width, y_src + height);
		matrix.mapRect(this.clipRectF);
		matrix.postTranslate(trueX - this.clipRectF.left, trueY - this.clipRectF.top);
		this.canvas.save(Canvas.CLIP_SAVE_FLAG);
		// The temporary clip uses the mapped width and height, which a 90 or 270 degree turn
		// swaps, so only the chosen region of the bitmap shows; restore then removes it.
		this.canvas.clipRect(trueX, trueY, trueX + this.clipRectF.width(), trueY + this.clipRectF.height(), Region.Op.INTERSECT);
		this.canvas.drawBitmap(src.bitmap, matrix, paint);
		this.canvas.restore();
	}

	public final void drawString(String s, int x, int y, int anchor) {
		Paint.Align align = Paint.Align.LEFT;
		int newY = y;
		if ((anchor & 1) == 1) {
			align = Paint.Align.CENTER;
		}
		// Checked after bit 1, so RIGHT wins if both bits are set.
		if ((anchor & 8) == 8) {
			align = Paint.Align.RIGHT;
		}
		// Without bits 16, 64 or 32, y is the text baseline. Bit 16 (top) makes y the top of a
		// line one text size high, whose descent ends at its bottom. Bit 64 raises the baseline
		// by half the text size and bit 32 by a full size. For example, size 16 with bit 64
		// draws 8 px above y.
		if ((anchor & 16) == 16) {
			newY = y + (int) (getFontSize() - paint.descent());
		}
		if ((anchor & 64) == 64) {
			newY = y - (getFontSize() >> 1);
		}
		if ((anchor & 32) == 32) {
			newY -= getFontSize();
		}

		paint.setTextAlign(align);
		this.canvas.drawText(s, x, newY, paint);
	}

	public final int getClipHeight() {
		return this.canvas.getClipBounds().height();
	}

	public final void intersectClip(int x, int y, int width, int height) {
		int clippedHeight = 0;
		// Negative sizes are clamped to zero, which leaves an empty clip rather than an inverted
		// one.
		if (width < 0) {
			width = 0;
		}
		if (height >= 0) {
			clippedHeight = height;
		}
		this.canvas.clipRect(x, y, x + width, y + clippedHeight, Region.Op.INTERSECT);
	}

	public final int getClipLeft() {
		return this.canvas.getClipBounds().left;
	}

	public final void fillRect(int x, int y, int width, int height) {
		// The fill uses a temporary clip plus drawColor with the paint color; save and restore
		// leave the caller's clip as it was.
		this.canvas.save();
		this.canvas.clipRect((float) x, (float) y, (float) (x + width), (float) (y + height));
		this.canvas.drawColor(paint.getColor());
		this.canvas.restore();
	}

	public final int getClipWidth() {
		return this.canvas.getClipBounds().width();
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		this.canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public final void drawRect(int x, int y, int width, int height) {
		// Corners lie at x and x+width, so the outline covers both end columns and both end rows.
		this.canvas.drawLine(x, y, x + width, y, paint);
		this.canvas.drawLine(x, y, x, y + height, paint);
		this.canvas.drawLine(x, y + height, x + width, y + height, paint);
		this.canvas.drawLine(x + width, y, x + width, y + height, paint);
	}
}
