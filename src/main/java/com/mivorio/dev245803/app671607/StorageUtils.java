package com.mivorio.dev245803.app671607;

import android.os.Environment;

/**
 * Where downloaded episodes are kept, and whether that storage can be written.
 */
public class StorageUtils {

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's own folder on external storage, which needs no permission. */
    static String getCacheDirPath() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.mivorio.dev245803.app671607/cache/audio";
    }
}
