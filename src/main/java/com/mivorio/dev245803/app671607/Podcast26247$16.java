package com.mivorio.dev245803.app671607;

/**
 * Shows dialog 2 once the metadata lookup ends, whether or not details were found.
 */
final class Podcast26247$16 implements TrackDetailsListener {
	final Podcast26247 outer;
	final AudioItem item;

	Podcast26247$16(Podcast26247 podcast26247, AudioItem item2) {
		outer = podcast26247;
		item = item2;
	}

	/**
	 * Method to call when metadata has been retrieved.
	 * @param td The track details, or null if none were found
	 */
	@Override
	public final void onTrackDetailsLoaded(TrackDetails td) {
		outer.removeDialog(3);
		outer.clearTrackLoading();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (td != null) {
			outer.trackInfoArtist = td.artist;
			outer.trackInfoAlbum = td.album;
			outer.trackInfoYear = td.year;
		} else {
			// Missing details are shown as empty strings rather than null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
