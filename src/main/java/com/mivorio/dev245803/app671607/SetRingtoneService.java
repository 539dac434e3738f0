/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, the asset folder and the sound type from extras. addSound opens the audio through
 * openSound and copies it into the public folder for that type. From Android Q on, the media store
 * creates the file; before Q the file is written directly and then registered by path. The
 * resulting content uri becomes the type's default, and a broadcast reports the outcome.
 */
package com.mivorio.dev245803.app671607;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: puts its audio where that type
 * of sound lives, registers it with the media store and sets it as the type's default. Answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extra keys and the two broadcast actions are built from this prefix, so senders and
     * receivers must use the same full strings.
     */
    private static final String PREFIX = "com.mivorio.dev245803.app671607.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the sound is made the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null) {
            try {
                Uri uri = addSound(item, folder, type);
                // A null uri means the media store rejected the insert, which is reported as
                // ERROR.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // The default category lets receivers whose filters require CATEGORY_DEFAULT match this
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** Copies the item's download, file or asset into the type's sound folder, and registers it. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm map to their own public folders, and any other type value falls
        // back to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name comes from the uri's last path segment.
        String name = URLUtil.guessFileName(item.uri, null, null);
        // The type is looked up from the uri's extension; when the extension is unknown it falls
        // back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the type; IS_MUSIC stays false so the
        // sound is not listed as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before the try, so the finally only closes a stream that actually
        // opened. If openSound throws, nothing is left open.
        InputStream in = openSound(item, folder);
        try {
            // From Q on, RELATIVE_PATH replaces writing to public folders directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file itself, from its relative path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // When insert returns null, nothing is copied and the null goes back to the
                    // caller.
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }
            // If this folder cannot be created, the FileOutputStream below throws and the request
            // ends in ERROR.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File sound = new File(dir, name);
            copy(in, new FileOutputStream(sound));
            // Before Q, the media store finds the file through the DATA path, so the file must be
            // written before the insert.
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // Remote items are read straight from their URL, local files through the content resolver,
        // and anything else from the app's assets.
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        } else if (item.isLocalFile()) {
            return getContentResolver().openInputStream(Uri.fromFile(new File(Uri.parse(item.uri).getPath())));
        }
        // Folder "sounds" with uri "bell.mp3" opens asset "sounds/bell.mp3"; a null or empty
        // folder opens "bell.mp3".
        return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }

    /**
     * Closes only the output; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
