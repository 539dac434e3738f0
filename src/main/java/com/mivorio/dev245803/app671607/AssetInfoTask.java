/*
 * Reads a track's title and bitrate into a ShoutcastInfo off the main thread. doInBackground opens
 * a MediaMetadataRetriever on the asset's byte range and passes it to readInfo. The finally block
 * releases the retriever and closes the asset whether reading worked or threw. readInfo and
 * release are static, so other code in the package can use them with a retriever of its own.
 */
package com.mivorio.dev245803.app671607;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata (its title and bitrate), and closes the asset.
 */
public class AssetInfoTask extends ItemInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(ItemInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first asset is read. Any further arguments are neither read nor closed.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length keep reading inside this asset's span of the descriptor,
            // which can be shared with other packed assets.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or readInfo makes the task's result null
            // instead of crashing the worker thread.
            return null;
        } finally {
            release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The track's title as the song, its bitrate in kbit/s, and the source as online. */
    static ShoutcastInfo readInfo(MediaMetadataRetriever retriever) {
        ShoutcastInfo info = new ShoutcastInfo();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        info.songTitle = title != null ? title : "";
        // The retriever gives the bitrate in bit/s as text, so "128000" becomes 128. Text that is
        // not a number throws NumberFormatException, which doInBackground catches as a
        // RuntimeException.
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        info.serverStatus = 1;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
