package com.obrora.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obrora.cropiwa.config.CropIwaSaveConfig;
import com.obrora.cropiwa.config.InitialPosition;
import com.obrora.cropiwa.util.CropIwaLog;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a picture under a square crop frame in the middle of the view. The picture is dragged
 * and, if enabled, pinched to zoom between the configured scales; crop() writes what the frame
 * holds as a JPEG.
 * <p>
 * Scales are relative to the picture's size when it just covers the frame: 1 covers it, 0.5 is
 * half that size. While the picture covers the frame it can't be dragged off it; while it is
 * smaller it stays inside the frame.
 */
public class CropIwaView extends View {

    public interface BitmapLoadListener {
        void onBitmapLoaded();
    }

    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public interface ErrorListener {
        void onError(Throwable e);
    }

    /**
     * Settings of the shown picture; apply() places the picture again with them.
     */
    public class ImageConfig {
        private boolean scaleEnabled = true;
        private InitialPosition initialPosition;
        private float scale = 1f;
        private float minScale = 0.1f;
        private float maxScale = 8f;

        public ImageConfig setImageScaleEnabled(boolean scaleEnabled) {
            this.scaleEnabled = scaleEnabled;
            return this;
        }

        /**
         * When set, a new picture is placed this way rather than at the configured scale.
         */
        public ImageConfig setImageInitialPosition(InitialPosition initialPosition) {
            this.initialPosition = initialPosition;
            return this;
        }

        public ImageConfig setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public ImageConfig setMinScale(float minScale) {
            this.minScale = minScale;
            return this;
        }

        public ImageConfig setMaxScale(float maxScale) {
            this.maxScale = maxScale;
            return this;
        }

        public void apply() {
            placeImage();
        }
    }

    /** Decoded pictures are kept at most this many pixels on a side. */
    private static final int MAX_DECODED_SIDE = 2048;
    private static final int JPEG_QUALITY = 90;

    private final ImageConfig imageConfig = new ImageConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScaleGestureDetector scaleDetector;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final float frameMargin;

    private Bitmap bitmap;
    /** Zoom relative to the covering size. */
    private float zoom = 1f;
    /** The picture's point, in bitmap pixels, under the frame's centre. */
    private float centerX, centerY;
    private float lastFocusX, lastFocusY;

    private CropSaveCompleteListener cropSaveCompleteListener;
    private ErrorListener errorListener;

    public CropIwaView(Context context) {
        this(context, null);
    }

    public CropIwaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropIwaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        frameMargin = 16 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public ImageConfig configureImage() {
        return imageConfig;
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        placeImage();
    }

