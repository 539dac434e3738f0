/*
 * Draws a ScrimInsetsFrameLayout into a bitmap and checks pixel colours. The insetForeground
 * colour, opaque red here, must cover the top and bottom insets, and the blue child must show
 * between them.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void paintsTheScrimOverTheInsetsAndNotOverTheContent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        View content = new View(activity);
        content.setBackgroundColor(Color.BLUE);
        layout.addView(content);
        // Insets of 20 px at the top and 10 px at the bottom, with none at the sides, on a 100 by
        // 100 layout.
        layout.fitSystemWindows(new Rect(0, 20, 0, 10));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // y 5 lies in the top inset (rows 0 to 19), y 50 lies in the content, and y 95 lies in the
        // bottom inset (rows 90 to 99).
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 95));
    }
}
