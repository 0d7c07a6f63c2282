/*
 * Gives the SDK's screens their shared behaviour. On create it makes an orientation controller,
 * which runs only between onResume and onPause. Each resume and pause is also reported to Report.
 * The ID helpers look up layouts, views and strings by name in the host app's package.
 */
package com.yy.gamesdk.act;

import android.app.Activity;
import android.os.Bundle;

import com.yy.gamesdk.logic.Report;
import com.yy.gamesdk.logic.ScreenOrientationController;
import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.util;

/**
 * Base of the SDK's screens: finds resources by name, follows the game's screen orientation and
 * reports the screen's visits.
 */
public class ResActivity extends Activity {

	private ScreenOrientationController mOrientationController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is made here because onResume and onPause always follow onCreate, so the controller
		// is never null when they use it.
		mOrientationController = new ScreenOrientationController(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mOrientationController.enable();
		// LoginTest expects this visit to appear in the YYAnalyse log as "onResume: " followed by
		// the screen's class name.
		Report.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mOrientationController.disable();
		Report.onPause(this);
	}

	public int getLayoutID(String name) {
		// This returns 0 when the app has no resource with that name. Callers must not pass 0 on
		// to setContentView or findViewById.
		return util.getResourceIdByName(InternalConstans.LAYOUT, name);
	}

	public int getViewID(String name) {
		return util.getResourceIdByName(InternalConstans.ID, name);
	}

	public int getStringID(String name) {
		return util.getResourceIdByName(InternalConstans.STRING, name);
	}
}
