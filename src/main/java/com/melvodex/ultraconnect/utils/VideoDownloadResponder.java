/*
 * Declares start, progress and completion callbacks plus getClipAppFile for a download listener.
 */
package com.melvodex.ultraconnect.utils;

public interface VideoDownloadResponder {
    public void onPreExecute();

    public void onPostExecute(String filePath, boolean showSpinnerDialog);

    public void onProgressUpdate(String percent, boolean showSpinnerDialog);

    public String getClipAppFile();
}
