/*
 * Runs on the IntentService worker thread and is the counterpart of AudioCacheLoader. It
 * serialises the map with toJson as UTF-8, overwrites the app-private file in MODE_PRIVATE, and
 * broadcasts an action ending in SAVED or ERROR with FILENAME echoed. A missing filename or map
 * also gives ERROR.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
        // The map arrives through AudioCacheMap.CREATOR, so it is a copy without the sender's
        // listener.
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev245803.app671607.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                // The text is encoded before the file is opened, so a JSON failure leaves the
                // existing file untouched.
                byte[] bytes = cache.toJson().getBytes("UTF-8");
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // SAVED is set only after write and close both finish. An IOException from close
                // is caught and leaves ERROR.
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev245803.app671607.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
