/*
 * Shows clips grouped by day: group i is dates[i], and its children are the list stored under that
 * key in videos. Because of this, every date in the list needs a non-null entry in the map. Both
 * collections belong to the caller and are changed in place. Toggling the star writes to Room in a
 * background task and flips the clip's in-memory flag at once. Deleting a clip removes it from the
 * lists, deletes its file in the background, drops a day left empty and shows the empty layout
 * when no days remain.
 */
package com.evviza.protodvr.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evviza.protodvr.DVRApplication;
import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.CameraActivity;
import com.evviza.protodvr.data.Favorite;
import com.evviza.protodvr.data.FavoriteDao;
import com.evviza.protodvr.data.VideoFile;
import com.evviza.protodvr.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The video list: one group a day, one child a clip with its thumbnail, name, duration, size,
 * favourite mark and delete control.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * This fixes the group order and is shared with the caller; deleteVideo removes entries from
     * it.
     */
    private final List<String> dates;
    /**
     * A date in the list with no entry here makes getChildrenCount and getChild throw
     * NullPointerException.
     */
    private final Map<String, List<VideoFile>> videos;
    private final LinearLayout emptyLayout;

    public ExpandableAdapter(Context context, List<String> dates, Map<String, List<VideoFile>> videos,
                             LinearLayout emptyLayout) {
        this.context = context;
        this.dates = dates;
        this.videos = videos;
        this.emptyLayout = emptyLayout;
    }

    @Override
    public int getGroupCount() {
        return dates.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return videos.get(dates.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return dates.get(groupPosition);
    }

    @Override
    public VideoFile getChild(int groupPosition, int childPosition) {
        return videos.get(dates.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they shift after a delete; hasStableIds returning false
        // tells the list not to keep them across changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, because each group counts from 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.video_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.group_title))
                .setText(FileUtils.dateToHumanReadableString(getGroup(groupPosition), context.getResources()));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.video_list_item, parent, false);
        }
        final VideoFile video = getChild(groupPosition, childPosition);
        // Glide fills the thumbnail from the clip's file and shows the camera icon until the image
        // is ready.
        Glide.with(context).load(new File(video.getFilePath())).placeholder(R.drawable.ic_videocam)
                .into((ImageView) convertView.findViewById(R.id.video_thumbnail));
        ((TextView) convertView.findViewById(R.id.video_name)).setText(video.getFileName());
        ((TextView) convertView.findViewById(R.id.video_duration)).setText(FileUtils.getDurationString(video.getDuration()));
        ((TextView) convertView.findViewById(R.id.video_size)).setText(FileUtils.getFileSize(video.getFilePath()));

        TextView favoriteView = convertView.findViewById(R.id.favorite_button);
        favoriteView.setCompoundDrawablesWithIntrinsicBounds(
                video.isFavorite() ? R.drawable.ic_star_on : R.drawable.ic_star_off, 0, 0, 0);
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FavoritesAsyncTask(video.isFavorite(), (DVRApplication) context.getApplicationContext(),
                        video.getFileName()).execute();
                // The flag is flipped in memory straight away, so the star redraws without waiting
                // for the database write.
                video.setFavorite(!video.isFavorite());
                notifyDataSetChanged();
            }
        });
        convertView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These positions were captured at bind time. notifyDataSetChanged after every
                // delete rebinds the rows, so the captured positions match the data again.
                deleteVideo(groupPosition, childPosition);
            }
        });
        return convertView;
    }

    private void deleteVideo(int groupPosition, int childPosition) {
        // For example, deleting child 1 of a day holding [a, b] leaves [a]. Deleting a day's only
        // clip also drops that date from the map and the list, which shifts every later group down
        // by one.
        String date = dates.get(groupPosition);
        List<VideoFile> dayVideos = videos.get(date);
        // The clip leaves the list at once, while its file is deleted later in the background; the
        // outcome of the delete is not checked here.
        new CameraActivity.DeleteAsyncTask(new File(dayVideos.remove(childPosition).getFilePath())).execute();
        if (dayVideos.isEmpty()) {
            videos.remove(date);
            dates.remove(groupPosition);
        }
        // The empty layout is only ever made visible here, never hidden again.
        if (dates.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Adds a clip's name to the favourites database, or removes it when remove is true.
     */
    public static class FavoritesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * When true the name is deleted from the database; when false it is inserted.
         */
        private final boolean remove;
        private final DVRApplication app;
        private final String fileName;

        public FavoritesAsyncTask(boolean remove, DVRApplication app, String fileName) {
            this.remove = remove;
            this.app = app;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FavoriteDao dao = app.getFavoritesDatabase().favoriteDao();
            if (remove) {
                dao.delete(fileName);
            } else {
                // FavoriteDao ignores conflicts, so inserting a name that is already stored leaves
                // a single row.
                dao.insert(new Favorite(fileName));
            }
            return null;
        }
    }
}
