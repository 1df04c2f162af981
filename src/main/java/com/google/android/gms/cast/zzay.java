package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends a two-argument zzaqP.zza request with the inherited zzarw value and custom JSON data, with
 * the caller's client bound on zzaqQ only for the duration of the send.
 */
final class zzay extends RemoteMediaPlayer.zzb {
    private GoogleApiClient zzaqW;
    private JSONObject zzarc;
    private RemoteMediaPlayer zzaqV;

    zzay(RemoteMediaPlayer player, GoogleApiClient client, JSONObject customData) {
        super(null);
        this.zzaqV = player;
        this.zzaqW = client;
        this.zzarc = customData;
    }

    @Override
    protected final void zza(zzaxx client) {
        synchronized (this.zzaqV.mLock) {
            this.zzaqV.zzaqQ.zzb(this.zzaqW);
            try {
                this.zzaqV.zzaqP.zza(this.zzarw, this.zzarc);
            } catch (IOException | zzayr e) {
                // Send failures are caught so the pending result still completes, with status code
                // 2100.
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                // Unbinds the client on every path.
                this.zzaqV.zzaqQ.zzb(null);
            }
        }
    }
}
