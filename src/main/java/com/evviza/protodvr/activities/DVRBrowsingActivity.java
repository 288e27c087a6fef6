/*
 * A screen with three pages (videos, photos, settings) in a ViewPager, kept in step with a bottom
 * navigation bar that also has an item for opening the camera screen. Picking a bar item sets
 * adapterPosition and moves the pager. Swiping to a page sets adapterPosition and selects the
 * matching bar item, which runs the bar listener as well. adapterPosition picks the action bar
 * title and is saved in the instance state, so a recreated screen reopens the same page. The page
 * constants double as pager indices.
 */
package com.evviza.protodvr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evviza.protodvr.R;
import com.evviza.protodvr.adapters.ViewPagerAdapter;

public class DVRBrowsingActivity extends AppCompatActivity {
    private static final String CURRENT_ADAPTER_POS = "adapter_pos";
    public static final int PHOTO_LIST_FRAGMENT = 1;
    public static final int SETTINGS_FRAGMENT = 2;
    public static final int VIDEO_LIST_FRAGMENT = 0;
    private ActionBar actionBar;
    private BottomNavigationView bottomNavigationView;
    private ViewPager viewPager;
    /**
     * -1 means no page has been chosen yet; getIdByPosition maps it to the recording list, so a
     * fresh start opens the videos page.
     */
    private int adapterPosition = -1;
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_browsing_layout);
        this.viewPager = findViewById(R.id.viewpager);
        this.bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The listener is attached before the setSelectedItemId call below, so that initial
        // selection already runs it and moves the pager to the chosen page.
        this.bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bottom_settings:
                        adapterPosition = SETTINGS_FRAGMENT;
                        viewPager.setCurrentItem(SETTINGS_FRAGMENT);
                        break;
                    // Opening the camera leaves adapterPosition unchanged, so the title set below
                    // stays that of the page being shown.
                    case R.id.open_recording:
                        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.photos_list:
                        adapterPosition = PHOTO_LIST_FRAGMENT;
                        viewPager.setCurrentItem(PHOTO_LIST_FRAGMENT);
                        break;
                    case R.id.recording_list:
                        adapterPosition = VIDEO_LIST_FRAGMENT;
                        viewPager.setCurrentItem(VIDEO_LIST_FRAGMENT);
                        break;
                }
                // actionBar is still null during the initial setSelectedItemId call in onCreate,
                // which is why the title is also set once the action bar has been fetched.
                if (actionBar != null) {
                    actionBar.setTitle(getLabelId(adapterPosition));
                }
                return true;
            }
        });
        setupViewPager(this.viewPager);
        // The saved page is restored before the bar selection, so the selection drives the pager
        // there. Example: a saved 2 maps to bottom_settings, and the listener then sets pager item
        // 2.
        if (savedInstanceState != null) {
            this.adapterPosition = savedInstanceState.getInt(CURRENT_ADAPTER_POS);
        }
        this.bottomNavigationView.setSelectedItemId(getIdByPosition(this.adapterPosition));
        this.actionBar = getSupportActionBar();
        if (this.actionBar != null) {
            this.actionBar.setHomeButtonEnabled(true);
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setTitle(getLabelId(this.adapterPosition));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_ADAPTER_POS, this.adapterPosition);
    }

    private void setupViewPager(ViewPager viewPager) {
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the bar item runs the navigation listener, which sets the pager to the
                // page it already shows and refreshes the title.
                adapterPosition = position;
                bottomNavigationView.setSelectedItemId(getIdByPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate just closes this screen rather than opening a parent
        // screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The reverse of the navigation switch. Any unknown position, including -1, falls back to the
     * recording list.
     */
    private int getIdByPosition(int position) {
        switch (position) {
            case VIDEO_LIST_FRAGMENT:
                return R.id.recording_list;
            case PHOTO_LIST_FRAGMENT:
                return R.id.photos_list;
            case SETTINGS_FRAGMENT:
                return R.id.bottom_settings;
            default:
                return R.id.recording_list;
        }
    }

    /**
     * Gives the title string for a page; -1 and the video page both get the videos label.
     */
    private int getLabelId(int position) {
        switch (position) {
            case PHOTO_LIST_FRAGMENT:
                return R.string.shared_string_photos;
            case SETTINGS_FRAGMENT:
                return R.string.settings_label;
            default:
                return R.string.shared_string_videos;
        }
    }
}
