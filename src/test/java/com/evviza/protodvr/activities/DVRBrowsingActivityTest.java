/*
 * Checks that the browse screen's bottom navigation drives a three-page ViewPager, where each page
 * has its own fragment type and action bar title. It also checks that the camera item and Up leave
 * the screen, and that the selected tab survives recreation.
 */
package com.evviza.protodvr.activities;

import static com.evviza.protodvr.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evviza.protodvr.R;
import com.evviza.protodvr.fragments.PhotoPreviewFragment;
import com.evviza.protodvr.fragments.SettingsFragment;
import com.evviza.protodvr.fragments.VideoPreviewFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DVRBrowsingActivityTest {
    /**
     * ITEMS, PAGES and TITLES are parallel arrays indexed by pager position: 0 is videos, 1 is
     * photos and 2 is settings.
     */
    private static final int[] ITEMS = {R.id.recording_list, R.id.photos_list, R.id.bottom_settings};
    private static final Class<?>[] PAGES = {VideoPreviewFragment.class, PhotoPreviewFragment.class, SettingsFragment.class};
    private static final String[] TITLES = {"Videos", "Photos", "Settings"};

    /**
     * Selecting an item posts work to the main looper, so idle() has to run before the page can be
     * checked.
     */
    private static void select(DVRBrowsingActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    private static void assertPage(DVRBrowsingActivity activity, int position) {
        assertEquals(position, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and that
        // tag is how the fragment at a position is found.
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        assertEquals(PAGES[position], page.getClass());
        assertEquals(TITLES[position], activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void bottomNavigationShowsThePagesInOrderWithTheirTitles() {
        DVRBrowsingActivity activity = Robolectric.buildActivity(DVRBrowsingActivity.class).setup().get();
        assertPage(activity, 0);
        // Counting down from 2 makes every selection a real change of page, including the final
        // move back to 0, which the starting state alone would not exercise.
        for (int position = 2; position >= 0; position--) {
            select(activity, ITEMS[position]);
            assertPage(activity, position);
        }
    }

    @Test
    public void cameraItemOpensTheCameraScreenAndUpCloses() {
        DVRBrowsingActivity activity = Robolectric.buildActivity(DVRBrowsingActivity.class).setup().get();
        select(activity, R.id.open_recording);
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Up is simulated by passing the home id straight to onOptionsItemSelected.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTabShownBeforeRecreationIsShownAgain() {
        ActivityController<DVRBrowsingActivity> controller = Robolectric.buildActivity(DVRBrowsingActivity.class).setup();
        select(controller.get(), R.id.photos_list);
        // After recreation the photos page, position 1, must come back rather than the default
        // position 0.
        controller.recreate();
        idle();
        assertPage(controller.get(), 1);
    }
}
