package com.evviza.protodvr.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The favourite clips' names; Room generates the implementation.
 */
@Database(entities = {Favorite.class}, version = 1, exportSchema = false)
public abstract class FavoritesDatabase extends RoomDatabase {
    // Room, version 1, no exported schema: changing Favorite needs a version raise and a
    // migration.
    public abstract FavoriteDao favoriteDao();
}
