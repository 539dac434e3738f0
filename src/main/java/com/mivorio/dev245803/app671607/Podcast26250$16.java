/*
 * Fills Podcast26250's track-info fields when the details for one audio item arrive. It then
 * removes dialog 3 and any open track-info dialog, pauses streaming and shows dialog 2.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26250$16 implements TrackDetailsListener {
    final Podcast26250 podcast;
    final AudioItem item;

    Podcast26250$16(Podcast26250 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetailsLoaded(TrackDetails details) {
        this.podcast.removeDialog(3);
        this.podcast.removeTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so that values from an earlier track do not remain.
        if (details != null) {
            this.podcast.trackInfoArtist = details.artist;
            this.podcast.trackInfoAlbum = details.album;
            this.podcast.trackInfoYear = details.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.setShoutcastText();
        this.podcast.showingTrackInfo = true;
        this.podcast.pauseStreaming();
        this.podcast.showDialog(2);
    }
}
