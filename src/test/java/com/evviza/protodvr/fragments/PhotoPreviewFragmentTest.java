/*
 * Opens the photos tab and checks that the grid lists only .jpg files, newest modification time
 * first. It also checks that a photo deleted in the viewer disappears from the grid once the
 * viewer's result comes back.
 */
package com.evviza.protodvr.fragments;

import static com.evviza.protodvr.Fixtures.dir;
import static com.evviza.protodvr.Fixtures.file;
import static com.evviza.protodvr.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.DVRBrowsingActivity;
import com.evviza.protodvr.activities.ImageViewerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewFragmentTest {

    @Test
    public void theGridListsPhotosNewestFirstAndLosesOneDeletedInTheViewer() throws Exception {
        File older = file(dir("/photos/"), "older.jpg", 10, 1000000);
        File newer = file(dir("/photos/"), "newer.jpg", 10, 2000000);
        // The .png file is the newest one yet must not be listed, which is why the grid holds two
        // items.
        file(dir("/photos/"), "note.png", 10, 3000000);
        DVRBrowsingActivity activity = Robolectric.buildActivity(DVRBrowsingActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.photos_list);
        idle();
        GridView grid = activity.findViewById(R.id.img_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, grid.getAdapter().getItem(0));
        assertEquals(older, grid.getAdapter().getItem(1));

        // Tapping item 0 opens the viewer on the newest photo.
        grid.performItemClick(grid, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), view.getStringExtra(ImageViewerActivity.PATH));
        // The viewer's result is faked as RESULT_OK carrying the position the grid put in its
        // request, here 0, so the grid drops that entry and only older.jpg remains.
        shadowOf(activity).receiveResult(view, Activity.RESULT_OK,
                new Intent().putExtra(ImageViewerActivity.POSITION, view.getIntExtra(ImageViewerActivity.POSITION, -1)));
        idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(older, grid.getAdapter().getItem(0));
    }
}
