/*
 * Checks the video list on the browse screen. Clips are grouped by day, newest day first, under
 * readable dates, and each row shows name, duration and size. A tap opens the clip in an external
 * player through the app's file provider. The empty layout must show even when the screen was
 * paused during the scan, and a recreated screen must reuse the list it had instead of scanning
 * again.
 */
package com.evviza.protodvr.fragments;

import static com.evviza.protodvr.Fixtures.browse;
import static com.evviza.protodvr.Fixtures.clip;
import static com.evviza.protodvr.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evviza.protodvr.Fixtures;
import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.DVRBrowsingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewFragmentTest {
    /**
     * Both times are at noon, which leaves room for offsets such as MARCH_8 + 1000 ms to stay on
     * the same day.
     */
    private static final long MARCH_7 = time(2021, Calendar.MARCH, 7);
    private static final long MARCH_8 = time(2021, Calendar.MARCH, 8);

    private static long time(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Reads the text of the TextView with the given id inside a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void clipsAreGroupedByDayUnderReadableDates() throws Exception {
        // The last argument is the clip's duration in milliseconds, and 61000 ms is expected to
        // show as 00:01:01 below.
        clip("a.mp4", MARCH_7, "61000");
        clip("b.mp4", MARCH_8, "5000");
        clip("c.mp4", MARCH_8 + 1000, "7000");
        // This 10-byte file is not a readable clip: it must be left out of the list, since March 8
        // shows only b and c, yet it must not be deleted.
        File unreadable = Fixtures.file(Fixtures.dir("/videos/"), "broken.mp4", 10, MARCH_8);
        ExpandableListView list = browse().get().findViewById(R.id.video_list_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // There are two days: March 8 holds b and c, and March 7 holds a.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("March 08, 2021", text(adapter.getGroupView(0, false, null, list), R.id.group_title));
        assertEquals("March 07, 2021", text(adapter.getGroupView(1, false, null, list), R.id.group_title));
        assertEquals(2, adapter.getChildrenCount(0));
        // Group 1 is March 7, and its only child is a.mp4.
        View row = adapter.getChildView(1, 0, true, null, list);
        assertEquals("a.mp4", text(row, R.id.video_name));
        assertEquals("00:01:01", text(row, R.id.video_duration));
        assertEquals("1.5 kB", text(row, R.id.video_size));
        assertTrue(unreadable.exists());
    }

    @Test
    public void tappingAClipOpensItInAPlayer() throws Exception {
        Fixtures.clearFileProviderCache();
        clip("a.mp4", MARCH_7, "61000");
        DVRBrowsingActivity activity = browse().get();
        ExpandableListView list = activity.findViewById(R.id.video_list_view);
        // After group 0 is expanded, flat position 0 is the group header and position 1 is its
        // first clip.
        list.expandGroup(0);
        list.performItemClick(list, 1, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("com.evviza.protodvr.provider", play.getData().getAuthority());
        assertTrue(play.getData().getPath().endsWith("/videos/a.mp4"));
    }

    @Test
    public void withoutClipsTheEmptyStateShowsAlsoAfterLeavingDuringTheScan() {
        // The replacement executor drops every task, so the scan begun during setup never
        // completes.
        ShadowPausedAsyncTask.overrideExecutor(scan -> { });
        ActivityController<DVRBrowsingActivity> controller = Robolectric.buildActivity(DVRBrowsingActivity.class).setup();
        // Tasks run inline again, so the scan started on resume finishes at once and finds no
        // clips.
        Fixtures.runTasksInline();
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.empty_vids).getVisibility());
    }

    @Test
    public void theListIsRestoredAfterRecreationWithoutAnotherScan() throws Exception {
        // a.mp4 exists before the first scan, while b.mp4 is written only after it.
        clip("a.mp4", MARCH_7, "61000");
        ActivityController<DVRBrowsingActivity> controller = browse();
        clip("b.mp4", MARCH_8, "5000");
        controller.recreate();
        idle();
        ExpandableListAdapter adapter = ((ExpandableListView) controller.get().findViewById(R.id.video_list_view))
                .getExpandableListAdapter();
        // A single group holding a.mp4 shows that the recreated list came from saved state; a new
        // scan would also have found b.mp4 on another day.
        assertEquals(1, adapter.getGroupCount());
        assertEquals("a.mp4", text(adapter.getChildView(0, 0, true, null, null), R.id.video_name));
    }
}
