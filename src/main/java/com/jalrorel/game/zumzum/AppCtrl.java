package com.jalrorel.game.zumzum;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

/**
 * MIDlet-like application launcher/controller.
 *
 * Creates the main MIDlet class by name and forwards the Activity lifecycle to it.
 */
public class AppCtrl {

	public static Activity context; // Android Activity
	public static MidletBase midlet; // MIDlet Application

	public AppCtrl(Activity context) {
		if (context == null) {
			throw new RuntimeException("activity == null, sex impossible 8-(");
		}
		AppCtrl.context = context;
		midlet = null;
	}

	/**
	 *
	 * Do GC and sleep briefly.
	 */
	public static final void gc() {
		System.gc();
		try {
			Thread.sleep(50);
		} catch (Exception ignored) {}
	}

	/**
	 *
	 * Returns true if the game runs on an ODROID device.
	 */
	public static final boolean isODROID(){
		try {
			return (Build.MODEL.toLowerCase().contains("odroid") || Build.PRODUCT.toLowerCase().contains("odroid"));
		} catch (Exception ignored) {}
		return false;
	}

	@Override
	public boolean equals(Object object) {
		// Before onCreate has set midlet, or when it could not, this is plain identity.
		if (midlet == null) {
			return super.equals(object);
		}
		return midlet.equals(object);
	}

	public void onCreate() {
		if (midlet == null) {
			// instantiate the main MIDlet class from this package by name
			try {
				String pkg = AppCtrl.class.getPackage().getName();

				final String className = pkg + ".ZZZ";
				Log.i("STARTER_CLS", "Starting " + className + "...");

				// If the class is missing or is not a MidletBase, the catch returns before
				// setupWindow and midlet stays null, so every later lifecycle call here does
				// nothing.
				midlet = (MidletBase) Class.forName(className).newInstance();

				if (midlet == null) {
					throw new Exception("midlet is null");
				}
			} catch (Exception e) {
				Log.e("STARTER_CLS", "main MIDlet is not found!");
				e.printStackTrace();
				return;
			}
		}
		midlet.setupWindow();
	}

	public void onDestroy() {

		if (midlet != null) {
			MidletBase.exitApp();
		}
	}

	public void onPause() {
		if (midlet != null) {
			midlet.onPause();
		}
	}

	public void onResume() {
		if (midlet != null) {
			midlet.onResume();
		}
	}

	public void onStart() {
		if (midlet != null) {
			midlet.onStart();
		}
	}

	public void onStop() {
	}
}
