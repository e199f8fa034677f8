/*
 * Uploads a single bitmap as a JPEG to the API base URL plus an endpoint, using an AsyncTask.
 * uploadPhoto builds the task and starts it. Without an id the task POSTs to the endpoint; with an
 * id it PUTs to endpoint/id. The task compresses the image, writes the body in 1024-byte chunks
 * while publishing percentage progress, then reads the reply as text. The X-TOKEN header comes
 * from APIManager when the task runs. The listener receives start, progress, and success or
 * failure callbacks.
 */
package com.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPhotoManager {
    private static final UploadPhotoManager ourInstance = new UploadPhotoManager();

    public static UploadPhotoManager getInstance() {
        return ourInstance;
    }

    private UploadPhotoManager() {
    }

    /**
     * Reads the stream line by line and adds '\n' after each line, so any line ending becomes a
     * single newline. The stream is closed in every case. If a read fails, the text read so far is
     * returned.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Sends only the first bitmap. onUploadSuccess and onUploadFailed (also for a network error)
     * are called from doInBackground, off the main thread. onUploadStarted and onProgress run on
     * the main thread.
     */
    public static class UploadTask extends AsyncTask<Bitmap, Integer, String> {
        UploadProgressListener progressListener;
        Context context;
        /**
         * Null means a new image. Otherwise the id is added to the path and the method becomes
         * PUT.
         */
        String imageId;


        private String endpoint = "";


        public UploadTask(Context context, String endpoint, UploadProgressListener progressListener) {
            this.progressListener = progressListener;
            this.context = context;
            this.endpoint = endpoint;
        }

        public UploadTask(Context context, String id, String endpoint, UploadProgressListener progressListener) {
            this.progressListener = progressListener;
            imageId = id;
            this.context = context;
            this.endpoint = endpoint;
        }

        @Override
        protected void onPreExecute() {
            if (progressListener != null) {
                progressListener.onUploadStarted();
            }
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            HttpURLConnection conn = null;
            try {

                // For example, base B, endpoint "/photos" and id "7" give B + "/photos/7"; without
                // an id the link is B + "/photos".
                String link = APIManager.getInstance().getBaseUrl() + endpoint;
                if (imageId != null) {
                    link += "/" + imageId;
                }
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                // Needed before getOutputStream can be used to send the body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "image/jpeg");
                conn.setRequestProperty("X-TOKEN",APIManager.getInstance().getToken());
                // A new image is created with POST, an existing one is replaced with PUT
                if (imageId == null) {
                    conn.setRequestMethod("POST");
                } else {
                    conn.setRequestMethod("PUT");
                }
                OutputStream out = conn.getOutputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 90. Only bitmaps[0] is sent.
                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] imageBytes = baos.toByteArray();
                Log.d("NETWORK DEBUG", "TOTAL SIZE: " + imageBytes.length);
                int index = 0;
                // The chunk size shrinks only for the last piece. For 2500 bytes the chunks are
                // 1024, 1024 and 452, and the published progress is 40, 81 and 100, since integer
                // division truncates 40.96 and 81.92.
                int chunkSize = 1024;
                while (index < imageBytes.length) {
                    chunkSize = Math.min(chunkSize, imageBytes.length - index);
                    Log.d("NETWORK DEBUG", "CHUNK SIZE: " + chunkSize);
                    out.write(imageBytes, index, chunkSize);
                    Log.d("NETWORK DEBUG", "WRITING AT INDEX: " + index);
                    publishProgress((index + chunkSize) * 100 / imageBytes.length);
                    index += chunkSize;
                    Log.d("NETWORK DEBUG", "BYTES SENT: " + index);
                }
                baos.close();
                out.close();
                conn.connect();
                String response;
                // Only status 200 counts as success. Any other code, including other 2xx codes, is
                // read from the error stream and reported as a failure.
                if (conn.getResponseCode() == 200) {
                    response = convertStreamToString(new BufferedInputStream(conn.getInputStream()));
                    if (progressListener != null) {
                        progressListener.onUploadSuccess(response);
                    }
                } else {
                    response = convertStreamToString(new BufferedInputStream(conn.getErrorStream()));
                    if (progressListener != null) {
                        progressListener.onUploadFailed(response);
                    }
                }

                // onPostExecute receives this text and only logs it.
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                // A network error, such as no connection, fails the upload like an error status.
                if (progressListener != null) {
                    progressListener.onUploadFailed(e.toString());
                }
            } finally {
                // Also closes the socket when a write failed mid-transfer.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached only after an IOException, so onPostExecute logs null.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the 0–100 percentage published while chunks are written.
            Log.d("NETWORK DEBUG", "UPLOAD PROGRESS" + values[0]);
            if (progressListener != null) {
                progressListener.onProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String response) {
            Log.e("NETWORK DEBUG", "Response from server: " + response);

            super.onPostExecute(response);
        }
    }

    /**
     * Starts a new task with the photo as its only bitmap. AsyncTask requires execute to be called
     * on the main thread, and each task runs only once.
     */
    public static void uploadPhoto(Context context, Bitmap photo, String endpoint, String id, UploadProgressListener progressListener) {
        AsyncTask<Bitmap, Integer, String> uploadTask;
        if (id != null) {
            uploadTask = new UploadTask(context, id, endpoint, progressListener);
        } else {
            uploadTask = new UploadTask(context, endpoint, progressListener);
        }


        uploadTask.execute(photo);
    }


    /**
     * Upload callbacks. Success and failure carry the server's reply text, or an exception's text
     * for a network error.
     */
    public interface UploadProgressListener {

        void onUploadStarted();

        void onUploadFailed(String errorResponse);

        void onUploadSuccess(String response);

        void onProgress(int progress);

    }


}
