/*
 * Lists recorded videos grouped by date in an expandable list, and opens a tapped video in another
 * app through a FileProvider content URI. MediaAsyncTask reads each file's date, duration and
 * favorite flag off the main thread, then hands the grouped map to setResult through
 * MediaCallback, which builds the adapter. Across recreation, the grouped data, expanded-group
 * flags and first visible position go into the saved bundle; onCreateView skips the scan when both
 * data and flags come back, and onResume re-expands groups and restores the scroll. onPause
 * cancels a running scan, and onResume starts a new one if no adapter was built.
 */
package com.evviza.protodvr.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evviza.protodvr.DVRApplication;
import com.evviza.protodvr.R;
import com.evviza.protodvr.adapters.ExpandableAdapter;
import com.evviza.protodvr.data.VideoFile;
import com.evviza.protodvr.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoPreviewFragment extends Fragment implements MediaCallback {

    /**
     * Bundle keys for the saved video data, scroll position and expanded-group flags.
     */
    public static final String VIDEO_DATA_LABEL = "video_data";
    public static final String POSITION = "position";
    public static final String EXPANDED_GROUPS = "expanded_groups";
    private static final String TAG = VideoPreviewFragment.class.getSimpleName();
    /**
     * Date key to that day's videos; setResult uses the key order as the group order.
     */
    private Map<String, List<VideoFile>> mVideosByDateList;
    private ExpandableAdapter mExpandableAdapter;
    private ExpandableListView mExpandableListView;

    private int firstVisiblePosition = 0;
    /**
     * Entry i tells whether group i was expanded; null means no saved state.
     */
    private boolean[] groupExpandedArray;

    private ProgressBar mProgressBar;
    private MediaAsyncTask mMediaAsyncTask;
    private LinearLayout emptyLayout;



    public VideoPreviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.video_preview_fragment, container, false);
        emptyLayout = rootView.findViewById(R.id.empty_vids);
        ImageView emptyImageView = rootView.findViewById(R.id.empty_state_image_view);
        Drawable dr = getResources().getDrawable(R.drawable.ic_videocam).mutate();
        dr.setColorFilter(getResources().getColor(R.color.textColorBright), PorterDuff.Mode.SRC_ATOP);
        emptyImageView.setImageDrawable(dr);
        mExpandableListView = rootView.findViewById(R.id.video_list_view);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        // A fresh task is made for each new view; an AsyncTask instance can be executed only once.
        mMediaAsyncTask = new MediaAsyncTask(getActivity(), this);

        if (savedInstanceState != null) {

            mVideosByDateList = FileUtils.transformToLinkedMap(savedInstanceState.getParcelableArrayList(VIDEO_DATA_LABEL));
            firstVisiblePosition = savedInstanceState.getInt(POSITION);
            groupExpandedArray = savedInstanceState.getBooleanArray(EXPANDED_GROUPS);

            // Both parts are needed to skip the scan; saved data without flags triggers a rescan.
            if (mVideosByDateList != null && groupExpandedArray != null) {
                mExpandableAdapter = new ExpandableAdapter(getActivity(), new ArrayList<>(mVideosByDateList.keySet()), mVideosByDateList, emptyLayout);
                mExpandableListView.setAdapter(mExpandableAdapter);

            } else {
                // Restored data was incomplete, so a rescan runs with the progress bar shown.
                displayProgressBar(true);
                mMediaAsyncTask.execute();
            }

        } else {
            groupExpandedArray = null;
            // First creation runs the scan without touching the progress bar, leaving its layout
            // visibility.
            mMediaAsyncTask.execute();
        }

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id) {

                if (mExpandableAdapter != null) {
                    VideoFile videoFile = mExpandableAdapter.getChild(groupPos, childPos);
                    // The content URI plus the read grant lets the player app open the file; the
                    // authority must match the app's declared FileProvider.
                    Uri fileUri = FileProvider.getUriForFile(
                            getActivity(),
                            "com.evviza.protodvr.provider",
                            new File(videoFile.getFilePath()));
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    launchIntent.setDataAndType(fileUri, "video/*");
                    startActivity(launchIntent);
                }
                return false;
            }
        });

        return rootView;
    }


    private void displayProgressBar(boolean display) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideosByDateList != null && mExpandableAdapter != null) {
            int groupCount = mExpandableAdapter.getGroupCount();
            // Flags are rebuilt from the list view each time the state is saved.
            groupExpandedArray = new boolean[groupCount];

            for (int i = 0; i < groupCount; i++) {
                // Flags are read only while the fragment is visible to the user; otherwise they
                // stay false.
                if (mExpandableListView != null && getUserVisibleHint()) {
                    try {
                        groupExpandedArray[i] = mExpandableListView.isGroupExpanded(i);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

            if (mExpandableListView != null) {
                firstVisiblePosition = mExpandableListView.getFirstVisiblePosition();
            }
        }
        // The map is flattened to a parcelable list here and rebuilt by transformToLinkedMap in
        // onCreateView.
        outState.putParcelableArrayList(VIDEO_DATA_LABEL, FileUtils.transformToArray(mVideosByDateList));
        outState.putInt(POSITION, firstVisiblePosition);
        outState.putBooleanArray(EXPANDED_GROUPS, groupExpandedArray);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaAsyncTask != null) {
            // cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so
            // setResult is not called.
            mMediaAsyncTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A scan cancelled by onPause before it delivered the list runs again.
        if (mExpandableAdapter == null && mMediaAsyncTask != null && mMediaAsyncTask.isCancelled()) {
            // The cancelled instance cannot run again, so a new task is created.
            mMediaAsyncTask = new MediaAsyncTask(getActivity(), this);
            mMediaAsyncTask.execute();
        }
        // Shows the empty state again after returning to a screen with no videos.
        if (mVideosByDateList != null && mVideosByDateList.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (mExpandableAdapter != null && mVideosByDateList != null) {
            if (groupExpandedArray != null) {
                for (int i = 0; i < groupExpandedArray.length; i++) {
                    if (groupExpandedArray[i] && mExpandableListView != null &&  getUserVisibleHint()) {
                        // Expands each group saved as expanded; nothing happens while the fragment
                        // is hidden.
                        mExpandableListView.expandGroup(i);
                    }
                }

                if (mExpandableListView != null) {
                    // Restores the scroll to the first item that was visible when the state was
                    // saved.
                    mExpandableListView.setSelection(firstVisiblePosition);
                }
            }
        }
    }

    @Override
    public void setResult(Map<String, List<VideoFile>> result) {
        // Called from onPostExecute, so it runs on the main thread.
        displayProgressBar(false);
            mVideosByDateList = result;
            if (mVideosByDateList.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
            // Groups are the map's keys in iteration order, so a LinkedHashMap shows dates in the
            // order the scan first met them.
            mExpandableAdapter = new ExpandableAdapter(getActivity(),  new ArrayList<>(mVideosByDateList.keySet()), mVideosByDateList, emptyLayout);
            mExpandableListView.setAdapter(mExpandableAdapter);
            mExpandableAdapter.notifyDataSetChanged();
    }


    /**
     *  retrieves the various videos available
     *  and builds a map of the results with the date as the key
     */

    private static class MediaAsyncTask extends AsyncTask<Void, Void, Map<String,List<VideoFile>>> {

        private WeakReference<Context> contextWeakReference;
        /**
         * Receives the grouped map when the scan completes.
         */
        private MediaCallback callback;

        MediaAsyncTask(Context context, MediaCallback callback) {
            contextWeakReference = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected Map<String,List<VideoFile>> doInBackground(Void... voids) {
            Context context = contextWeakReference.get();
            if (context == null) {
                // With the context gone, the scan is skipped and the task returns null.
                return null;
            }
            Map<String, List<VideoFile>> map = new LinkedHashMap<>();
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // Favorite file names go into a set so each file's favorite check is a single lookup.
            final Set<String> favorites = new HashSet<>(((DVRApplication) context.getApplicationContext()).getFavoritesDatabase().favoriteDao().getAll());

            List<File> files = FileUtils.fetchVideos((DVRApplication)context.getApplicationContext());

            for (File f : files) {
                try {
                    // Files with the same formatted date land in one group; e.g. three files from
                    // one day give one key with three entries in scan order.
                    String date = FileUtils.getDateTakenString(f.lastModified());
                    mediaMetadataRetriever.setDataSource(context, Uri.fromFile(f));
                    // Duration is read from the file's metadata; a missing value makes parseLong
                    // throw, which lands in the catch below.
                    long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    VideoFile vf = new VideoFile(date, duration, f.getAbsolutePath(), f.getName(), favorites.contains(f.getName()));
                    if (!map.containsKey(date)) {
                        List<VideoFile> fileList = new ArrayList<>();
                        fileList.add(vf);
                        map.put(date, fileList);
                    } else {
                        map.get(date).add(vf);
                    }
                } catch (RuntimeException e) {
                    // A file whose metadata cannot be read, such as the clip still being
                    // recorded, is skipped and stays on storage.
                    Log.d(TAG, "Error while receiving info");
                }
            }
            try {
                // One retriever is reused for every file and released once at the end; a failed
                // release is only logged.
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                Log.w(TAG, "Error while releasing the metadata reader", e);
            }

            return map;
        }

        @Override
        protected void onPostExecute(Map<String, List<VideoFile>> map) {
            // Passes the map, possibly empty, to the fragment as its new list.
            callback.setResult(map);
        }
    }

}
