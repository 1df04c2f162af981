/*
 * Sends a RemoteMediaPlayer request that has no custom data, holding the player's lock throughout.
 * The caller's GoogleApiClient is bound to zzaqQ only around the call to zzaqP.zza with the
 * request id zzarw.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaxx;

import java.io.IOException;

final class zzbe extends RemoteMediaPlayer.zzb {

   private GoogleApiClient zzaqW;
   private RemoteMediaPlayer zzaqV;

   zzbe(RemoteMediaPlayer player, GoogleApiClient client) {
      super(null);
      this.zzaqV = player;
      this.zzaqW = client;
   }

   @Override
   protected final void zza(zzaxx client) {
      synchronized(this.zzaqV.mLock) {
         // The API client is only bound while the request is being sent.
         this.zzaqV.zzaqQ.zzb(this.zzaqW);

         try {
            this.zzaqV.zzaqP.zza(this.zzarw);
         } catch (IOException e) {
            this.setResult((RemoteMediaPlayer.MediaChannelResult)this.zzb(new Status(2100)));
            // The finally block still unbinds the client before this return leaves the method.
            return;
         } finally {
            this.zzaqV.zzaqQ.zzb(null);
         }

      }
   }
}
