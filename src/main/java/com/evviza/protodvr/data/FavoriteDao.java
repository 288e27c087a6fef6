/*
 * Room access to the favourites table: read every stored name, insert one name, delete by name.
 */
package com.evviza.protodvr.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavoriteDao {
    @Query("SELECT fileName FROM favorites")
    List<String> getAll();

    /**
     * With IGNORE, inserting a name that is already stored keeps the existing row and raises no
     * error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(Favorite favorite);

    /**
     * Deleting a name that is not stored changes nothing.
     */
    @Query("DELETE FROM favorites WHERE fileName = :fileName")
    void delete(String fileName);
}
