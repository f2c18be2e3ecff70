/*
 * IntentService that turns a load request into a broadcast. It takes the file name from the
 * FILENAME extra and reads that file as UTF-8 JSON in 4096-character chunks. It then rebuilds an
 * AudioCacheMap with fromJson and sends it in the LOADED broadcast. Any exception along the way,
 * from opening, reading or parsing, leads to the ERROR broadcast instead.
 */
package com.elvezo.inc.psm;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache map from the named file in the app's files folder and broadcasts LOADED with it,
 * or ERROR when the file cannot be read. A file that does not exist yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
        Intent result;
        try {
            AudioCacheMap audioCache;
            // A null file name makes the File constructor throw, which ends in the ERROR
            // broadcast.
            File file = new File(getFilesDir(), filename);
            if (file.exists()) {
                StringBuilder json = new StringBuilder();
                Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        json.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // Malformed JSON or a bad entry throws here, so a damaged file gives ERROR rather
                // than a partial map.
                audioCache = AudioCacheMap.fromJson(new JSONObject(json.toString()));
            } else {
                audioCache = new AudioCacheMap();
            }
            result = new Intent("com.elvezo.inc.psm.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.elvezo.inc.psm.extra.AUDIO_CACHE", audioCache);
        } catch (Exception e) {
            result = new Intent("com.elvezo.inc.psm.AudioCacheLoader.broadcast.ERROR");
        }
        // Both outcomes carry the requested file name back, so a receiver can tell which load the
        // broadcast answers.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elvezo.inc.psm.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
