/*
 * Hands this call to the client's zzb. If the client throws IllegalStateException, the call ends
 * with code 2001 instead.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayi;

final class zzj extends zzayi {

   @Override
   public final void zza(zzaxx client) throws RemoteException {
      try {
         client.zzb(this);
      } catch (IllegalStateException e) {
         this.zzad(2001);
      }
   }

   protected zzj() {
      super(null);
   }
}
