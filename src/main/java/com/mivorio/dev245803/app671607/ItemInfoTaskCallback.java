package com.mivorio.dev245803.app671607;

public interface ItemInfoTaskCallback {
    /** Called once per task; info is null when none could be had. */
    void onInfoLoaded(ShoutcastInfo info);
}
