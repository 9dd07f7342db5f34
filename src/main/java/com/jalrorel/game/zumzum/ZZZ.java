/*
 * Main MIDlet class: it passes input, size, sensor and draw callbacks to a static TouchControls
 * engine and swallows any exception each one throws. startApp creates the engine and starts the
 * game thread once; run waits for the running flag, loads configuration, then loops update, redraw
 * and sleep at a fixed tick until running is cleared, and finally releases the game and finishes
 * the activity. The static fields are shared between UI-thread callbacks and the game thread; only
 * running is volatile.
 */
package com.jalrorel.game.zumzum;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ZZZ extends MidletBase implements Runnable {
	static Thread thread;
	/**
	 * Times in milliseconds; loadConfig replaces these defaults with the TICK, DEFSLP, LIMIT and
	 * SPLASH settings when present.
	 */
	static long tickMs;
	static long defaultSleepMs;
	static long limitMs;
	static long splashMs;
	static ZZZ instance;
	static long frameStartTime;
	static long lastTickTime;
	static String version = "1.0";
	/**
	 * 0 resets key states on the next frame and then becomes -1, which disables it; a positive
	 * value counts down one per frame first, so 3 resets on the fourth frame.
	 */
	static int countdown;
	/**
	 * Volatile so the game thread sees changes made on other threads by startApp and stopGame.
	 */
	static volatile boolean running;
	/**
	 * Makes stopGame run its body at most once.
	 */
	private static boolean stopped;
	static TouchControls engine;


	static {
		stopped = false;
		tickMs = 60;
		defaultSleepMs = 5;
		limitMs = 5000;
		splashMs = 2000;
		frameStartTime = 0;
		lastTickTime = 0;
		countdown = 0;
	}

	public ZZZ() {
		instance = this;
	}

	public static void loadConfig() {


		// Settings must be loaded before the getters read them. engine must already exist, which
		// holds because startApp creates it before starting the thread that calls this method.
		SettingsLoader.loadSettings();
		tickMs = SettingsLoader.getInt("TICK", (int) tickMs);
		defaultSleepMs = SettingsLoader.getInt("DEFSLP", (int) defaultSleepMs);
		limitMs = SettingsLoader.getInt("LIMIT", (int) limitMs);
		splashMs = SettingsLoader.getInt("SPLASH", (int) splashMs);
		SettingsLoader.getBoolean("DISPLAY_NULL", true);

		engine.layoutControls();
		// Computed after layoutControls, so it uses the laid-out screen width; for 480 it gives
		// 160.
		SettingsLoader.widthKey = TouchControls.screenWidth / 3;


		try {
			// Errors from initGame are only logged, so the version lookup still runs.
			GameMain.initGame();
		} catch (Exception e) {
			e.printStackTrace();
		}

		version = getProperty("MIDlet-Version");
		if (version == null) {
			version = "1.0";
		}
	}


	static void gcAndSleep(long ms) {
		System.gc();
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	protected static void stopGame(boolean prepausePhase) {
		if (!stopped) {

			running = false;
			stopped = true;
			GameMain.releaseGame();
			// Waits 5 ms in the pre-pause phase and 10 ms otherwise.
			sleep((prepausePhase ? 5 : 10));
		}

	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	public static final String getOperator()
			throws Throwable {

		TelephonyManager mngr = (TelephonyManager) AppCtrl.context.getSystemService(Context.TELEPHONY_SERVICE);

		return mngr.getNetworkOperator();
	}

	@Override
	final protected void keyPressed(int keyCode) {
		try {
			engine.keyPressed(keyCode);
		} catch (Exception ignored) {
		}
	}

	@Override
	final protected void sizeChanged(int width, int height) {
		try {
			engine.resize(width, height);
		} catch (Exception ignored) {
		}

	}


	@Override
	final protected void onSensorChanged(int sensor, float[] values) {
		try {
			engine.updateTilt(sensor, values);
		} catch (Exception ignored) {
		}
	}

	@Override
	protected final void onDraw(GameGraphics graphics) {
		try {
			engine.paint(graphics);
		} catch (Exception ignored) {
		}

	}

	@Override
	final protected void startApp() {
		// The null check makes setup and thread start happen on the first startApp only; later
		// calls just resume. Touch input is on unless the device is an ODROID, and the listener
		// registration result records whether tilt input is available.
		if (engine == null) {
			GameMain.usesTouch = !AppCtrl.isODROID();
			GameMain.isAccelEnabled = sensorManager.registerListener(activeView, 1);
			engine = new TouchControls();
			thread = new Thread(this);
			thread.start();
		}
		TouchControls.graphics = null;
		running = true;
		GameMain.resumeGame();
	}

	@Override
	final protected void keyReleased(int keyCode) {
		try {
			engine.keyReleased(keyCode);
		} catch (Exception ignored) {
		}
	}

	@Override
	final protected void pointerPressed(int x, int y) {
		try {
			engine.pointerPressed(x, y);
		} catch (Exception ignored) {
		}

	}


	@Override
	final protected void pauseApp() {
		GameMain.pauseGame();
	}


	@Override
	final protected void pointerReleased(int x, int y) {
		try {
			engine.pointerReleased(x, y);
		} catch (Exception ignored) {
		}
	}

	@Override
	final protected void pointerDragged(int x, int y) {
		try {
			engine.pointerDragged(x, y);
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean equals(Object object) {
		boolean retVal;
		try {
			// Non-null objects are compared through MenuController.storeSession, with null giving
			// false and plain identity used if that call throws.
			retVal = ((object == null) ? false : MenuController.storeSession(object));
		} catch (Exception ex) {
			retVal = super.equals(object);
		}
		return retVal;
	}

	@Override
	public void run() {
		// Polls every 10 ms until startApp sets running.
		while (!running) {
			sleep(10);
		}
		loadConfig();
		Level.slots[1] = Level.slots[0] = null;
		lastTickTime = System.currentTimeMillis();
		Level.slots[(Level.slots.length - 1)] = GameMain.savedObjects[0];
		// main loop: update, draw, then sleep for the rest of the tick
		while (running) {

			frameStartTime = System.currentTimeMillis();
			GameMain.update();

			if (countdown == 0) {
				SettingsLoader.resetKeyStates();
				countdown = -1;
			} else if (countdown > 0) {
				--countdown;
			}
			// Checked again after update, so a stop requested during update skips the redraw.
			if (!running) {
				break;
			}
			// frameStartTime now holds how long the update took.
			frameStartTime = System.currentTimeMillis() - frameStartTime;
			engine.redraw();

			System.currentTimeMillis();
			// Measured from the end of the previous sleep, so update and redraw time count toward
			// the tick. With tick 60 and 45 ms of work the thread sleeps 15 ms; with 70 ms of work
			// it sleeps defaultSleepMs.
			final long pauseMs = tickMs - (System.currentTimeMillis() - lastTickTime);
			if (pauseMs > 0) {
				sleep(pauseMs);
			} else {
				sleep((defaultSleepMs));
			}
			lastTickTime = System.currentTimeMillis();
		}
		// stopGame afterwards calls releaseGame again only if stopped is not already set.
		GameMain.releaseGame();
		thread = null;
		stopGame(false);
		finishActivity();
	}
}
