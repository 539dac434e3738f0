/*
 * A WebView that acts as a nested-scrolling child, so vertical drags are offered to an enclosing
 * nested-scrolling parent before and after the page scrolls itself. Each nested-scrolling override
 * forwards to one NestedScrollingChildHelper, which init creates before any of them can run.
 * onTouchEvent starts the nested scroll on ACTION_DOWN and splits each ACTION_MOVE between the
 * parent and the page. It stops the nested scroll on up, cancel or a pointer change, and
 * lastMotionY and totalScrollOffset carry state between the events of one gesture.
 */
package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous event, corrected by how far the parent moved this view, so the next move
     * measures only the finger's own travel.
     */
    private int lastMotionY;

    /**
     * Reused out-array whose index 1 receives how far the parent shifted this view in the window
     * during the last dispatch; nestedConsumed below likewise receives in index 1 the part of dy
     * the parent consumed.
     */
    private final int[] nestedOffset;
    private final int[] nestedConsumed;
    /**
     * Sum of the parent's window shifts since ACTION_DOWN, added to every incoming event so
     * positions stay relative to where the gesture began.
     */
    private int totalScrollOffset;

    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        nestedOffset = new int[2];
        nestedConsumed = new int[2];

        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        nestedOffset = new int[2];
        nestedConsumed = new int[2];

        init();
    }

    private void init()
    {
        // Initialise the NestedScrollingChildHelper
        childHelper = new NestedScrollingChildHelper(this);
        // Must come after the helper is created, because this override forwards to childHelper.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean returnValue = false;

        // The copy is taken before ev is shifted below; on ACTION_MOVE it is shifted only by this
        // move's parent offsets and handed to WebView in place of ev.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            totalScrollOffset = 0;
        }

        int eventY = (int) ev.getY();
        ev.offsetLocation(0, totalScrollOffset);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:

                lastMotionY = eventY;

                // Vertical axis only, so horizontal drags are never offered to a parent.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_UP:
            // A second finger going down or up also ends the nested scroll, not only lifting or
            // cancelling.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:

                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:

                // Positive when the finger moves up: going from lastMotionY 500 to eventY 460
                // gives deltaY 40, a request to scroll the content down by 40.
                int deltaY = lastMotionY - eventY;

                // The parent gets the first claim; if it took 30 of those 40, deltaY drops to 10
                // for the page.
                if (this.dispatchNestedPreScroll(0, deltaY, nestedConsumed, nestedOffset))
                {
                    deltaY -= nestedConsumed[1];
                    trackedEvent.offsetLocation(0, nestedOffset[1]);
                    totalScrollOffset += nestedOffset[1];
                }

                final int old_Y = getScrollY();

                // Removing the parent's shift keeps the view's own movement from counting as
                // finger travel on the next move.
                lastMotionY = eventY - nestedOffset[1];

                // Estimates what the page can take, bounded only at the top: with getScrollY 5 and
                // deltaY -20, newScrollY is 0, dyConsumed -5 and dyUnconsumed -15, which is then
                // offered to the parent.
                int newScrollY = Math.max(0, old_Y + deltaY);
                int dyConsumed = newScrollY - old_Y;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, nestedOffset))
                {
                    lastMotionY -= nestedOffset[1];
                    trackedEvent.offsetLocation(0, nestedOffset[1]);
                    totalScrollOffset += nestedOffset[1];
                }

                // WebView scrolls using the shifted copy, which is recycled right after.
                returnValue = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;

            default:
                break;
        }

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll();
    }
}
