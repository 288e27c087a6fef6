/*
 * Holds one clip's values; only the favourite flag can change after construction. It travels
 * through a Parcel: writeToParcel writes date, duration, path, name and a favourite byte, and the
 * Parcel constructor reads them back in that same order.
 */
package com.evviza.protodvr.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recorded clip as the video list shows it: the day it belongs to ("MM-dd-yyyy"), its length
 * in milliseconds, where it lies and whether it is a favourite.
 */
public class VideoFile implements Parcelable {
    private final String date;
    private final long duration;
    private final String filePath;
    private final String fileName;
    /**
     * This is the only mutable field; the video list flips it on a star tap before the database
     * write has finished.
     */
    private boolean favorite;

    public VideoFile(String date, long duration, String filePath, String fileName, boolean favorite) {
        this.date = date;
        this.duration = duration;
        this.filePath = filePath;
        this.fileName = fileName;
        this.favorite = favorite;
    }

    protected VideoFile(Parcel in) {
        // Java evaluates the arguments from left to right, so the reads follow writeToParcel's
        // order; reordering either side would mix up the fields.
        this(in.readString(), in.readLong(), in.readString(), in.readString(), in.readByte() != 0);
    }

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };

    public long getDuration() {
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeLong(duration);
        dest.writeString(filePath);
        dest.writeString(fileName);
        // The boolean is written as the byte 1 or 0, and the constructor takes any nonzero byte as
        // true.
        dest.writeByte((byte) (favorite ? 1 : 0));
    }
}
