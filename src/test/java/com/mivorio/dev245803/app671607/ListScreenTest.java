/*
 * Launches the podcast list screen against the local host and checks its rows, row taps, each
 * row's context menu, the toolbar menu, the repeat controls and the case where the feed cannot be
 * fetched. launch waits until the adapter holds three rows and AudioService has a playlist, so
 * later steps act on a filled list. row() measures and lays out the RecyclerView at 480 by 800
 * before each lookup. contextMenu builds a row's menu as a long press would, and choose selects
 * the first item of a given group.
 */
package com.mivorio.dev245803.app671607;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private static final String EPISODE = AndroidPart.HOST + "episode2.wav";

    private AndroidPart android;
    private Podcast26253 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        AndroidPart.startHost();
        android = new AndroidPart();
    }

    /** From the launcher, until the feed's episodes are listed. */
    private void launch() throws Exception {
        screen = (Podcast26253) android.launch();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Both conditions must hold: the adapter has the feed's three rows, and a playlist has
        // been handed to AudioService.
        android.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && android.service(AudioService.class).getPlaylist() != null);
    }

    private View row(int position) {
        // Without a measure and layout pass, the RecyclerView binds no view holders and the lookup
        // below finds none; the pass is repeated on each call so rows bound after a change are
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.status_text)).getText().toString();
    }

    /** The context menu of a row, as a long press builds it; its items by group, the action. */
    private List<Integer> contextMenu(int position, List<MenuItem> items) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            items.add(menu.getItem(i));
        }
        return groups;
    }

    private void choose(int position, int group) {
        List<MenuItem> items = new ArrayList<>();
        contextMenu(position, items);
        // Takes the first item in the group; get() throws NoSuchElementException if the row's menu
        // lacks that group.
        screen.onContextItemSelected(items.stream().filter(i -> i.getGroupId() == group).findFirst().get());
    }

    @Test
    public void listsTheFeedsEpisodes() throws Exception {
        launch();

        assertEquals("Episode 1: A low tone", ((TextView) row(0).findViewById(R.id.title_text)).getText());
        assertEquals("Episode 3: A high tone", ((TextView) row(2).findViewById(R.id.title_text)).getText());
        assertEquals("Podcast", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void aRowTapOpensItsEpisode() throws Exception {
        launch();

        row(2).performClick();

        // A tap on row 2 must start the episode activity with TRACK_INDEX 2 and leave the
        // three-episode playlist in the manager's slot.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast26253_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
        assertEquals(3, Podcast26253_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void streamFromTheContextMenuPlaysTheEpisodeThenOffersPauseAndStop() throws Exception {
        launch();
        AudioService audio = android.service(AudioService.class);
        // Group 14 must be offered before anything plays, and choosing it must start playback of
        // row 1's episode.
        assertTrue(contextMenu(1, new ArrayList<>()).contains(14));

        choose(1, 14);
        android.settle(audio::isPlaying);

        assertEquals(EPISODE, audio.getCurrentItem().uri);
        // While that episode plays, the bar's title and time texts stay empty.
        assertEquals("", text(R.id.track_title));
        assertEquals("", text(R.id.time_current));
        // Once playback has started, the same row's menu offers groups 16 and 17.
        List<Integer> groups = contextMenu(1, new ArrayList<>());
        assertTrue(groups.contains(16));
        assertTrue(groups.contains(17));
    }

    @Test
    public void aPlayerErrorShowsItsMessageInTheBar() throws Exception {
        // The exception is registered before launch, so choosing group 14 fails the player and its
        // message must reach track_title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("unreadable"));
        launch();
        AudioService audio = android.service(AudioService.class);

        choose(1, 14);
        android.settle(() -> text(R.id.track_title).contains("unreadable"));

        assertFalse(audio.isPlaying());
    }

    @Test
    public void refreshExpandsTheFeedAgainBehindASpinner() throws Exception {
        launch();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Recording starts just before the click, so only the refresh's own expansion ends the
        // wait.
        List<Intent> expanded = android.record("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Straight after the click, the refresh item carries an action view; once
        // PLAYLIST_EXPANDED arrives it is removed and the list still has three rows.
        assertNotNull(refresh.getActionView());

        android.settle(() -> !expanded.isEmpty());
        assertNull(refresh.getActionView());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void theRepeatEntriesSetTheServicesRepeatMode() throws Exception {
        launch();
        // The object is read once; each menu entry must change repeatMode on this same playlist
        // object.
        Playlist playing = android.service(AudioService.class).getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);

        // Starting from OFF, each click on the indicator moves the mode on: OFF to ONE_TRACK, then
        // to ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
    }

    @Test
    public void deletingADownloadedEpisodeListsItAsNoLongerDownloaded() throws Exception {
        launch();
        AudioCacheService cache = android.service(AudioCacheService.class);
        // Downloads row 1's episode directly through the cache, with both flags false, and waits
        // for the file before the row is read.
        cache.download(EPISODE, false, false);
        android.settle(() -> cache.hasFile(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        assertEquals("Downloaded", status(1));

        choose(1, 19);
        // Both the file on disk and the cache's record must be gone before the row's status is
        // checked again.
        android.settle(() -> !file.exists() && !cache.hasFile(EPISODE));

        assertFalse("Downloaded".equals(status(1)));
    }

    @Test
    public void withoutTheHostTheListStaysEmpty() throws Exception {
        // The host is stopped before launch, so fetching the feed fails and the manager's ERROR
        // broadcast ends the wait.
        AndroidPart.stopHost();
        List<Intent> errors = android.record("com.mivorio.dev245803.app671607.Podcast26253.PlaylistManager.broadcast.ERROR");

        screen = (Podcast26253) android.launch();
        android.settle(() -> !errors.isEmpty());

        RecyclerView empty = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter may be unset or empty, and the activity must stay open.
        assertTrue(empty.getAdapter() == null || empty.getAdapter().getItemCount() == 0);
        assertFalse(screen.isFinishing());
    }
}
