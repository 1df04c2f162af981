/*
 * Asks the client to launch the application id stored at construction, passing launch options and
 * this call itself to the client's zza.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.internal.zzaxx;

final class zzg extends Cast.zza {

   private String zzaoR;


   @Override
   public final void zza(zzaxx client) throws RemoteException {
      try {
         String applicationId = this.zzaoR;
         // Launch without relaunching an application that is already running.
         LaunchOptions options = new LaunchOptions();
         options.setRelaunchIfRunning(false);
         client.zza(applicationId, options, this);
      } catch (IllegalStateException e) {
         // An IllegalStateException from the client ends this call with code 2001.
         this.zzad(2001);
      }
   }

   protected zzg(String applicationId) {
      super(null);
      this.zzaoR = applicationId;
   }
}
