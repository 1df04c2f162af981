/*
 * Sends a RemoteMediaPlayer request that carries custom JSON data. It holds the player's lock
 * throughout, binds the caller's GoogleApiClient to zzaqQ, sends the request id zzarw and the data
 * through zzaqP.zzc, and then unbinds the client.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

final class zzba extends RemoteMediaPlayer.zzb {

   private JSONObject zzarc;

   private GoogleApiClient zzaqW;
   private RemoteMediaPlayer zzaqV;

   zzba(RemoteMediaPlayer player, GoogleApiClient client, JSONObject customData) {
      super(null);
      this.zzaqV = player;
      this.zzaqW = client;
      this.zzarc = customData;
   }

   @Override
   protected final void zza(zzaxx client) {
      synchronized(this.zzaqV.mLock) {
         // The API client is only bound while the message is being sent.
         this.zzaqV.zzaqQ.zzb(this.zzaqW);

         try {
            this.zzaqV.zzaqP.zzc(this.zzarw, this.zzarc);
         } catch (IOException e) {
            // Either an IOException or a zzayr from the send completes this request at once with
            // status 2100.
            this.setResult((RemoteMediaPlayer.MediaChannelResult)this.zzb(new Status(2100)));
         } catch (zzayr e) {
            this.setResult((RemoteMediaPlayer.MediaChannelResult)this.zzb(new Status(2100)));
         } finally {
            // This runs on every path, so zzaqQ does not stay bound after a throw.
            this.zzaqV.zzaqQ.zzb(null);
         }

      }
   }
}
