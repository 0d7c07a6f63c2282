package com.yy.gamesdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.yy.gamesdk.utils.InternalConstans;
import com.yy.gamesdk.utils.util;

/**
 * A text field that shows a delete mark at its end while it holds text; a tap on the mark clears it.
 */
public class EditTextDel extends EditText {

	private Drawable mDelMark;

	public EditTextDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDelMark = context.getResources().getDrawable(
				util.getResourceIdByName(InternalConstans.DRAWABLE, "yyg_del"));
		mDelMark.setBounds(0, 0, mDelMark.getIntrinsicWidth(), mDelMark.getIntrinsicHeight());
		showDelMark();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// also called by the constructor of EditText, before the mark is loaded
		if (mDelMark != null) {
			showDelMark();
		}
	}

	private void showDelMark() {
		setCompoundDrawables(null, null, length() > 0 ? mDelMark : null, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - mDelMark.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
