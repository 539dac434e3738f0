/*
 * FrameLayout that stores the system window insets it receives and paints a scrim drawable over
 * those edge bands, on top of its children. The drawable comes from index 0 of the
 * ScrimInsetsFrameLayout styleable. Drawing stays off until insets arrive and a drawable exists.
 * draw then fills the top and bottom bands across the full width, and the left and right bands
 * only between them, so the corners are not painted twice.
 */
package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Index 0 of the styleable is read as the scrim, and the array is recycled right after.
        // Drawing starts off, so draw is skipped until fitSystemWindows turns it on.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            // Example: in a 1080×1920 view with insets top 63, bottom 126 and left and right 0,
            // the bands are (0,0,1080,63) and (0,1794,1080,1920), plus two zero-width side bands
            // that draw nothing.
            int sc = canvas.save();
            // Translating by the scroll offset keeps the bands on the view's visible edges when
            // its content is scrolled; restoreToCount undoes the translation.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left, in between top and bottom
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right, in between top and bottom
            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // done
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the insets instead of keeping the caller's Rect, turns drawing on only when a
        // scrim exists, and schedules a redraw for the next animation frame. It does not call
        // super, so no padding is applied for the insets, and returning true marks them as
        // consumed.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With this view as the drawable's callback, an animated or changing scrim can
            // invalidate and redraw the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Clearing the callback on detach drops the drawable's reference to this view.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface InsetsCallback{

    }
}
