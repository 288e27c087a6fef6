package com.evviza.protodvr;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.evviza.protodvr.activities.DVRBrowsingActivity;
import com.evviza.protodvr.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Shared set-up of the tests: the app, its folders, files made for a run and background work. */
public final class Fixtures {
    private Fixtures() {
    }

    public static DVRApplication app() {
        return (DVRApplication) RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void idle() {
        // Runs queued main-thread work, such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AsyncTasks run on a worker thread that is waited for (Room refuses the main thread). */
    public static void runTasksInline() {
        // Each task runs on its own thread while the caller blocks, so work is finished when
        // execute returns. onPostExecute still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(task -> offMain(() -> {
            task.run();
            return null;
        }));
    }

    public static <T> T offMain(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            // A failure inside the work fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** FileProvider keeps the roots of the first test's folders in a static cache: forget them. */
    public static void clearFileProviderCache() throws ReflectiveOperationException {
        // Reads a private field by name, so it breaks if the library renames it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static Set<String> favorites() {
        // A Room query, so it runs off the main thread.
        return offMain(() -> new HashSet<>(app().getFavoritesDatabase().favoriteDao().getAll()));
    }

    public static File dir(String name) {
        return new File(FileUtils.getFullPath(name, app()));
    }

    /** A clip of 1500 bytes in the videos folder whose duration the metadata reader knows. */
    public static File clip(String name, long modified, String duration) throws IOException {
        // The content is 1500 zero bytes, not a real video; the duration comes only from the
        // shadow.
        File clip = file(dir("/videos/"), name, 1500, modified);
        // The data source must match how the code under test opens the file, a file Uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.fromFile(clip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        return clip;
    }

    /** The browse screen, opened on its first page once the video list is loaded. */
    public static ActivityController<DVRBrowsingActivity> browse() {
        // Tasks are inlined before setup so the list loads during it; idle() then delivers the
        // result.
        runTasksInline();
        ActivityController<DVRBrowsingActivity> controller = Robolectric.buildActivity(DVRBrowsingActivity.class).setup();
        idle();
        return controller;
    }

    /** A file of the given size, last modified at the given time. */
    public static File file(File dir, String name, int bytes, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // Set after writing, because the write itself updates the modification time.
        file.setLastModified(modified);
        return file;
    }
}
