/*
 * Builds the settings activity and checks that its play-mode list preference starts at Stream,
 * that choosing a value changes both its summary and what getDefaultPlayMode returns, and that the
 * Up item finishes the activity.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void thePlayModeChosenThereIsTheDefault() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The same key that EpisodeScreenTest writes directly into the default shared preferences.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // Setting the value on the preference alone must change both the summary and the result of
        // getDefaultPlayMode.
        playMode.setValue(PlayerMode.DOWNLOAD.name());

        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();

        // android.R.id.home is the item id that the action bar's Up button sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertTrue(screen.isFinishing());
    }
}
