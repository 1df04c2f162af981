/*
 * Sends the given track-ID array through the player's zzaqP channel, tagged with the inherited
 * zzarw value, while the caller's client is bound on zzaqQ.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

final class zzaj extends RemoteMediaPlayer.zzb {
    private long[] zzaqX;
    private GoogleApiClient zzaqW;
    private RemoteMediaPlayer zzaqV;

    zzaj(RemoteMediaPlayer player, GoogleApiClient client, long[] trackIds) {
        super(null);
        this.zzaqV = player;
        this.zzaqW = client;
        this.zzaqX = trackIds;
    }

    @Override
    protected final void zza(zzaxx client) {
        // The player's lock keeps another request from rebinding zzaqQ between this request's
        // binding and clearing.
        synchronized (this.zzaqV.mLock) {
            this.zzaqV.zzaqQ.zzb(this.zzaqW);
            try {
                this.zzaqV.zzaqP.zza(this.zzarw, this.zzaqX);
            } catch (IOException | zzayr e) {
                // The request could not be sent; report a failed status.
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                // Runs even after a failed send, so no later request sees this client.
                this.zzaqV.zzaqQ.zzb(null);
            }
        }
    }
}
