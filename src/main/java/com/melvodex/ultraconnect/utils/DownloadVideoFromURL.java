/*
 * Streams one HTTP GET body into a local file and relays the task's lifecycle to a
 * VideoDownloadResponder. onPreExecute runs before the worker thread starts, doInBackground does
 * the network and file work, and onProgressUpdate and onPostExecute come back on the UI thread.
 * progressShown is the only state those callbacks share.
 */
package com.melvodex.ultraconnect.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the clip at params[0] into the responder's getClipAppFile(). The responder shows a
 * spinner from onPreExecute; the first progress report (percent as text) asks it to switch to the
 * progress bar. onPostExecute gets the saved path, or null on failure, and whether the spinner is
 * still the dialog shown. A failed or cancelled download leaves no file.
 */
public class DownloadVideoFromURL extends AsyncTask<String, String, String> {

    private static final String TAG = DownloadVideoFromURL.class.getSimpleName();

    private VideoDownloadResponder responder;
    private boolean progressShown;

    public DownloadVideoFromURL(VideoDownloadResponder responder) {
        this.responder = responder;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responder.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // The target path is taken from the responder before connecting, so the finally block can
        // delete it. Any early exit, such as a non-200 status, also deletes a file already at that
        // path.
        File file = new File(responder.getClipAppFile());
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setReadTimeout(25000);
            connection.setConnectTimeout(30000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Trace.e(TAG, "Clip download response code: " + status);
                return null;
            }
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastPercent = -1, read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // getContentLength gives -1 when the size is unknown, and then every report is
                    // 0. With length 1,000,000, 8192 bytes read gives 0 and 16384 gives 1; total
                    // is a long, so total*100 cannot overflow.
                    int percent = length > 0 ? (int) (total * 100 / length) : 0;
                    // A report is published only when the percent changes, which keeps updates to
                    // about 101 at most.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        publishProgress("" + percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel ends the loop without an exception, so done stays false here and the
            // partial file is removed.
            done = !isCancelled();
        } catch (Exception e) {
            Trace.e(TAG, "Clip download failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done && file.exists()) {
                file.delete();
            }
        }
        return done ? file.getAbsolutePath() : null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first update passes true, asking the responder to replace its spinner with the
        // progress bar.
        responder.onProgressUpdate(values[0], !progressShown);
        progressShown = true;
    }

    @Override
    protected void onPostExecute(String filePath) {
        // This is still true when nothing was ever published, as after a failure before the first
        // read or with an empty body.
        responder.onPostExecute(filePath, !progressShown);
    }
}
