package com.mivorio.dev245803.app671607;

/**
 * The largest bitmap size the hardware canvas takes, as MaxTextureSizeLinearLayout records it.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
