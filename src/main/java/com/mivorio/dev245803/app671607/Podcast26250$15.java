/*
 * Forwards a Shoutcast track lookup result to Podcast26250 paired with the audio item captured at
 * construction. For status codes -3 and -1 it stores the status text in lastBadHtml and ignores
 * all other codes.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26250$15 implements ShoutcastLookup.Listener {
    final Podcast26250 podcast;
    final AudioItem item;

    Podcast26250$15(Podcast26250 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLookupResult(ShoutcastInfo result) {
        this.podcast.onTrackLookupResult(this.item, result);
    }

    @Override
    public final void onLookupStatus(String status, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = status;
                break;
            default:
                break;
        }
    }
}
