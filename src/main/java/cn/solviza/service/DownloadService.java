/*
 * IntentService that downloads one URL per intent on its worker thread into the fonts directory.
 * Data goes to "<output>.tmp" first and replaces the final file only after the whole body is read.
 * Progress goes through sendProgress to the intent's ResultReceiver as UPDATE_PROGRESS with
 * "position" and "progress". 100 is sent only after the rename succeeds, and a non-OK reply or an
 * exception sends 0.
 */
package cn.solviza.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import cn.solviza.inn.common.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the fonts directory (as "<output>.tmp" until it is complete)
 * and reports the progress (0..100) of the list item "position" to "receiver".
 */
public class DownloadService extends IntentService {
    private static final String TAG = DownloadService.class.getSimpleName();
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to 0 when absent; the service only echoes it back to the receiver.
        int position = intent.getIntExtra("position", 0);
        String url = intent.getStringExtra("url");
        String output = intent.getStringExtra("output");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        File outputFile = new File(AppUtils.getFontsDir(this), output);
        File tmpFile = new File(AppUtils.getFontsDir(this), output + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            // A non-OK reply writes nothing and reports 0.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download failed: HTTP " + connection.getResponseCode() + " " + url);
                sendProgress(receiver, position, 0);
                return;
            }
            // getContentLength returns -1 when the server sends no length; no intermediate
            // progress is reported then.
            int fileLength = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                byte[] data = new byte[4096];
                long total = 0;
                int lastProgress = -1;
                int count;
                while ((count = input.read(data)) != -1) {
                    out.write(data, 0, count);
                    total += count;
                    if (fileLength > 0) {
                        // Computed in long, so total * 100 cannot overflow for large files; 1,500
                        // of 4,000 bytes gives 37. Only changed values are sent, and 100 is held
                        // back until the file is in place.
                        int progress = (int) (total * 100 / fileLength);
                        if (progress != lastProgress && progress < 100) {
                            lastProgress = progress;
                            sendProgress(receiver, position, progress);
                        }
                    }
                }
            } finally {
                // Closed in finally so both streams are released even when a read throws.
                out.close();
                input.close();
            }
            // The old file is removed first so the renamed temp file can take its name.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // If the rename fails, no further progress is sent and the .tmp file remains.
            if (tmpFile.renameTo(outputFile)) {
                sendProgress(receiver, position, 100);
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
            // Removes partial data so a later attempt starts from an empty file.
            tmpFile.delete();
            sendProgress(receiver, position, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Does nothing without a receiver, so a download runs even when no one listens.
     */
    private void sendProgress(ResultReceiver receiver, int position, int progress) {
        if (receiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt("position", position);
            resultData.putInt("progress", progress);
            receiver.send(UPDATE_PROGRESS, resultData);
        }
    }
}
