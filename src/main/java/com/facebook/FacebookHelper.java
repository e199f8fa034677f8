/*
 * Wraps Facebook login and Graph API photo loading behind one lazily created instance, and caches
 * the loaded albums in a map keyed by album id. getInstance creates the instance and its
 * CallbackManager together, and login registers the caller's callback on that manager before it
 * starts the read-permission login. getFacebookPhotos requests the current user's albums and
 * stores each one. It then runs a single batch of per-album photo requests, whose callbacks append
 * the photos to those same album objects. getPhotosSmallUrls and getAlbumsList only read that map,
 * so they reflect whatever has loaded so far.
 */
package com.facebook;

import android.app.Activity;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {

        /**
         * Set on the first getInstance call and returned by every later call.
         */
        private static FacebookHelper ourInstance = null;
        /**
         * Created by init, then shared by login, which registers callbacks on it, and by
         * getCallbackManager.
         */
        private CallbackManager callbackManager;

        /**
         * Never cleared, so albums from earlier loads stay unless a later load returns the same id
         * and replaces them.
         */
        private Map<String, FacebookAlbum> facebookAlbums = new HashMap<>();

        public static FacebookHelper getInstance() {
            if (ourInstance == null) {
                ourInstance = new FacebookHelper();
                // init runs before the instance is returned, so getCallbackManager is non-null
                // from the first call on.
                ourInstance.init();
            }
            return ourInstance;
        }

        private FacebookHelper() {
        }

        public void init() {
            // Calling init again replaces the manager, and callbacks registered on the old one are
            // not carried over.
            callbackManager = CallbackManager.Factory.create();
        }

        public CallbackManager getCallbackManager() {
            return callbackManager;
        }

        public void login(Activity activity, List<String> permissions, FacebookCallback<LoginResult> loginResultFacebookCallback) {
            // The callback is registered before login starts, so the login result is delivered to
            // it through callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, loginResultFacebookCallback);
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        }

        // Loads the user's albums, then fetches the photos of every album in one batch.
        public void getFacebookPhotos(final GraphRequestBatch.Callback resultCallback) {

            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/albums",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(final GraphResponse response) {
                            /* handle the result */
                            Log.d("FACEBOOK LOGIN", "ALBUMS RESPONSE: " + response.getRawResponse());
                            JSONObject json = response.getJSONObject();
                            try {
                                // The anonymous TypeToken subclass keeps the generic element type,
                                // so Gson builds FacebookAlbum objects rather than untyped maps.
                                Type facebookAlbumsType = new TypeToken<ArrayList<FacebookAlbum>>() {}.getType();
                                // A response without a data array throws here. The outer catch
                                // then reports the load as completed, with an empty batch.
                                JSONArray albumsJSONArray = (JSONArray) json.get("data");
                                // Gson matches the album JSON keys to the name and id fields and
                                // leaves photos null, because the album JSON carries no photos
                                // array.
                                ArrayList<FacebookAlbum> facebookAlbumsList = new Gson().fromJson(albumsJSONArray.toString(), facebookAlbumsType);

                                List<GraphRequest> albumPhotosRequests = new ArrayList<>();
                                for (final FacebookAlbum album : facebookAlbumsList) {
                                    if (facebookAlbums == null) {
                                        facebookAlbums = new HashMap<>();
                                    }
                                    // An album id seen before is overwritten by the new object,
                                    // whose photos start out null again.
                                    facebookAlbums.put(album.id, album);

                                    GraphRequest albumPhotoRequest = new GraphRequest(
                                            AccessToken.getCurrentAccessToken(),
                                            "/" + album.id + "/photos?fields=source,id,photo",
                                            null,
                                            HttpMethod.GET,
                                            new GraphRequest.Callback() {
                                                // Runs once per album. It fills the album captured
                                                // from the loop, so each photo lands in the right
                                                // album even though the requests complete
                                                // asynchronously.
                                                public void onCompleted(final GraphResponse response) {
                                                    /* handle the result */
                                                    Log.d("FACEBOOK LOGIN", "ALBUMS PHOTO RESPONSE: " + response.getRawResponse());
                                                    try {
                                                        JSONObject json = response.getJSONObject();
                                                        Type facebookPhotosType = new TypeToken<ArrayList<FacebookPhoto>>() {}.getType();
                                                        // If this throws, the catch below only prints it,
                                                        // that album keeps its current photos, and the rest
                                                        // of the batch carries on.
                                                        JSONArray photosJSONArray = (JSONArray) json.get("data");
                                                        ArrayList<FacebookPhoto> facebookPhotoList = new Gson().fromJson(photosJSONArray.toString(), facebookPhotosType);
                                                        for (FacebookPhoto photo : facebookPhotoList) {
                                                            // Tags each photo with its album id, so the photo
                                                            // still identifies its album once it is taken out of
                                                            // album.photos.
                                                            photo.albumId = album.id;
                                                            if (album.photos == null) {
                                                                album.photos = new ArrayList<>();
                                                            }
                                                            album.photos.add(photo);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                    );

                                    albumPhotosRequests.add(albumPhotoRequest);
                                }
                                // When there are no albums, no batch runs, and resultCallback is
                                // called at once with the empty batch.
                                if (!albumPhotosRequests.isEmpty()) {
                                    GraphRequestBatch requestBatch = new GraphRequestBatch(albumPhotosRequests);
                                    // resultCallback is attached to the batch and not to each
                                    // request, so the caller hears once for all the albums.
                                    requestBatch.addCallback(resultCallback);
                                    requestBatch.executeAsync();
                                } else {
                                    // An empty album list still reaches the caller, through a
                                    // batch that holds no requests.
                                    resultCallback.onBatchCompleted(new GraphRequestBatch(albumPhotosRequests));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parsing failure still reaches the caller, as an empty batch,
                                // so a caller waiting on resultCallback is not left hanging.
                                resultCallback.onBatchCompleted(new GraphRequestBatch(new ArrayList<GraphRequest>()));
                            }
                        }
                    }
            );
            // The call returns at once, and all results arrive later through the callbacks above.
            request.executeAsync();
        }

        /**
         * Collects the small URL of every cached photo. The order follows the HashMap's album
         * iteration, not the order Facebook returned.
         */
        public ArrayList<String> getPhotosSmallUrls() {
            ArrayList<String> photoUrls = new ArrayList<>();
            for (FacebookAlbum album: facebookAlbums.values()) {
                // albums without photos keep a null list
                if (album.photos == null) {
                    continue;
                }
                for (FacebookPhoto photo: album.photos) {
                    photoUrls.add(photo.getSmallImageUrl());
                }
            }
            return photoUrls;
        }

        public ArrayList<FacebookAlbum> getAlbumsList() {
            // The list is a new copy, but the album objects in it are the same cached instances.
            return new ArrayList<FacebookAlbum>(facebookAlbums.values());
        }

        public String getAlbumCoverUrl(String albumId) {
            // Puts the current access token into the query string and calls getToken on it
            // directly, so a logged-in token is needed.
            return "https://graph.facebook.com/" + albumId + "/picture?type=small" + "&access_token=" + AccessToken.getCurrentAccessToken().getToken();
        }
}
