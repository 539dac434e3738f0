/*
 * TextView that always reports itself as focused and ignores focus-loss events. Text behaviours
 * that run only while the view is focused, such as a marquee, therefore keep running even when
 * another view takes focus.
 */
package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView 
{
	public ScrollingTextView(Context context) {
	    super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean isFocused() {
		// Returns true whatever the real focus state is; this is what keeps focus-dependent text
		// behaviour active.
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only gaining focus is passed to TextView; a loss of focus is dropped, and so is a loss
		// of window focus below.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
