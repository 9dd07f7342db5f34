/*
 * Base for the game's logic, tied to the Android activity held in AppCtrl.context. setupWindow
 * builds the MidletView, registers this object as its midlet and fetches the sensor service, and
 * the lifecycle hooks forward to the abstract startApp and pauseApp. Subclasses supply the input,
 * drawing and sensor callbacks. Static helpers read assets, look up properties, open links in a
 * browser and end the app, and several of them use MidletView.appContext, so that context must be
 * set before they run.
 */
package com.jalrorel.game.zumzum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.Window;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public abstract class MidletBase {
	public static MidletView activeView;

	public static SensorManager sensorManager;

	public final void setupWindow() {
		// Window features must be requested before setContentView, so this order is required.
		AppCtrl.context.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppCtrl.context.requestWindowFeature(Window.FEATURE_PROGRESS);
		// activeView is also the sensor listener that exitApp unregisters.
		activeView = new MidletView(AppCtrl.context);
		AppCtrl.context.setContentView(activeView);
		MidletView.midlet = this;
		sensorManager = (SensorManager) AppCtrl.context.getSystemService(Context.SENSOR_SERVICE);
	}

	protected final void onResume() {
		startApp();
	}

	protected final void onStart() {
		startApp();
	}

	private static final byte[] configPathBytes = { 47, 114, 115, 117 };
	/**
	 * Parsed on the first call only; a failed read leaves the table empty and it is not read
	 * again.
	 */
	private static Hashtable properties = null;

	// Version keys come from the package info, everything else from the "key: value" asset file.
	public static String getProperty(String id) {
		String determined = null;

		if (properties == null) {
			properties = new Hashtable();
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(openAsset(new String(configPathBytes))), 8192);
				String line;
				while ((line = reader.readLine()) != null) {
					int colonIndex = line.indexOf(':');
					// A key needs at least one character, and the single character after the colon
					// is skipped as a separator. Example: "Name: Zum" stores Name as Zum, while
					// "a:b" is too short and is dropped.
					if (colonIndex > 0 && line.length() > colonIndex + 2) {
						properties.put(line.substring(0, colonIndex),
								line.substring(colonIndex + 2, line.length()));
					}
				}
				reader.close();
			} catch (Exception e) {

			}
		}
		try {
			PackageInfo pInfo = MidletView.appContext.getPackageManager()
					.getPackageInfo(MidletView.appContext.getPackageName(), 0);
			// Version keys take precedence over the file, and the file is still consulted when the
			// package lookup fails.
			if (id.equals("MIDlet-Version") || id.equals("versionName")) {
				determined = pInfo.versionName;
			} else if (id.equals("versionCode")){
				determined = pInfo.versionCode + "";
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (determined == null && id != null) {
			determined = (String) properties.get(id);
		}
		return determined;

	}

	/**
	 * A leading slash is stripped because asset paths are relative, and any failure returns null.
	 */
	public static InputStream openAsset(String name) {
		InputStream is = null;
		try {
			is = MidletView.appContext.getAssets().open(
					name.charAt(0) == '/' ? name.substring(1) : name);
		} catch (Exception ex) {
		}
		return is;
	}

	protected final void onPause() {
		pauseApp();
	}

	public static boolean openUrl(String url) {
		boolean result = false;

		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(url));
			MidletView.appContext.startActivity(intent);
			Thread.yield();
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	protected abstract void keyPressed(int keyCode);

	protected abstract void sizeChanged(int width, int height);

	protected abstract void pointerDragged(int x, int y);

	protected abstract void pointerReleased(int x, int y);

	protected abstract void startApp();

	protected abstract void keyReleased(int keyCode);

	protected abstract void onSensorChanged(int eventType, float[] values);

	protected abstract void pauseApp();

	protected abstract void pointerPressed(int x, int y);

	protected abstract void onDraw(GameGraphics g);

	protected static void exitApp() {
		sensorManager.unregisterListener(activeView);
		Thread.yield();
		System.exit(0);
	}

	public static void finishActivity() {
		AppCtrl.context.setResult(Activity.RESULT_OK);
		AppCtrl.context.finish();
	}
}
