/*
 * Crops an image end to end with CropIwaView: the view is laid out at 400x300, given a 640x480
 * bitmap placed centre-crop, then cropped to a content Uri at a requested 300x200. Robolectric's
 * content resolver captures the written bytes, and once the save listener fires the test decodes
 * only the image bounds to check the saved size. NATIVE graphics mode gives real bitmaps, so
 * encoding and decoding produce real dimensions.
 */
package com.obrora.cropiwa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.obrora.cropiwa.config.CropIwaSaveConfig;
import com.obrora.cropiwa.config.InitialPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropIwaViewTest {

    @Test
    public void cropIsSavedAtTheConfiguredSize() throws Exception {
        CropIwaView view = new CropIwaView(RuntimeEnvironment.getApplication());
        // The view is measured and laid out before the image is set, so it has a size to place the
        // image in.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        view.configureImage().setImageInitialPosition(InitialPosition.CENTER_CROP).apply();
        view.setImage(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));

        Uri dst = Uri.parse("content://test/cropped.jpg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(dst, out);
        final Uri[] saved = new Uri[1];
        view.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
            @Override
            public void onCroppedRegionSaved(Uri bitmapUri) {
                saved[0] = bitmapUri;
            }
        });
        view.crop(new CropIwaSaveConfig.Builder(dst).setSize(300, 200).build());

        // The crop is saved off the main thread; the loop waits up to 10 s, idling the main looper
        // so the listener's posted call can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (saved[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(dst, saved[0]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only width and height are read; no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), bounds);
        assertEquals(300, bounds.outWidth);
        assertEquals(200, bounds.outHeight);
    }
}