    /**
     * Decodes the picture off the main thread, then shows it and calls listener on the main
     * thread. A picture that can't be read goes to the error listener.
     */
    public void setImageUri(final Uri uri, final BitmapLoadListener listener) {
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap decoded = decode(context, uri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImage(decoded);
                            if (listener != null)
                                listener.onBitmapLoaded();
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                }
            }
        }).start();
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        this.cropSaveCompleteListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Writes the part of the picture inside the frame, scaled to the config's size, as a JPEG to
     * the config's uri. The work runs off the main thread; the save listener, or the error
     * listener on failure, is called on the main thread.
     */
    public void crop(final CropIwaSaveConfig config) {
        final float frameSize = frameSize();
        if (bitmap == null || frameSize <= 0) {
            postError(new IllegalStateException("No picture shown to crop"));
            return;
        }
        final Bitmap source = bitmap;
        final float scale = coverScale() * zoom;
        // The frame's square in bitmap pixels; it may reach past the picture when zoomed out.
        final float side = frameSize / scale;
        final float left = centerX - side / 2;
        final float top = centerY - side / 2;
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap cropped = Bitmap.createBitmap(config.getWidth(), config.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(cropped);
                    canvas.drawColor(Color.BLACK);
                    Matrix cropMatrix = new Matrix();
                    cropMatrix.setTranslate(-left, -top);
                    cropMatrix.postScale(config.getWidth() / side, config.getHeight() / side);
                    canvas.drawBitmap(source, cropMatrix, bitmapPaint);
                    OutputStream out = context.getContentResolver().openOutputStream(config.getDstUri());
                    try {
                        cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                    } finally {
                        out.close();
                    }
                    cropped.recycle();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cropSaveCompleteListener != null)
                                cropSaveCompleteListener.onCroppedRegionSaved(config.getDstUri());
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                }
            }
        }).start();
    }

    private void postError(final Throwable e) {
        CropIwaLog.e("Crop view failed", e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null)
                    errorListener.onError(e);
            }
        });
    }

    /**
     * Reads the picture, halving its size until both sides are at most MAX_DECODED_SIDE.
     */
    private static Bitmap decode(Context context, Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_DECODED_SIDE || options.outHeight / sampleSize > MAX_DECODED_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (decoded == null)
            throw new IllegalArgumentException("Not a picture: " + uri);
        return decoded;
    }

    private float frameSize() {
        return Math.min(getWidth(), getHeight()) - 2 * frameMargin;
    }

    /**
     * Bitmap-to-screen scale at which the picture just covers the frame.
     */
    private float coverScale() {
        return Math.max(frameSize() / bitmap.getWidth(), frameSize() / bitmap.getHeight());
    }

    /**
     * Puts the picture in the middle of the frame, covering it or at the configured scale.
     */
    private void placeImage() {
        if (bitmap == null)
            return;
        zoom = imageConfig.initialPosition == InitialPosition.CENTER_CROP ? 1f : imageConfig.scale;
        zoom = Math.max(imageConfig.minScale, Math.min(imageConfig.maxScale, zoom));
        centerX = bitmap.getWidth() / 2f;
        centerY = bitmap.getHeight() / 2f;
        invalidate();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (bitmap == null || frameSize() <= 0)
            return;
        float oldScale = coverScale() * zoom;
        zoom = Math.max(imageConfig.minScale, Math.min(imageConfig.maxScale, zoom * factor));
        float newScale = coverScale() * zoom;
        // The picture's point under the fingers stays under them.
        float dx = focusX - getWidth() / 2f;
        float dy = focusY - getHeight() / 2f;
        centerX += dx / oldScale - dx / newScale;
        centerY += dy / oldScale - dy / newScale;
        keepInBounds();
        invalidate();
    }

    private void panBy(float dx, float dy) {
        if (bitmap == null || frameSize() <= 0)
            return;
        float scale = coverScale() * zoom;
        centerX -= dx / scale;
        centerY -= dy / scale;
        keepInBounds();
        invalidate();
    }

    private void keepInBounds() {
        float half = frameSize() / (2 * coverScale() * zoom);
        centerX = clampAxis(centerX, half, bitmap.getWidth());
        centerY = clampAxis(centerY, half, bitmap.getHeight());
    }

    /**
     * A picture wider than the frame keeps the frame on it; a narrower one stays inside the frame.
     */
    private static float clampAxis(float center, float half, float length) {
        float low = Math.min(half, length - half);
        float high = Math.max(half, length - half);
        return Math.max(low, Math.min(high, center));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null && frameSize() > 0) {
            keepInBounds();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return false;
        if (imageConfig.scaleEnabled)
            scaleDetector.onTouchEvent(event);

        // The fingers' mean position pans the picture; it is taken again whenever a finger is
        // put down or lifted.
        int action = event.getActionMasked();
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count == 0)
            return true;
        float focusX = sumX / count;
        float focusY = sumY / count;
        if (action == MotionEvent.ACTION_MOVE) {
            panBy(focusX - lastFocusX, focusY - lastFocusY);
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float frameSize = frameSize();
        if (frameSize <= 0)
            return;
        float frameLeft = (getWidth() - frameSize) / 2;
        float frameTop = (getHeight() - frameSize) / 2;
        if (bitmap != null) {
            float scale = coverScale() * zoom;
            matrix.setTranslate(-centerX, -centerY);
            matrix.postScale(scale, scale);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        // Dims everything outside the frame, then outlines it.
        canvas.drawRect(0, 0, getWidth(), frameTop, dimPaint);
        canvas.drawRect(0, frameTop + frameSize, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frameTop, frameLeft, frameTop + frameSize, dimPaint);
        canvas.drawRect(frameLeft + frameSize, frameTop, getWidth(), frameTop + frameSize, dimPaint);
        canvas.drawRect(frameLeft, frameTop, frameLeft + frameSize, frameTop + frameSize, framePaint);
    }
}
