/*
 * Activity that shows the podcast preferences fragment under a toolbar with an up arrow. It also
 * has a static helper that reads the default play mode from the default SharedPreferences.
 */
package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Returns STREAM when the "DEFAULT_PLAY_MODE" key is absent; a stored value that is not a
     * PlayerMode name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerMode getDefaultPlayMode(Context c) {
        PlayerMode mode = PlayerMode.STREAM;

        SharedPreferences settings = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(c);
        if (settings != null)
        {
            mode = PlayerMode.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }

        return mode;
    }

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// Uses replace rather than add, so a recreated activity swaps in one fragment instead of
		// stacking a second copy in the container.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowHomeEnabled(true);

			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen; the item is still passed to super
            // afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// AdManager is told each time this activity stops, after the superclass has handled the
    	// stop.
    	AdManager.onActivityStop(this);
    }
}
