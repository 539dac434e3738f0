package com.mivorio.dev245803.app671607;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the screen's layout, its toolbar as the action bar, and Up
 * navigation to the parent screen named in getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen, other than itself, that Up can open. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** The style name is the flavour of Up navigation asked for; every flavour opens the same parent. */
        public boolean isReachable(MivorioActivity activity, String style) {
            return activity.getParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // There is no palette swatch from artwork: the screens keep their theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    /** The first listed screen, other than this one, that the app has; null when there is none. */
    String getParentClassName() {
        for (String className : getParentClassNamesArray()) {
            if (!className.equals(getClass().getName())) {
                try {
                    Class.forName(className);
                    return className;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
        }
        return null;
    }

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /** Shows the menu the screen inflated when showMenu is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = item.getItemId() == android.R.id.home && isParentReachable() ? getParentClassName() : null;
        if (parent != null) {
            Intent intent = new Intent().setClassName(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /** Called with the toolbar's colour and its title's colour, or -1 and -1 when there is none. */
    protected void onToolbarSwatchReady(int swatchRgbColor, int swatchTitleTextColor) {
    }
}
