/*
 * Fetches and parses a Shoutcast status page in the background: doInBackground builds the page url
 * from the stream url's protocol, host and port, reads it with readPage and splits the body into
 * seven fields. On failure it returns null and leaves uri and errorCode in fields, which
 * onPostExecute reads on the main thread to report the error before delivering the empty info. A
 * task instance is meant for one execute call, as those fields hold the state of that single run.
 */
package com.elvezo.inc.psm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of the Shoutcast server a live stream comes from. The page body
 * reads "current,online,peak,max,unique,bitrate,name".
 */
final class RemoteTrackTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Results on the main thread. After an error, onTrackLoaded still follows with
     * ShoutcastInfo.empty(), so the track info opens without the stream figures.
     */
    interface TrackLoadCallback {
        void onTrackLoaded(ShoutcastInfo info);

        /**
         * uri is the stream's uri; errorCode is ERROR_UNREADABLE or ERROR_NOT_STATUS_PAGE.
         */
        void onTrackError(String uri, int errorCode);
    }

    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * The lazy (.*?) stops at the first closing body tag, DOTALL lets the body span lines, and
     * CASE_INSENSITIVE also matches <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoadCallback callback;
    private String uri;
    private int errorCode;

    RemoteTrackTask(TrackLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        String html;
        try {
            URL streamUrl = new URL(uri);
            html = readPage(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html"));
        }
        catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_UNREADABLE;
            return null;
        }

        Matcher matcher = BODY.matcher(html);
        if (matcher.find()) {
            // The name comes last and may itself hold commas.
            String[] fields = matcher.group(1).trim().split(",", 7);
            // Fewer than seven fields, e.g. "1,1,5", fall through to ERROR_NOT_STATUS_PAGE.
            if (fields.length == 7) {
                try {
                    // Example: the body "1,1,5,100,3,128,My Stream, Live" gives current 1, online
                    // 1, peak 5, max 100, unique 3, bitrate 128 and name "My Stream, Live".
                    return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
                }
                catch (NumberFormatException e) {
                    // A field that is not a number also ends at ERROR_NOT_STATUS_PAGE below.
                    e.printStackTrace();
                }
            }
        }
        errorCode = ERROR_NOT_STATUS_PAGE;
        return null;
    }

    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // A Shoutcast server sends its pages only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 becomes an IOException, which doInBackground reports as
            // ERROR_UNREADABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The whole page is held in memory and decoded as UTF-8, whatever charset the server
            // declares.
            return out.toString("UTF-8");
        }
        finally {
            // Runs also when the status check throws, so the connection is always disconnected.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Null stands for either failure; doInBackground set errorCode before returning it.
        if (info == null) {
            callback.onTrackError(uri, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onTrackLoaded(info);
    }
}
