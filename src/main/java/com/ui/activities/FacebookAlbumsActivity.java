/*
 * Shows the user's Facebook albums in a two-column grid and passes a photo pick back to the screen
 * that started this one. On create it checks the current access token for the user_photos
 * permission. If the permission is there it asks FacebookHelper for photos at once; otherwise it
 * logs in first and requests them only on login success, while cancel or error just log.
 * onActivityResult feeds the helper's callback manager so the login result reaches that callback.
 * Tapping an album opens FacebookAlbumPhotosActivity with request code 1, and an OK result for
 * that code becomes this activity's result before it finishes.
 */
package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookAlbum;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookHelper;
import com.facebook.GraphRequestBatch;
import com.facebook.login.LoginResult;
import com.melranix.R;
import com.utils.NetworkImageWrapper;

import java.util.Arrays;
import java.util.List;

public class FacebookAlbumsActivity extends BaseActivity {

    /**
     * Grid holding the album tiles. inflate sets it, so inflate must run after setContentView.
     */
    RecyclerView gallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_albums);
        inflate();
        // Runs after inflate, so gallery exists by the time the batch callback reaches setupUi.
        startGettingFacebookPhotos();
    }

    private void inflate(){
        gallery = (RecyclerView) findViewById(R.id.facebook_gallery);
    }

    /**
     * Runs only once the photo batch has completed (an empty one when the albums can't be
     * loaded), so the helper's album list is read after it has been filled. Each call installs a
     * new adapter and layout manager.
     */
    private void setupUi(){
        gallery.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        FacebookGalleryAdapter adapter = new FacebookGalleryAdapter();
        adapter.setAlbums(FacebookHelper.getInstance().getAlbumsList());
        gallery.setAdapter(adapter);
    }

    private void startGettingFacebookPhotos() {
        // The && short-circuits, so the permission list is never read from a null token.
        if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("user_photos")){
            requestFBPictures();
        } else {
            // Asks for both permissions. The login result arrives through onActivityResult, which
            // passes it to the helper's callback manager.
            FacebookHelper.getInstance().login(this, Arrays.asList("public_profile", "user_photos"), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN SUCCESS: ");
                    requestFBPictures();
                }

                @Override
                public void onCancel() {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN CANCEL: ");

                }

                @Override
                public void onError(FacebookException e) {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN ERROR: "+e.getLocalizedMessage());

                }
            });
        }
    }

    private void requestFBPictures() {
        // setupUi runs from the completion callback, so the adapter is built from whatever albums
        // the helper holds at that moment.
        FacebookHelper.getInstance().getFacebookPhotos(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch graphRequests) {
                setupUi();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the request code check, so a login result also reaches the helper's
        // callback manager.
        FacebookHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one an album tile uses to start FacebookAlbumPhotosActivity. Its
        // OK result and data are passed on unchanged and this screen closes.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    private class FacebookGalleryAdapter extends RecyclerView.Adapter<FacebookGalleryViewHolder>{

        /**
         * Holds the list handed to setAlbums, not a copy of it. While it is null, getItemCount
         * gives 0.
         */
        List<FacebookAlbum> albums;

        public void setAlbums(List<FacebookAlbum> albums) {
            this.albums = albums;
        }

        @Override
        public FacebookGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.facebook_album_item_layout, parent, false);
            return new FacebookGalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FacebookGalleryViewHolder holder, final int position) {
            // Cover, name and count all come from the album at position. Only the cover goes
            // through the helper, which builds the URL from the album id.
            NetworkImageWrapper.setImage(getBaseContext(), FacebookHelper.getInstance().getAlbumCoverUrl(albums.get(position).id), holder.coverPhoto);
            holder.albumName.setText(albums.get(position).name);
            // Only albums with a loaded photo list show a count and respond to taps; for example,
            // a list of 12 photos shows R.string.x_items formatted with 12.
            if (albums.get(position).photos != null) {
                holder.photoNumber.setText(String.format(getResources().getString(R.string.x_items), albums.get(position).photos.size()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The whole album object goes into the intent, and request code 1 ties the
                        // result to onActivityResult above.
                        Intent startFacebookPhotoSelectActivity = new Intent(getBaseContext(), FacebookAlbumPhotosActivity.class);
                        startFacebookPhotoSelectActivity.putExtra(".facebookAlbumExtra", albums.get(position));
                        startActivityForResult(startFacebookPhotoSelectActivity, 1);
                    }
                });
            } else {
                // A recycled row drops the count and listener of the album it showed before.
                holder.photoNumber.setText("");
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            if (albums == null) {
                return 0;
            } else {
                return albums.size();
            }
        }
    }

    /**
     * Keeps the three views of an album tile so binding doesn't search the layout again.
     */
    private class FacebookGalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView coverPhoto;
        TextView albumName;
        TextView photoNumber;

        public FacebookGalleryViewHolder(View itemView) {
            super(itemView);
            coverPhoto = (ImageView) itemView.findViewById(R.id.album_cover);
            albumName = (TextView) itemView.findViewById(R.id.album_name);
            photoNumber = (TextView) itemView.findViewById(R.id.album_photo_number);
        }
    }

}
