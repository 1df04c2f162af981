package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends a zzaqP request carrying the custom JSON data, with 0, -1, null, -1 and null as the other
 * arguments, under the player's lock and with the caller's client bound on zzaqQ only while
 * sending.
 */
final class zzar extends RemoteMediaPlayer.zzb {
    private GoogleApiClient zzaqW;
    private JSONObject zzarc;
    private RemoteMediaPlayer zzaqV;

    zzar(RemoteMediaPlayer player, GoogleApiClient client, JSONObject customData) {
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
                this.zzaqV.zzaqP.zza(this.zzarw, 0, -1, null, -1, null, this.zzarc);
            } catch (IOException | zzayr e) {
                // Either send failure becomes a result with status code 2100 instead of
                // propagating out of zza.
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.zzaqV.zzaqQ.zzb(null);
            }
        }
    }
}
