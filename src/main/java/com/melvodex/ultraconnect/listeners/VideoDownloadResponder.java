package com.melvodex.ultraconnect.listeners;

/**
 * Callbacks for a clip download, from start through progress updates to the final result.
 */
public interface VideoDownloadResponder {

    void onPreExecute();

    void onPostExecute(String result, boolean error);

    void onProgressUpdate(String message, boolean clearText);

    String getClipAppFile();
}
