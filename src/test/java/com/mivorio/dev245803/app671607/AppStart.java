/*
 * Runs as one Robolectric test with native graphics, so drawing the window yields real pixels. The
 * steps must run in this order: the host first, then the launch, then settling, and reading the
 * rows only after layout.
 */
package com.mivorio.dev245803.app671607;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): Robolectric is the host. It brings up the podcast host stand-in,
 * starts the manifest's launcher activity, does Android's part until the list settles, prints the
 * screen's title and rows, and saves the window to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidPart.startHost();
        AndroidPart android = new AndroidPart();
        Activity screen = android.launch();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until the list has an adapter with at least one row. settle gives up with an
        // AssertionError after 10 seconds.
        android.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        System.out.println("Screen: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        View window = screen.getWindow().getDecorView();
        // Exact 480 by 800 measure and layout give the window a fixed size to draw, and make the
        // RecyclerView create view holders for the rows it places.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row's holder exists only once layout has placed it.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  " + ((TextView) row.findViewById(R.id.title_text)).getText()
                    + "  [" + ((TextView) row.findViewById(R.id.status_text)).getText() + "]");
        }
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (OutputStream out = new FileOutputStream("target/app-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/app-start.png");
    }
}
