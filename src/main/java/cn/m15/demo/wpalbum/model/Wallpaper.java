/*
 * Holds one wallpaper's image URL and makes it Parcelable so it can be put in a Bundle or Intent;
 * the parcel carries just that one string.
 */
package cn.m15.demo.wpalbum.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One wallpaper of an album; mSource is its image URL.
 */
public class Wallpaper implements Parcelable {
    public String mSource;

    public Wallpaper(String source) {
        mSource = source;
    }

    /**
     * Reads back the string writeToParcel wrote; CREATOR uses this to rebuild the object.
     */
    protected Wallpaper(Parcel in) {
        mSource = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSource);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<Wallpaper> CREATOR = new Creator<Wallpaper>() {
        @Override
        public Wallpaper createFromParcel(Parcel in) {
            return new Wallpaper(in);
        }

        @Override
        public Wallpaper[] newArray(int size) {
            return new Wallpaper[size];
        }
    };
}
