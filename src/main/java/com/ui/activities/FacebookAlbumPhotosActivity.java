/*
 * Shows the photos of one album in a two-column grid and returns the tapped photo to the caller.
 * setupUi() reads the album from the ".facebookAlbumExtra" extra, gives its photo list to the
 * adapter and shows the album name as the title. A tap sets RESULT_OK with the photo's source URL
 * under ".facebookUrlExtra" and finishes, so the calling activity receives it in its result
 * callback.
 */
package com.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookAlbum;
import com.facebook.FacebookPhoto;
import com.melranix.R;
import com.utils.NetworkImageWrapper;

import java.util.List;

public class FacebookAlbumPhotosActivity extends BaseActivity {

    TextView title;
    RecyclerView gallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_album_photos);

        inflate();
        setupUi();
    }

    private void inflate() {
        title = (TextView) findViewById(com.grid.R.id.toolbar_title);
        gallery = (RecyclerView) findViewById(R.id.facebook_gallery);
    }

    private void setupUi() {
        gallery.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        FacebookGalleryAdapter adapter = new FacebookGalleryAdapter();
        FacebookAlbum album = (FacebookAlbum) getIntent().getSerializableExtra(".facebookAlbumExtra");
        adapter.setImages(album.photos);
        gallery.setAdapter(adapter);

        title.setText(album.name);
    }

    private class FacebookGalleryAdapter extends RecyclerView.Adapter<FacebookGalleryViewHolder> {

        /**
         * Held by reference from the album. While it is null the grid shows no items.
         */
        List<FacebookPhoto> images;

        public FacebookGalleryAdapter() {

        }

        public void setImages(List<FacebookPhoto> images) {
            this.images = images;
        }

        @Override
        public int getItemCount() {
            if (images == null) {
                return 0;
            }

            return images.size();
        }

        @Override
        public FacebookGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View groupCard = LayoutInflater.from(getBaseContext())
                    .inflate(R.layout.picture_gallery_item_layout, parent, false);
            return new FacebookGalleryViewHolder(groupCard);
        }

        /**
         * Loads each cell's image from the photo's source URL. The click listener is replaced on
         * every bind, so a recycled cell always reports the photo it currently shows.
         */
        @Override
        public void onBindViewHolder(FacebookGalleryViewHolder holder, int position) {
            NetworkImageWrapper.setImage(getBaseContext(), images.get(position).source, holder.image);
            // The position is copied into a final local so the anonymous listener can use it.
            final int itemPosition = position;

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(".facebookUrlExtra", images.get(itemPosition).source);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    private class FacebookGalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        public FacebookGalleryViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(com.grid.R.id.image);
        }
    }
}
