/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the JSON text that
 * AudioCacheSaver wrote, rebuilds the map with AudioCacheMap.fromJson, and broadcasts it parcelled
 * under AUDIO_CACHE. The reply always carries FILENAME back, so a receiver can match it to its
 * request.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME back into a cache map and answers LOADED with it, or ERROR.
 * A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev245803.app671607.extra.FILENAME");
        // The map stays null when the filename is missing or empty, or when reading or parsing
        // fails. A null map selects the ERROR action below.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try {
                InputStream in = openFileInput(filename);
                try {
                    cache = AudioCacheMap.fromJson(Playlist.readText(in));
                } finally {
                    // Closing in finally releases the stream even when fromJson throws.
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error: it yields an empty map, and the reply is LOADED.
                cache = new AudioCacheMap();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev245803.app671607.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed on ERROR too, so it may be null.
        broadcast.putExtra("com.mivorio.dev245803.app671607.extra.FILENAME", filename);
        if (cache != null) {
            broadcast.putExtra("com.mivorio.dev245803.app671607.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
