/*
 * Session callback for when the remote display ends. It passes a message containing the ending
 * status code to zzapq.zzb, then calls a static service helper with false.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class zzv implements CastRemoteDisplay.CastRemoteDisplaySessionCallbacks {

   zzv(CastRemoteDisplayLocalService service) {}

   @Override
   public final void onRemoteDisplayEnded(Status status) {
      String message = String.format("Cast screen has ended: %d", status.getStatusCode());
      CastRemoteDisplayLocalService.zzapq.zzb(message);
      CastRemoteDisplayLocalService.access$7000(false);
   }
}
