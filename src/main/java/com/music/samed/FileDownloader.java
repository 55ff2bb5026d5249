/*
 * Streams FROM_URI into TO_PATH.part and renames that file to TO_PATH once the stream ends. Each
 * stage is announced by a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED
 * or ERROR, and which carries every extra of the start intent. An existing target without
 * OVERWRITE ends at once as DOWNLOADED. An HTTP status of 400 or more, an unacceptable MIME type,
 * a failed rename or an I/O failure removes the part file and reports ERROR with the exception
 * text.
 */
package com.music.samed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH and reports through local broadcasts that carry the start intent's
 * extras.
 */
public class FileDownloader extends IntentService {

    /**
     * The minimum gap between PROGRESS broadcasts, so a long transfer sends about two per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.music.samed.extra.TO_PATH"));
        // DOWNLOADING is sent even when an existing file ends the request as DOWNLOADED straight
        // away.
        broadcast(intent, "DOWNLOADING");
        if (file.exists() && !intent.getBooleanExtra("com.music.samed.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        File partFile = new File(file.getPath() + ".part");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.music.samed.extra.ACCEPT_HEADER"));
            // getResponseCode connects and reads the status; connections that are not HTTP, such
            // as file: uris, skip this check.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                HttpURLConnection http = (HttpURLConnection) connection;
                throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            List<String> unacceptableTypes = intent.getStringArrayListExtra("com.music.samed.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // matches an entry of text/html.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + ": " + fromUri);
            }
            // -1 when the length is unknown; the value is passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                long lastReport = System.currentTimeMillis();
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    // Checked after each buffer, so a transfer shorter than the interval sends no
                    // PROGRESS, and no final one is sent at the end.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra("com.music.samed.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.music.samed.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A failed rename is treated like a failed write, so the catch below removes the part
            // file.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // The target file itself is left as it was, so an overwrite that fails keeps the old
            // copy.
            partFile.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            error.putExtra("com.music.samed.extra.ERROR_MESSAGE", e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private static Intent broadcastIntent(Intent startIntent, String name) {
        Intent intent = new Intent("com.music.samed.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the start intent, so receivers can match a reply to its
        // request by FROM_URI, TO_PATH or any extra of their own.
        intent.putExtras(startIntent);
        return intent;
    }

    private void broadcast(Intent startIntent, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(startIntent, name));
    }
}
