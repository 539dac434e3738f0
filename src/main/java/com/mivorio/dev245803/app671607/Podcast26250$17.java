/*
 * Opens the track-info dialog for one audio item with only its title and description, setting
 * artist, album, year and Shoutcast text to empty strings. The steps match the details listener's
 * null-details case, except that streaming is paused before the fields are filled.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26250$17 implements Runnable {
    final Podcast26250 podcast;
    final AudioItem item;

    Podcast26250$17(Podcast26250 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.removeTrackInfoDialog();
        this.podcast.pauseStreaming();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.setShoutcastText();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
