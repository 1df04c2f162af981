package com.melvodex.ultraconnect.listeners;

/**
 * Callback for the outcome of a dealer information download; each call carries a message string.
 */
public interface DealerInfoListener {
    void onDealerInfoDownloaded(String message);
    void onDealerInfoDownloadFailed(String message);
}
