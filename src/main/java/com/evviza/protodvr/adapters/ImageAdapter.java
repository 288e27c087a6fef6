/*
 * Fills a grid from a caller-owned list of image files, one cropped ImageView per file, each
 * loaded by Glide. removeItem shrinks that same list in place and redraws the grid.
 */
package com.evviza.protodvr.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * The photo grid: one square cell a photo file, three a row.
 */
public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final List<File> images;

    public ImageAdapter(Context context, List<File> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; only a newly created one gets its size and crop
        // settings.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // The cell height is a third of the screen width, so 1080 px gives 360 px. The width
            // fills the column, so cells come out square when three columns span the screen.
            int size = context.getResources().getDisplayMetrics().widthPixels / 3;
            imageView = new ImageView(context);
            imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Glide replaces whatever image the recycled cell showed for its earlier position.
        Glide.with(context).load(images.get(position)).into(imageView);
        return imageView;
    }

    public void removeItem(int position) {
        // Every later position moves down by one.
        images.remove(position);
        notifyDataSetChanged();
    }
}
