/*
 * IntentService that takes an AudioCacheMap from the AUDIO_CACHE extra, turns it into JSON and
 * writes it as UTF-8 over the file named by the FILENAME extra. It then broadcasts SAVED, or ERROR
 * on any exception, with that file name attached.
 */
package com.elvezo.inc.psm;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache map it is given to the named file in the app's files folder and broadcasts
 * SAVED, or ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
        AudioCacheMap audioCache = intent.getParcelableExtra("com.elvezo.inc.psm.extra.AUDIO_CACHE");
        try {
            // The JSON is built before the file is opened, so a toJson failure, or a missing map
            // that throws here, leaves the old file untouched.
            String json = audioCache.toJson().toString();
            // FileOutputStream without append replaces the whole previous content.
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), filename)), "UTF-8");
            try {
                writer.write(json);
            } finally {
                writer.close();
            }
            broadcast("com.elvezo.inc.psm.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (Exception e) {
            broadcast("com.elvezo.inc.psm.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed, so a receiver can match the result to its save request.
        intent.putExtra("com.elvezo.inc.psm.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
