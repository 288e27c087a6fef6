/*
 * A viewer for one image file, whose path and list position come in the launching intent. It shows
 * the file with Glide and offers share and delete buttons. A successful delete returns RESULT_OK
 * with the same position, so the caller can tell which entry went. Sharing sends a FileProvider
 * content URI in an ACTION_SEND intent. A missing path closes the screen at once.
 */
package com.evviza.protodvr.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.evviza.protodvr.R;

import java.io.File;

public class ImageViewerActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String PATH = "path";
    public static final String POSITION = "position";
    private File currentPhoto;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Intent intent = getIntent();
        String filePath = intent.getStringExtra(PATH);
        // This is -1 when the caller passed no position, and it is only sent back in the delete
        // result.
        this.position = intent.getIntExtra(POSITION, -1);
        // The path is checked before any view setup, because the title and both buttons use
        // currentPhoto.
        if (filePath == null) {
            finish();
            return;
        }
        this.currentPhoto = new File(filePath);
        ImageView share_btn = findViewById(R.id.share_photo);
        ImageView delete_btn = findViewById(R.id.delete_photo);
        share_btn.setOnClickListener(this);
        delete_btn.setOnClickListener(this);
        ImageView previewImageView = findViewById(R.id.GalleryPreviewImg);
        Glide.with(this).load(new File(filePath)).into(previewImageView);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(this.currentPhoto.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.delete_photo) {
            // If the delete fails, no result is set and the caller gets the default canceled
            // result; the screen closes either way.
            if (this.currentPhoto.delete()) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(POSITION, this.position);
                setResult(RESULT_OK, resultIntent);
            }
            finish();
        } else if (id == R.id.share_photo) {
            // The authority must match a FileProvider declared for the app and the file must lie
            // in its configured paths, or getUriForFile throws IllegalArgumentException.
            Uri shareUri = FileProvider.getUriForFile(this, "com.evviza.protodvr.provider", this.currentPhoto);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.setDataAndType(shareUri, "image/*");
            startActivity(shareIntent);
        }
    }
}
