/*
 * Runnable that captures a remote-display service and its notification settings. When run, it
 * passes both to a static CastRemoteDisplayLocalService helper, so the call runs on whatever
 * thread executes it.
 */
package com.google.android.gms.cast;

final class zzu implements Runnable {

   private CastRemoteDisplayLocalService zzapJ;
   private CastRemoteDisplayLocalService.NotificationSettings zzapM;

   zzu(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
      this.zzapJ = service;
      this.zzapM = settings;
   }

   @Override
   public final void run() {
      CastRemoteDisplayLocalService service = this.zzapJ;
      CastRemoteDisplayLocalService.NotificationSettings settings = this.zzapM;
      CastRemoteDisplayLocalService.access$7500(service, settings);
   }
}
