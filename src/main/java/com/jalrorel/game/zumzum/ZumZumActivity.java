package com.jalrorel.game.zumzum;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: hands its lifecycle to AppCtrl, which creates ZZZ and sets MidletView as content.
 */
public class ZumZumActivity extends Activity {
	private AppCtrl appCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appCtrl = new AppCtrl(this);
		appCtrl.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		appCtrl.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appCtrl.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		appCtrl.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		appCtrl.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appCtrl.onDestroy();
	}
}
