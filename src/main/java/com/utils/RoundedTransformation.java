package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {

    /**
     * Negative radii select the oval shape in transform().
     */
    float rx = -1, ry = -1;

    public RoundedTransformation (){
    }

    public RoundedTransformation (float rx, float ry){
        this.rx = rx;
        this.ry = ry;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Negative radii mean a fully rounded (oval) shape, sized anew for each image
        float rx = this.rx, ry = this.ry;
        if (rx<0 && ry<0) {
            // Integer halves, so a 101-pixel width gives a radius of 50.
            rx = source.getWidth() / 2;
            ry = source.getHeight() / 2;
        }
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), rx, ry, paint);

        // Picasso expects the input to be recycled when a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Picasso keys its cache by this string, so each radius gets its own cached result.
        return "rounded_transformation" + rx + "x" + ry;
    }

}
