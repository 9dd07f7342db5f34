/*
 * Android View that passes drawing, key, touch, size and orientation-sensor events on to the
 * static midlet, which must be assigned before any event arrives because every handler
 * dereferences it. Each onDraw makes sure a static back buffer of canvasWidth × canvasHeight
 * exists, creating it on the first frame and rebuilding it after onSizeChanged reports a new size,
 * then points graphics at the screen canvas and lets the midlet draw there. Key codes are
 * translated into MIDP-style game and soft-key codes, and touch moves are thinned before they are
 * passed on.
 */
package com.jalrorel.game.zumzum;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class MidletView extends View implements SensorListener {

	/**
	 * A single object reused every frame; only its canvas field is re-pointed at the Canvas passed
	 * to onDraw.
	 */
	public GameGraphics graphics;
	public static Context appContext = null;
	public static GameImage backBuffer = null;
	/**
	 * Record the size the back buffer was built with; -1 until the first draw, so a mismatch with
	 * canvasWidth and canvasHeight triggers a rebuild.
	 */
	public static int backBufferW = -1;
	public static int backBufferH = -1;
	public static GameGraphics backBufferGraphics = null;
	public static MidletBase midlet;
	/**
	 * Defaults until onSizeChanged stores the real view size.
	 */
	public static int canvasWidth = 320;
	public static int canvasHeight = 480;
	/**
	 * The -100 pair means no touch is in progress; ACTION_DOWN sets a real origin and ACTION_UP
	 * restores the pair.
	 */
	private int lastX = -100;
	private int lastY = -100;
	private int touchX;
	private int touchY;

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
		// Synchronizing on the view hands sensor values to the midlet one callback at a time.
		synchronized (this) {
			midlet.onSensorChanged(sensor, values);
		}
	}

	public MidletView(Context context) {
		super(context);
		setFocusable(true);
		// Focus is needed for the view to receive the key events handled below.
		setFocusableInTouchMode(true);
		graphics = new GameGraphics();
		// Static, so each newly built view replaces the context seen by every other user of this
		// field.
		appContext = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (backBuffer == null) {
			backBuffer = GameImage.create(canvasWidth, canvasHeight);
			backBufferW = canvasWidth;
			backBufferH = canvasHeight;
			backBufferGraphics = backBuffer.getGraphics();
			graphics.canvas = canvas;
			midlet.onDraw(graphics);
		} else {
			// The buffer is rebuilt only when the stored size differs from the current one;
			// otherwise the existing buffer is kept.
			if ((backBufferW != canvasWidth) || (backBufferH != canvasHeight)) {
				// The old reference is dropped before the new allocation so the previous buffer
				// can be collected.
				backBuffer = null;
				backBuffer = GameImage.create(canvasWidth, canvasHeight);
				backBufferW = canvasWidth;
				backBufferH = canvasHeight;
				backBufferGraphics = backBuffer.getGraphics();
				graphics.canvas = canvas;
				midlet.onDraw(graphics);
			} else {
				graphics.canvas = canvas;
				midlet.onDraw(graphics);
			}
		}
	}

	// Android key codes are mapped to MIDP game actions (1 up, 6 down, 2 left, 5 right, 8 fire) and soft key codes
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal;

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			midlet.keyPressed(8);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			midlet.keyPressed(1);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			midlet.keyPressed(6);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			midlet.keyPressed(2);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			midlet.keyPressed(5);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
			// The soft keys and digit keys 1 and 0 map to the same two codes, Q/A/O/P repeat the
			// four directions, and Back and Menu get codes of their own.
			midlet.keyPressed(1048560);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
			midlet.keyPressed(1048561);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_1) {
			midlet.keyPressed(1048560);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_0) {
			midlet.keyPressed(1048561);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_Q) {
			midlet.keyPressed(1);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_A) {
			midlet.keyPressed(6);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_O) {
			midlet.keyPressed(2);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_P) {
			midlet.keyPressed(5);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
			midlet.keyPressed(8);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			midlet.keyPressed(1048570);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			midlet.keyPressed(1048571);
			retVal = true;
		} else {
			// Unmapped keys go to the framework, and its result is returned so they are still
			// handled as usual.
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retVal;

		// Uses exactly the same mapping as onKeyDown, so every press code sent to the midlet has a
		// matching release code.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			midlet.keyReleased(8);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			midlet.keyReleased(1);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			midlet.keyReleased(6);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			midlet.keyReleased(2);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			midlet.keyReleased(5);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
			midlet.keyReleased(1048560);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
			midlet.keyReleased(1048561);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_1) {
			midlet.keyReleased(1048560);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_0) {
			midlet.keyReleased(1048561);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_Q) {
			midlet.keyReleased(1);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_A) {
			midlet.keyReleased(6);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_O) {
			midlet.keyReleased(2);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_P) {
			midlet.keyReleased(5);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
			midlet.keyReleased(8);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			midlet.keyReleased(1048570);
			retVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			midlet.keyReleased(1048571);
			retVal = true;
		} else {
			retVal = super.onKeyUp(keyCode, event);
		}

		return retVal;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {

		// Trackball events are not sent to the midlet.
		return super.onTrackballEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		canvasWidth = w;
		canvasHeight = h;
		// canvasWidth and canvasHeight are set first, so the next onDraw rebuilds the back buffer.
		// The new size is then passed through midlet.sizeChanged(w, h), which ZZZ routes to
		// engine.resize.
		midlet.sizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;
		// getAction returns the full action value, so secondary-pointer actions and CANCEL match
		// no case and the method returns false for them.
		switch (event.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				midlet.pointerPressed(touchX, touchY);
				// The last reported position is the origin for the move threshold below.
				lastX = touchX;
				lastY = touchY;
				retVal = true;
				break;

			case MotionEvent.ACTION_MOVE:
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				// ignore moves of up to 3 pixels
				if ((Math.abs(touchX - lastX) > 3) || (Math.abs(touchY - lastY) > 3)) {
					// With a last x of 100, a move to 103 is dropped and a move to 104 is sent and
					// becomes the new origin, so slow drags arrive in steps.
					midlet.pointerDragged(touchX, touchY);
					lastX = touchX;
					lastY = touchY;
				}
				retVal = true;
				break;
			case (MotionEvent.ACTION_UP):
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				midlet.pointerReleased(touchX, touchY);
				lastX = -100;
				lastY = -100;
				retVal = true;
				break;
		}
		return retVal;
	}
}
