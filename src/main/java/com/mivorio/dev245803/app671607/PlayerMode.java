package com.mivorio.dev245803.app671607;

/**
 * How an episode is played by default: streamed from its URL, or downloaded first and then played
 * from the file.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
