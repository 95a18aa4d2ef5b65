/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track, asset folder
 * and sound type from extras, and opens the audio from assets, from the audio cache or from its
 * URL. It copies the audio into the public folder for that type, inserts it into the MediaStore
 * and sets the new entry as the system default. On Android 10 (Q) and later the MediaStore row is
 * created first and the bytes are written through it; before that, the file is written first and
 * then registered by its path. The outcome is sent as a local broadcast named by the prefix plus
 * RINGTONE_SET or ERROR.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, adds it to the MediaStore as a ringtone, notification or
 * alarm sound and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.melrilia.chimbalaapps.apv.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the sound is set as the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            Uri sound = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's audio: the asset, the cached file or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are addressed under the folder when one is given: folder "audio" with uri
            // "a.mp3" opens "audio/a.mp3". A null or empty folder uses the uri as the asset path.
            return getAssets().open((folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A null map or a uri not in it falls through to reading the URL directly.
        if (cache != null && cache.hasFile(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, the ringtone default included, goes to the
        // ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The name is the text after the last slash; a uri with no slash is used whole, since
        // lastIndexOf gives -1 and substring then starts at 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before either branch, so a track that cannot be opened adds no
        // MediaStore row and no file.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) throw new IOException("Not added to the MediaStore: " + name);
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    copy(in, out);
                }
                return sound;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // If the folder cannot be made, FileOutputStream throws and the service reports ERROR.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // Before Q the MediaStore row is tied to the written file through its absolute path in
            // the DATA column.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound == null) throw new IOException("Not added to the MediaStore: " + name);
            return sound;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        // Copies in 16 KiB chunks until read returns -1, writing only the n bytes each read
        // filled.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }
}
