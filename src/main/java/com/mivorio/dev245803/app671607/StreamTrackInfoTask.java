/*
 * Runs in ItemInfoTask's background step. It gives the first uri and an empty header map to a
 * MediaMetadataRetriever, lets AssetInfoTask read the info, returns null if the retriever throws,
 * and releases the retriever afterwards.
 */
package com.mivorio.dev245803.app671607;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads an episode's metadata (its title and bitrate) from its URL.
 */
public class StreamTrackInfoTask extends ItemInfoTask<String> {

    public StreamTrackInfoTask(ItemInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }
}
