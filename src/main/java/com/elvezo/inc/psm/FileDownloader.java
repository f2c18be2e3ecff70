/*
 * An IntentService handles start intents one at a time on a worker thread. Each intent carries the
 * source uri, target path, an optional Accept header, an autoplay flag and a list of refused MIME
 * types. Results go out only as broadcasts whose action ends in the event kind and which carry
 * FROM_URI, so receivers match them by uri. A CANCEL intent only sets the volatile cancelUri in
 * onStartCommand on the main thread, and the download loop checks that field between buffers.
 */
package com.elvezo.inc.psm;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one uri at a time into the path it is given, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A partly written file is deleted. The CANCEL action stops the
 * running download of its uri.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.elvezo.inc.psm.FileDownloader.action.CANCEL";

    // The uri whose download is to stop; set on the main thread, read by the download loop.
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Intents are handled one after the other, so a CANCEL is seen here, while the download it
     * stops is still running. It is still passed on, so the service stops once its queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Only the latest CANCEL counts: a second cancel for another uri replaces the first
            // one.
            cancelUri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Its work was already done in onStartCommand when the CANCEL arrived, so the queued
        // intent is dropped here.
        if (ACTION_CANCEL.equals(intent.getAction())) { return; }
        String uri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.elvezo.inc.psm.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elvezo.inc.psm.extra.ACCEPT_HEADER");
        // autoplay is not used here; it is only handed back in the DOWNLOADED broadcast.
        boolean autoplay = intent.getBooleanExtra("com.elvezo.inc.psm.extra.AUTOPLAY", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elvezo.inc.psm.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel left over from an earlier download of the same uri does not stop this one.
        cancelUri = null;

        // DOWNLOADING goes out before the connection is opened, so even a failed download reports
        // DOWNLOADING first and then ERROR.
        Intent downloading = broadcast("DOWNLOADING", uri);
        downloading.putExtra("com.elvezo.inc.psm.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        // An older file at the path is kept until the new one starts to be written.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any code other than 200, after the redirects HttpURLConnection follows on its own,
            // ends in ERROR.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case is lowered before the lookup, so
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(mimeType);
                }
            }
            InputStream input = connection.getInputStream();
            // Opening the FileOutputStream truncates any older file, which is why writing turns
            // true right after it opens.
            OutputStream output = new FileOutputStream(file);
            writing = true;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The cancel is checked after each read, so it takes effect within one 8 KB
                    // buffer, and the chunk just read is never written.
                    if (uri.equals(cancelUri)) {
                        cancelled = true;
                        break;
                    }
                    output.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed in finally, so a failed read or write still releases
                // them before the outer catch sees the error.
                output.close();
                input.close();
            }
        } catch (Exception e) {
            // Every failure ends in one ERROR broadcast, including the HTTP and MIME checks above,
            // and its message is built from the uri.
            if (writing) {
                file.delete();
            }
            Intent error = broadcast("ERROR", uri);
            error.putExtra("com.elvezo.inc.psm.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, uri));
            sendBroadcast(error);
            return;
        } finally {
            // The connection is disconnected on every path, including after the return in the
            // catch.
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled) {
            // The partial file is removed, and CANCELLED carries only the uri.
            file.delete();
            sendBroadcast(broadcast("CANCELLED", uri));
        } else {
            Intent downloaded = broadcast("DOWNLOADED", uri);
            downloaded.putExtra("com.elvezo.inc.psm.extra.TO_PATH", toPath);
            downloaded.putExtra("com.elvezo.inc.psm.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        }
    }

    /**
     * A FileDownloader broadcast of the given kind about uri.
     */
    private static Intent broadcast(String kind, String uri) {
        // The action is the fixed prefix plus the kind, so broadcast("ERROR", uri) gives an action
        // ending in ".broadcast.ERROR".
        Intent intent = new Intent("com.elvezo.inc.psm.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", uri);
        return intent;
    }
}
