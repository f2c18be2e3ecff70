/*
 * An IntentService whose worker thread reads the item, asset folder and sound type from the extras
 * and runs setSound. setSound picks the public folder for the type, deletes any MediaStore row for
 * the target path, copies the source into the file, inserts a new row flagged for the type and
 * makes it the default. An IOException or RuntimeException anywhere on that path turns the single
 * broadcast sent per intent from RINGTONE_SET into ERROR.
 */
package com.elvezo.inc.psm;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item (an asset of the playlist's folder, or a url) into the public Ringtones,
 * Notifications or Alarms folder, adds it to the MediaStore and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.elvezo.inc.psm.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.elvezo.inc.psm.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.elvezo.inc.psm.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.elvezo.inc.psm.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.elvezo.inc.psm.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no item extra, setSound throws NullPointerException on item.uri, which the catch
        // below reports as ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String result = BROADCAST_RINGTONE_SET;
        try {
            setSound(item, folder, type);
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused MediaStore insert and a missing WRITE_SETTINGS grant.
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        sendBroadcast(new Intent(result));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, TYPE_ALL included, lands in the Ringtones
        // folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; a folder that cannot be made shows up as the
        // FileNotFoundException of the FileOutputStream below, reported as ERROR.
        dir.mkdirs();
        // The file takes the uri's last path segment, e.g. "clips/bell.mp3" gives bell.mp3, so a
        // file of that name already there is overwritten; a uri with no path segment gives null
        // and new File throws NullPointerException.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        String path = file.getAbsolutePath();

        // An entry left from an earlier copy of the same file is removed first, so the insert below
        // does not clash with it.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        InputStream in;
        if (item.isAsset()) {
            // Same asset path as the player uses: "folder/uri" when the folder is set.
            String filename = item.uri;
            if ((folder != null) && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            in = getAssets().open(filename);
        }
        else {
            in = new URL(item.uri).openStream();
        }
        // The output is opened only after the source has opened, so a source that cannot be read
        // leaves any existing file untouched.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
            out.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For the three known types exactly one of these flags is true, matching the folder chosen
        // above.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri soundUri = getContentResolver().insert(contentUri, values);
        // Turning a null insert into an IOException sends it to the ERROR broadcast instead of
        // setting a null default.
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        // Reached only after a successful insert, so the new default always points at the row just
        // made.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }
}
