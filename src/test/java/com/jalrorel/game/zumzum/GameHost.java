package com.jalrorel.game.zumzum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The host's part under Robolectric: a device with an accelerometer and sound, the activity's
 * lifecycle, a main looper kept running, the window drawn whenever it was invalidated, and the
 * user's taps, drags, keys and tilts. Play and the tests drive the game through it.
 */
class GameHost {
	final ActivityController<ZumZumActivity> controller;
	final View view;
	final ShadowSensorManager sensors;
	final SensorManager sensorManager;
	/** Every URL that the game asked the system to open. */
	final List<String> urls = new ArrayList<>();
	private long clock = System.currentTimeMillis();
	/** Frames drawn so far: the game thread waits for each one, so each is one finished game frame. */
	private int frames;
	/** The window's pixels, drawn whenever it was invalidated. */
	private Canvas screen;

	GameHost() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(sensorManager);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		controller = Robolectric.buildActivity(ZumZumActivity.class).setup();
		view = controller.get().getWindow().getDecorView();
	}

	/** Runs the main looper for ms of real time, drawing the window whenever it was invalidated. */
	void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			if (view.isDirty()) {
				if (screen == null || screen.getWidth() != view.getWidth() || screen.getHeight() != view.getHeight()) {
					screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
				}
				view.draw(screen);
				frames++;
			}
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				urls.add("" + intent.getData());
				System.out.println("open url " + intent.getData());
			}
			// A real pause: SystemClock.sleep would move the device's clock on by 5 ms each turn without
			// waiting, so its time (and the sounds' playback) would run ahead of the game's.
			LockSupport.parkNanos(5_000_000);
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until the condition holds; false if it did not within the time. */
	boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			pump(20);
		}
		return true;
	}

	/**
	 * Pumps until GameMain shows the screen state and three more game frames have ended (a screen
	 * is built in its first frame, which may be slow), then lets it settle; fails the test if the
	 * state never comes.
	 */
	void await(int state) {
		if (!until(() -> GameMain.initialized && GameMain.state == state, 10000)) {
			throw new AssertionError("state " + GameMain.state + " instead of " + state);
		}
		int from = frames;
		until(() -> frames >= from + 3, 10000);
		pump(300);
	}

	/** From the first start: English, sound on, up to the main menu. */
	void toMainMenu() {
		await(26);
		key("ENTER");
		await(17);
		key("SOFT_RIGHT");
		await(4);
	}

	/** Moves the list's cursor to the item and chooses it. */
	void choose(MenuController list, int id) {
		int row = 0;
		while (list.itemIds[row] != id) row++;
		for (int i = 0; i < 10 && list.cursor != row; i++) key(list.cursor < row ? "DPAD_DOWN" : "DPAD_UP");
		key("ENTER");
	}

	/** From the main menu: New game, the mode (0 Quest, 1 Survival), Easy, the control help if it shows, the map; until the chain runs and the gun holds its first ball. */
	void newGame(int mode) {
		choose(GameMain.mainMenu, 0);
		await(16);
		choose(GameMain.modeMenu, mode);
		await(5);
		choose(GameMain.difficultyMenu, 0);
		until(() -> GameMain.state != 5, 5000);
		if (GameMain.state == 34) await(34);
		while (GameMain.state == 34) key("SOFT_RIGHT");
		if (mode == 0) {
			until(() -> LevelController.gameState == 4, 10000);
			await(6);
			key("ENTER");
		}
		until(() -> LevelController.gameState == 2 && Levels.get("state") == 0, 10000);
	}

	/** Runs the change while the game thread waits for its next frame to be drawn, so that it sees the change whole. */
	void between(Runnable change) {
		long end = System.currentTimeMillis() + 2000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (!view.isDirty() && System.currentTimeMillis() < end);
		change.run();
		pump(0);
	}

	/** Touches and releases; the touch is held as a key is (see hold). */
	void tap(int x, int y) {
		hold(() -> touch(MotionEvent.ACTION_DOWN, x, y), () -> touch(MotionEvent.ACTION_UP, x, y));
	}

	/** Touches, moves in ten steps and releases; the drag's end is held as a key is (see hold). */
	void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i < 10; i++) {
			pump(30);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		pump(30);
		hold(() -> touch(MotionEvent.ACTION_MOVE, x2, y2), () -> touch(MotionEvent.ACTION_UP, x2, y2));
	}

	/** Presses and releases a key by its KeyEvent name without KEYCODE_, e.g. DPAD_UP or BACK (see hold). */
	void key(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		hold(() -> controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)),
				() -> controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
	}

	/**
	 * A press that is held until the game has run a frame with it (two frames drawn), so two presses
	 * in a row never reach the game in one frame, however slow the frames are. It goes down while
	 * the game waits for a frame to be drawn, so the game's next update sees it, not the end of the
	 * current one (which may clear it: Chain clears key 5, the pad's FIRE, at the end of each update).
	 */
	private void hold(Runnable press, Runnable release) {
		between(press);
		frames(2);
		release.run();
		frames(1);
	}

	/** Pumps at least 100 ms and until n more frames are drawn (2 s at most). */
	private void frames(int n) {
		int from = frames;
		pump(100);
		until(() -> frames >= from + n, 2000);
	}

	void tilt(float x, float y, float z) {
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION}) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(type))
					.setValues(new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		}
		pump(100);
	}

	void pause() {
		controller.pause().stop();
		pump(100);
	}

	void resume() {
		controller.start().resume();
		pump(100);
	}

	/**
	 * Turns the device between portrait and landscape: the display changes size and the activity is
	 * told, while the game waits for its frame (the new size re-lays out the menus on this thread).
	 */
	void turn() {
		boolean land = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		between(() -> {
			RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
			controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		});
		pump(100);
	}

	/** The window as it is drawn now. */
	Bitmap frame() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	void shot(File png) throws IOException {
		pump(0);
		try (FileOutputStream stream = new FileOutputStream(png)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	private void touch(int action, int x, int y) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
		controller.get().dispatchTouchEvent(event);
		event.recycle();
	}
}
