// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage from Firebase ML Kit, which can't be had here.
package com.google.firebase.ml.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** A picture that has been decoded. */
public class FirebaseVisionImage {

    private FirebaseVisionImage() {
    }

    /** Reads and decodes the picture at uri; throws IOException when it can't be opened or decoded. */
    public static FirebaseVisionImage fromFilePath(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Can't open " + uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // Without a recognised format there is no picture, even where a decoder hands back a
        // placeholder bitmap.
        if (bitmap == null || options.outMimeType == null) throw new IOException("Not a picture: " + uri);
        return new FirebaseVisionImage();
    }
}
