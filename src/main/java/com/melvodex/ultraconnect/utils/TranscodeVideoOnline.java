/*
 * Downloads the file at a URL to a local path on a background thread while driving the activity's
 * progress dialog. onPreExecute shows and resets the dialog. doInBackground streams the response
 * body to the file in 4096-byte chunks and publishes percentages, which onProgressUpdate passes to
 * the dialog. onPostExecute hides the dialog and hands the result to the activity's
 * callbackSaveOrShare: the file path on success, or null on any failure, after deleting the file.
 * The activity's pDialog must exist before execute is called.
 */
package com.melvodex.ultraconnect.utils;

import android.os.AsyncTask;

import com.melvodex.ultraconnect.activities.VLCMediaPlayerActivity;
import com.melvodex.ultrasyncplus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TranscodeVideoOnline extends AsyncTask<String, Integer, String> {
    private final String TAG = "TranscodeVideoOnline";
    private VLCMediaPlayerActivity activity;

    public TranscodeVideoOnline(VLCMediaPlayerActivity activity){
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.pDialog.show();
        activity.pDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.downloading));
        activity.pDialog.setProgress(0);
    }

    @Override
    protected String doInBackground(String... strings) {
        // Expects the source URL first and the destination path second; both are read before the
        // try block, so a missing argument is not caught by the handler below.
        String urlString = strings[0];
        String filePath = strings[1];
        Trace.d(TAG, "Download from URL: "+ urlString);
        String returnVal = null;
        boolean downloaded = false;
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection httpConn = null;
        try {
            URL urlFile = new URL(urlString);
            httpConn = (HttpURLConnection) urlFile.openConnection();
            // Both timeouts are in milliseconds: 25 seconds between reads and 30 seconds to
            // connect.
            httpConn.setReadTimeout(25000);
            httpConn.setConnectTimeout(30000);

            int responseCode = httpConn.getResponseCode();

            // Any status other than 200 leaves downloaded false, so the finally block deletes any
            // file already at filePath and null is returned.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String disposition = httpConn.getHeaderField("Content-Disposition");
                String contentType = httpConn.getContentType();
                // Returns -1 when the server sends no length, which turns off percent updates
                // below.
                int contentLength = httpConn.getContentLength();

                is = httpConn.getInputStream();//Connection Input Stream
                fos = new FileOutputStream(filePath);

                Trace.d(TAG, "Content-Type : " + contentType);
                Trace.d(TAG, "Content-Disposition : " + disposition);
                Trace.d(TAG, "Content-Length : " + contentLength);
                Trace.d(TAG, "fileName : " + filePath);

                byte buffer[] = new byte[4096];
                int byteCount;
                long total = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);//Write the data to file
                    total += byteCount;
                    // Percent is bytes so far over the reported length, e.g. 2048 of 4096 gives
                    // 50. Without a reported length there is no percent to show.
                    if (contentLength > 0)
                        publishProgress((int)((total*100)/contentLength));
                }

                Trace.d(TAG, "File downloaded");
                downloaded = true;
                returnVal = filePath;
            }
        } catch (Exception e) {
            Trace.e(TAG, e.getMessage());
        }finally {
            // A failed close counts as a failed download, so even a fully read body yields null
            // and its file is deleted.
            if (fos != null ) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Trace.e(TAG, "Failed to output to file");
                    downloaded = false;
                    returnVal = null;
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Trace.e(TAG, "Failed to close connection");
                }
            }

            if (httpConn != null) {
                httpConn.disconnect();
            }

            // Runs after the streams and connection are closed, so a partly written file can be
            // removed.
            if (!downloaded) {
                File dlFile = new File(filePath);
                if (dlFile.exists()) {
                    dlFile.delete();
                }
            }
        }

        return returnVal;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values holds the single percent passed to publishProgress, from 0 to 100.
        activity.pDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String downloadedFile) {
        // Sets 100 even when the download failed; the callback must handle a null downloadedFile.
        activity.pDialog.setProgress(100);
        activity.pDialog.hide();
        activity.callbackSaveOrShare(downloadedFile);
    }

}
