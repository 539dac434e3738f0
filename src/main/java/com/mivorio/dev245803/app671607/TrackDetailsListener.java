package com.mivorio.dev245803.app671607;

public interface TrackDetailsListener {
    /** details is null when none could be read. */
    void onTrackDetailsLoaded(TrackDetails details);
}
