package com.melvodex.ultraconnect.models;

import android.os.Parcelable;

/**
 * Base of the stored models: a Parcelable record identified by its database row id.
 */
public abstract class BaseModel implements Parcelable {

    public abstract long getId();

    public abstract void setId(long value);
}
