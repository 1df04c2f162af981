/*
 * Supplies a PlacePhotoResult carrying the given status and a null second argument from the
 * overridden status hook.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class zze<A extends Api.zze> extends zzm.zzb {
    @Override
    protected final Result zzb(Status status) {
        return new PlacePhotoResult(status, null);
    }
}
