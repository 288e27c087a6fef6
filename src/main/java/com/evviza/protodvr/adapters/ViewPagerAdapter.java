/*
 * Maps each pager position to a new fragment for that page. Only the photo-list and settings
 * positions are matched by name; everything else falls to the video page.
 */
package com.evviza.protodvr.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evviza.protodvr.activities.DVRBrowsingActivity;
import com.evviza.protodvr.fragments.PhotoPreviewFragment;
import com.evviza.protodvr.fragments.SettingsFragment;
import com.evviza.protodvr.fragments.VideoPreviewFragment;

/**
 * The browse screen's pages, in the order of DVRBrowsingActivity's positions. The fragments get
 * their user-visible hint, which VideoPreviewFragment reads.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case DVRBrowsingActivity.PHOTO_LIST_FRAGMENT:
                return new PhotoPreviewFragment();
            case DVRBrowsingActivity.SETTINGS_FRAGMENT:
                return new SettingsFragment();
            // Any position other than the photo list and settings, including the video page, gets
            // a VideoPreviewFragment.
            default:
                return new VideoPreviewFragment();
        }
    }

    @Override
    public int getCount() {
        // The page count is fixed at three. Raising it without adding a new case would only add
        // more video pages.
        return 3;
    }
}
