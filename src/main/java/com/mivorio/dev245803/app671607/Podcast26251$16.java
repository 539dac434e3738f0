/*
 * When track details arrive, closes dialog 3 and the progress indicator, fills the podcast's
 * trackInfo fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev245803.app671607;

// Implementation of TrackDetailsListener
	final class Podcast26251$16 implements TrackDetailsListener
	{
		final Podcast26251 podcast;
		final AudioItem item;

		Podcast26251$16(final Podcast26251 podcast, final AudioItem item)
		{
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTrackDetails(TrackDetails result)
		{
			podcast.removeDialog(3);
			podcast.dismissTrackInfoProgress();
			// Attempt to display the track info
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoDescription = item.description;
			// A null result blanks artist, album and year rather than leaving values from an
			// earlier track.
			if (result != null)
			{
				podcast.trackInfoArtist = result.artist;
				podcast.trackInfoAlbum = result.album;
				podcast.trackInfoYear = result.year;
			}
			else
			{
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";

			// All fields are set before the view is prepared and refreshed and before dialog 2 is
			// shown.
			podcast.prepareTrackInfoView();
			podcast.showingTrackInfo = true;
			podcast.refreshTrackInfoView();
			podcast.showDialog(2);
		}
	}
