/*
 * Works the video list adapter through the browse screen. The star button on a clip row toggles
 * the clip both in the stored favourites and on the clip itself. The delete button removes the
 * clip's file, empties the list and reveals the empty layout.
 */
package com.evviza.protodvr.adapters;

import static com.evviza.protodvr.Fixtures.browse;
import static com.evviza.protodvr.Fixtures.clip;
import static com.evviza.protodvr.Fixtures.favorites;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.DVRBrowsingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExpandableAdapterTest {

    @Test
    public void theStarStoresAndRemovesTheFavourite() throws Exception {
        clip("a.mp4", 1000000, "5000");
        ExpandableListView list = browse().get().findViewById(R.id.video_list_view);
        ExpandableAdapter adapter = (ExpandableAdapter) list.getExpandableListAdapter();

        // A fresh child view is built for each click, so the second click sees the state the first
        // one left behind.
        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.favorite_button).performClick();
        assertTrue(favorites().contains("a.mp4"));
        assertTrue(adapter.getChild(0, 0).isFavorite());

        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.favorite_button).performClick();
        assertFalse(favorites().contains("a.mp4"));
        assertFalse(adapter.getChild(0, 0).isFavorite());
    }

    @Test
    public void deletingTheLastClipRemovesItsFileAndShowsTheEmptyLayout() throws Exception {
        File clip = clip("a.mp4", 1000000, "5000");
        DVRBrowsingActivity activity = browse().get();
        ExpandableListView list = activity.findViewById(R.id.video_list_view);
        ExpandableAdapter adapter = (ExpandableAdapter) list.getExpandableListAdapter();
        // With one clip present the empty layout starts hidden, so its later visibility can only
        // come from the delete.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_vids).getVisibility());

        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.delete_button).performClick();
        assertFalse(clip.exists());
        // Removing the only child also removes its day group.
        assertEquals(0, adapter.getGroupCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_vids).getVisibility());
    }
}
