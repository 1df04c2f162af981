/*
 * A MediaChannelResult that holds only the Status passed to its constructor and returns it from
 * getStatus.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class zzbh implements RemoteMediaPlayer.MediaChannelResult {

   private Status zzakB;

   zzbh(RemoteMediaPlayer.zzb request, Status status) {
      this.zzakB = status;
   }

   @Override
   public final Status getStatus() {
      return this.zzakB;
   }
}
