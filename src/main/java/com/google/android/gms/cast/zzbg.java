/*
 * Turns replies for one RemoteMediaPlayer request into that request's result. A reply's code and
 * optional JSON payload become a zzc result, while zzx completes the request with status 2103
 * instead.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayt;

import org.json.JSONObject;

final class zzbg implements zzayt {

   private RemoteMediaPlayer.zzb zzarx;

   zzbg(RemoteMediaPlayer.zzb request) {
      this.zzarx = request;
   }

   @Override
   public final void zza(long requestId, int code, Object data) {
      JSONObject customData = null;
      // A payload that is not a JSONObject, including null, leaves the custom data null.
      if(data instanceof JSONObject) {
         customData = (JSONObject)data;
      }

      Status status = new Status(code);
      RemoteMediaPlayer.zzc result = new RemoteMediaPlayer.zzc(status, customData);
      this.zzarx.setResult(result);
   }

   @Override
   public final void zzx(long requestId) {
      RemoteMediaPlayer.zzb request = this.zzarx;
      Status status = new Status(2103);
      RemoteMediaPlayer.MediaChannelResult mediaChannelResult = (RemoteMediaPlayer.MediaChannelResult)request.zzb(status);
      this.zzarx.setResult(mediaChannelResult);
   }
}
