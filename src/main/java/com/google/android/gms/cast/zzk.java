/*
 * Hands this call, with a fixed string argument, to the client's zza. An IllegalStateException
 * from the client ends the call with code 2001.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayi;

final class zzk extends zzayi {

   @Override
   public final void zza(zzaxx client) throws RemoteException {
      try {
         client.zza("", this);
      } catch (IllegalStateException e) {
         this.zzad(2001);
      }
   }

   protected zzk() {
      super(null);
   }
}
