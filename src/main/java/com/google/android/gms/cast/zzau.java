package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends a zzaqP request with a repeat mode and custom JSON data; unlike zzar and zzas it passes 0
 * as the fifth argument and the boxed repeat mode as the sixth.
 */
final class zzau extends RemoteMediaPlayer.zzb {
    private GoogleApiClient zzaqW;
    private JSONObject zzarc;
    private RemoteMediaPlayer zzaqV;
    private int val$repeatMode;

    zzau(RemoteMediaPlayer player, GoogleApiClient client, int repeatMode, JSONObject customData) {
        super(null);
        this.zzaqV = player;
        this.zzaqW = client;
        this.val$repeatMode = repeatMode;
        this.zzarc = customData;
    }

    @Override
    protected final void zza(zzaxx client) {
        synchronized (this.zzaqV.mLock) {
            this.zzaqV.zzaqQ.zzb(this.zzaqW);
            try {
                // Boxing the int lets this argument slot also take null, as in zzar and zzas,
                // which set no repeat mode.
                this.zzaqV.zzaqP.zza(this.zzarw, 0, -1, null, 0, Integer.valueOf(this.val$repeatMode), this.zzarc);
            } catch (IOException | zzayr e) {
                // Status code 2100 becomes this request's result.
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.zzaqV.zzaqQ.zzb(null);
            }
        }
    }
}
