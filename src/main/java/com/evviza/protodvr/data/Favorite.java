package com.evviza.protodvr.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A favourite clip, known by its file name.
 */
@Entity(tableName = "favorites")
public class Favorite {
    /**
     * The file name is the key, so a clip is a favourite at most once.
     */
    @PrimaryKey
    @NonNull
    public String fileName;

    public Favorite(@NonNull String fileName) {
        this.fileName = fileName;
    }
}
