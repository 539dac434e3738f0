/*
 * When track details arrive, this removes dialog 3, fills the outer track-info fields from the
 * audio item and the details, and then shows dialog 2.
 */
package com.mivorio.dev245803.app671607;

final class Podcast26246$16 implements TrackDetailsListener {
	Podcast26246$16(Podcast26246 podcast26246, AudioItem audioItem) {
		outer = podcast26246;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackdetails) {
		outer.removeDialog(3);
		Podcast26246.access$4500(outer);
		outer.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than left over from an earlier track.
		if (trackdetails != null) {
			outer.trackInfoArtist = trackdetails.artist;
			outer.trackInfoAlbum = trackdetails.album;
			outer.trackInfoYear = trackdetails.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = audioItem.description;
		Podcast26246.access$4300(outer);
		outer.showingTrackInfo = true;
		Podcast26246.access$4700(outer);
		outer.showDialog(2);
	}

	final Podcast26246 outer;
	final AudioItem audioItem;
}
