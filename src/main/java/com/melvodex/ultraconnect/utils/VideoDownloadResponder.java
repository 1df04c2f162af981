package com.melvodex.ultraconnect.utils;

/**
 * Callbacks matching the stages of a video download task.
 */
public interface VideoDownloadResponder {
    public void onPreExecute();

    public void onPostExecute(String result, boolean supportSharing);

    public void onProgressUpdate(String result, boolean isReset);

    public String getClipAppFile();
}
