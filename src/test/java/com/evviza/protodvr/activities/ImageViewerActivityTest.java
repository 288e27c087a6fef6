/*
 * Opens the photo viewer with a file path and a list position in its intent. It then checks the
 * title, the share intent and the delete flow. The delete flow reports the same position back only
 * when the file was really deleted.
 */
package com.evviza.protodvr.activities;

import static com.evviza.protodvr.Fixtures.dir;
import static com.evviza.protodvr.Fixtures.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evviza.protodvr.Fixtures;
import com.evviza.protodvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    /**
     * Position 3 is arbitrary; it only has to come back unchanged in the result.
     */
    private static ImageViewerActivity open(File photo) {
        Intent intent = new Intent().putExtra(ImageViewerActivity.PATH, photo.getAbsolutePath())
                .putExtra(ImageViewerActivity.POSITION, 3);
        return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
    }

    @Test
    public void thePhotoIsTitledSharedAndDeleted() throws Exception {
        Fixtures.clearFileProviderCache();
        File photo = file(dir("/photos/"), "photo.jpg", 10, 1000000);
        ImageViewerActivity activity = open(photo);
        assertEquals("photo.jpg", activity.getSupportActionBar().getTitle().toString());

        activity.findViewById(R.id.share_photo).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a content URI under the app's FileProvider authority.
        assertEquals("com.evviza.protodvr.provider", stream.getAuthority());

        activity.findViewById(R.id.delete_photo).performClick();
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
        // A successful delete returns RESULT_OK together with the position, so the caller can drop
        // that item.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra(ImageViewerActivity.POSITION, -1));
    }

    @Test
    public void aFailedDeleteReturnsNoResultAndNoPathCloses() {
        // This file is never created, so the delete fails.
        ImageViewerActivity activity = open(new File(dir("/photos/"), "gone.jpg"));
        activity.findViewById(R.id.delete_photo).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        // An intent with no path makes the viewer finish at once.
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class, new Intent()).setup().get().isFinishing());
    }
}
