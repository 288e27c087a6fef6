/*
 * Pairs a day key with one clip and writes both into a Parcel: first the key as a string, then the
 * clip as a nested parcelable.
 */
package com.evviza.protodvr.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A clip with the day it is grouped under, so the grouped video list fits in a Bundle.
 */
public class VideoKeyValuePair implements Parcelable {
    private final String key;
    private final VideoFile value;

    public VideoKeyValuePair(String key, VideoFile value) {
        this.key = key;
        this.value = value;
    }

    protected VideoKeyValuePair(Parcel in) {
        // VideoFile's class loader lets readParcelable find its CREATOR. The read order, key then
        // value, has to match writeToParcel.
        this(in.readString(), in.readParcelable(VideoFile.class.getClassLoader()));
    }

    public static final Creator<VideoKeyValuePair> CREATOR = new Creator<VideoKeyValuePair>() {
        @Override
        public VideoKeyValuePair createFromParcel(Parcel in) {
            return new VideoKeyValuePair(in);
        }

        @Override
        public VideoKeyValuePair[] newArray(int size) {
            return new VideoKeyValuePair[size];
        }
    };

    public String getKey() {
        return key;
    }

    public VideoFile getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        // writeParcelable records the clip's class along with its fields, and that is what the
        // constructor's readParcelable relies on.
        dest.writeParcelable(value, flags);
    }
}
