/*
 * Plain tab descriptor holding an int tag, a label and an icon name, whose setters trim input and
 * replace null with defaults.
 */
package com.melvodex.ultraconnect.models;

public class Tabs {

    private String mIcon;
    private int mTag;
    private String mText;

    public void setTag(int value) {
        this.mTag = value;
    }

    public int getTag() {
        return mTag;
    }

    public void setText(String value) {
        // Null becomes an empty label, so getText is non-null after any setText call.
        if (value == null) {
            mText = "";
        } else {
            this.mText = value.trim();
        }
    }

    public String getText() {
        return mText;
    }

    public void setIcon(String value) {
        if (value == null) {
            // Null falls back to the "users" icon name.
            mIcon = "users";
        } else {
            this.mIcon = value.trim();
        }
    }

    public String getIcon() {
        return mIcon;
    }
}
