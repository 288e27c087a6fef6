/*
 * Shows stored images in a grid and opens a tapped image in ImageViewerActivity, passing its
 * absolute path and its grid position. When that screen finishes with RESULT_OK and hands a
 * position back, the item is removed from the adapter, so the grid updates without scanning
 * storage again.
 */
package com.evviza.protodvr.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evviza.protodvr.DVRApplication;
import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.ImageViewerActivity;
import com.evviza.protodvr.adapters.ImageAdapter;
import com.evviza.protodvr.utils.FileUtils;

import java.io.File;

public class PhotoPreviewFragment extends Fragment {

	private GridView gridview;
	private ImageAdapter adapter;

	/**
	 * Request code that pairs the viewer launch with its result in onActivityResult.
	 */
	static final int VIEW_FILE_REQUEST = 100;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_photo_preview, container, false);
		gridview = v.findViewById(R.id.img_gridview);
		// The image list is fetched once, on the main thread, each time the view is created.
		adapter = new ImageAdapter(getActivity(), FileUtils.fetchImages((DVRApplication) getActivity().getApplication()));
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), ImageViewerActivity.class)
						.putExtra("path", ((File) adapter.getItem(position)).getAbsolutePath())
						.putExtra("position", position);
				startActivityForResult(intent, VIEW_FILE_REQUEST);
			}
		});
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == VIEW_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
			if (adapter != null) {
				if (intent != null) {
					int position = intent.getIntExtra("position", -1);
					// -1 is the default when no position came back; the upper bound skips stale
					// positions, e.g. position 5 when only 5 items remain.
					if (position != -1 && position < adapter.getCount()) {
						adapter.removeItem(position);
					}
				}
			}

		}
	}
}
