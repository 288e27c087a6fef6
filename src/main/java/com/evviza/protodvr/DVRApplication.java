/*
 * Application subclass that creates one settings object and one Room database named "favorites"
 * when the process starts, and keeps them for the life of the process. It also registers the
 * notification channel used for recording notifications. The getters just return the fields, so
 * they give null if called before onCreate has run.
 */
package com.evviza.protodvr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.evviza.protodvr.data.FavoritesDatabase;
import com.evviza.protodvr.settings.DvrSettings;

public class DVRApplication extends MultiDexApplication {
    private DvrSettings dvrSettings;
    private FavoritesDatabase favoritesDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        this.dvrSettings = new DvrSettings(this);
        this.favoritesDatabase = Room.databaseBuilder(this, FavoritesDatabase.class, "favorites").build();
        createNotificationChannel();
    }

    /**
     * Notification channels exist only from API 26 (O); on older versions nothing is created and
     * notifications need no channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used when posting recording notifications.
            NotificationChannel channel = new NotificationChannel("videoRecordingServiceChannel", "Video Recording Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    public DvrSettings getDvrSettings() {
        return this.dvrSettings;
    }

    public FavoritesDatabase getFavoritesDatabase() {
        return this.favoritesDatabase;
    }
}
