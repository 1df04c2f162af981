/*
 * Runs a call that hands the zzt service, taken from the zzd client, a zzi callback wrapping
 * itself plus the client's zzmI value.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzh extends zzl {
    @Override
    protected final void zza(Api.zzb client) throws RemoteException {
        zzd signInClient = (zzd) client;
        ((zzt) signInClient.zzrf()).zzb(new zzi(this), signInClient.zzmI());
    }

    @Override
    protected final Result zzb(Status status) {
        // Status is itself a Result, so a failure returns it without a wrapper.
        return status;
    }

    protected zzh() {
        super(null);
    }
}
