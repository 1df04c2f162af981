package com.melvodex.ultraconnect.listeners;

/**
 * Callback for the outcome of a dealer information download; success carries the response, failure
 * an error message.
 */
public interface DealerInfoListener {
    void onDealerInfoDownloaded(String response);
    void onDealerInfoDownloadFailed(String message);
}
