package com.mivorio.dev245803.app671607;

/**
 * A track's artist, album and year, as a track info dialog shows them.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
