/*
 * Runs a sign-in request: given the connected client, it casts it to zzd, takes the zzt service
 * from zzrf and calls it with a zzg callback wrapping this call plus the stored options.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzf extends zzl {
    zzy zzamm;
    GoogleSignInOptions zzamn;

    @Override
    protected final void zza(Api.zzb client) throws RemoteException {
        ((zzt) ((zzd) client).zzrf()).zza(new zzg(this), this.zzamn);
    }

    @Override
    protected final Result zzb(Status status) {
        // A failure result carries no account, only the status.
        return new GoogleSignInResult(null, status);
    }

    protected zzf() {
        super(null);
    }
}
