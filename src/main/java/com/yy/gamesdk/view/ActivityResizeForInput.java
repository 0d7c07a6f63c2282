package com.yy.gamesdk.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

/**
 * Keeps an activity's content above the soft keyboard: whenever the visible area changes, the
 * content view's child is given the visible height.
 */
public class ActivityResizeForInput {

	private final View mChild;
	private int mVisibleHeight;

	public static void assistActivity(Activity activity) {
		new ActivityResizeForInput(activity);
	}

	private ActivityResizeForInput(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		mChild = content.getChildAt(0);
		mChild.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resize();
			}
		});
	}

	private void resize() {
		Rect visible = new Rect();
		mChild.getWindowVisibleDisplayFrame(visible);
		int height = visible.height();
		if (height != mVisibleHeight) {
			mVisibleHeight = height;
			mChild.getLayoutParams().height = height;
			mChild.requestLayout();
		}
	}
}
