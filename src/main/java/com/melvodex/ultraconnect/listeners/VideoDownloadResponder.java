/*
 * Callbacks for a download's start, its progress and its finished file path, plus a method that
 * returns a file string.
 */
package com.melvodex.ultraconnect.listeners;

public interface VideoDownloadResponder {

    void onPreExecute();

    void onPostExecute(String filePath, boolean showSpinnerDialog);

    void onProgressUpdate(String percent, boolean showSpinnerDialog);

    String getClipAppFile();
}
