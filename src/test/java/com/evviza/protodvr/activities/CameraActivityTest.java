/*
 * Drives the camera screen under Robolectric. The launcher entry must open it with a Record button
 * and ask for camera, audio and storage permissions in that order. The first start must move clips
 * and photos from the old DCIM folder into the app's own folders exactly once. The videos button
 * must open the browse screen.
 */
package com.evviza.protodvr.activities;

import static com.evviza.protodvr.Fixtures.app;
import static com.evviza.protodvr.Fixtures.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.evviza.protodvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void launcherIntentOpensCameraScreen() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, launch).setup().get();
        assertEquals("Record", ((Button) activity.findViewById(R.id.record_button)).getText().toString());
        // The whole array is compared, so the order of the permissions matters as well as which
        // ones are requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void firstStartMovesTheOldFoldersFilesOnce() throws Exception {
        // Storage permission is granted up front so the first start can move the old files.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File old = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ProtoDVR");
        file(new File(old, "videos"), "clip.mp4", 10, 1000000);
        file(new File(old, "photos"), "photo.jpg", 10, 1000000);
        Robolectric.buildActivity(CameraActivity.class).setup();
        File moved = new File(app().getExternalFilesDir("/videos/"), "clip.mp4");
        // The move finishes after setup returns, so the test polls for up to about two seconds
        // (200 × 10 ms) until the old folder is gone.
        for (int i = 0; i < 200 && old.exists(); i++) Thread.sleep(10);
        assertTrue(moved.exists());
        // The clip was written with modification time 1000000, and the move must keep that time.
        assertEquals(1000000, moved.lastModified());
        assertTrue(new File(app().getExternalFilesDir("/photos/"), "photo.jpg").exists());
        assertFalse(old.exists());
        assertFalse(app().getDvrSettings().isFirstStart());

        // The first-start flag is now cleared, so a second launch must leave a new file in the old
        // folder alone; the fixed 200 ms pause gives any wrongly started move time to act.
        file(new File(old, "videos"), "later.mp4", 10, 1000000);
        Robolectric.buildActivity(CameraActivity.class).setup();
        Thread.sleep(200);
        assertTrue(new File(old, "videos/later.mp4").exists());
    }

    @Test
    public void videosOpensTheBrowseScreen() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        activity.findViewById(R.id.videos_button).performClick();
        assertEquals(DVRBrowsingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
