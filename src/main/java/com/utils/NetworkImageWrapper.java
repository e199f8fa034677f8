/*
 * Loads images from URLs or drawable resources through the shared Picasso instance that
 * GlobalDataManager holds. Each overload applies a fixed combination of sizing, cropping and
 * rounding before delivering to an ImageView or a Picasso Target. ImageView overloads size to the
 * view with fit. Target overloads have no view to measure and use explicit pixel sizes instead.
 * Rounding uses RoundedTransformation: an oval by default, or card corners read from a dimension
 * resource.
 */
package com.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.grid.R;
import com.syvitra.GlobalDataManager;
import com.squareup.picasso.Target;

public class NetworkImageWrapper {

    static AsyncTask<Void, Void, Void> clearDiskTask;

    public static void setImage(Context context, int resource, ImageView image) {
        GlobalDataManager.getInstance().getPicasso()
                .load(resource)
                .fit()
                .centerCrop()
                .into(image);
    }

    public static void setImage(Context context, String imageUrl, ImageView image) {
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .fit()
                .centerInside()
                .noFade()
                .noPlaceholder()
                .into(image);
    }
    /**
     * Picasso rejects fit for a Target, so the image is scaled to fit within 650 by 650, and
     * centerInside keeps the whole image visible.
     */
    public static void setImage(Context context, String imageUrl, Target target) {
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .resize(650, 650)
                .centerInside()
                .noFade()
                .noPlaceholder()
                .into(target);
    }

    public static void setRoundImage(Context context, String imageUrl, ImageView image) {
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .transform(new RoundedTransformation())
                .fit()
                .centerCrop()
                .into(image);
    }
    public static void setRoundImage(Context context, String imageUrl, int width, int height, Target target) {
        // Both sizes defaulting covers a caller with no measured size. If only one is 0, Picasso
        // scales by the other and keeps the aspect ratio. A negative value on one side only is
        // passed through, and Picasso rejects it.
        if (width <=0 && height <=0){
            width = 650;
            height = 650;
        }
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .transform(new RoundedTransformation())
                .resize(width, height)
                .into(target);
    }

    public static void setRoundImage(Context context, int resource, ImageView image) {
        GlobalDataManager.getInstance().getPicasso()
                .load(resource)
                .transform(new RoundedTransformation())
                .into(image);
    }

    public static void setRoundImageCenterInside(Context context, int resource, ImageView image){
        GlobalDataManager.getInstance().getPicasso()
                .load(resource)
                .transform(new RoundedTransformation())
                .fit()
                .centerInside()
                .into(image);
    }

    public static void setRoundedCornersImage(Context context, String imageUrl, ImageView image, float rx, float ry) {
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .transform(new RoundedTransformation(context.getResources().getDimension(R.dimen.card_corner_radius), context.getResources().getDimension(R.dimen.card_corner_radius)))
                .fit()
                .centerCrop()
                .into(image);
    }

    public static void setRoundedCornersImage(Context context, int resource, ImageView image, float rx, float ry) {
        GlobalDataManager.getInstance().getPicasso()
                .load(resource)
                .transform(new RoundedTransformation(context.getResources().getDimension(R.dimen.card_corner_radius), context.getResources().getDimension(R.dimen.card_corner_radius)))
                .fit()
                .centerInside()
                .into(image);
    }
    public static void setRoundedCornersImage(Context context, String imageUrl, Target target, float rx, float ry) {
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .transform(new RoundedTransformation(context.getResources().getDimension(R.dimen.card_corner_radius), context.getResources().getDimension(R.dimen.card_corner_radius)))
                .resize(450,450)
                .into(target);
    }

    public static void preloadImage (Context context, String imageUrl) {
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .fetch();
    }

    /**
     * Picasso holds a Target only weakly, so the caller must keep a reference to it until the load
     * ends, or the result may never arrive.
     */
    public static void loadImage(Context context, String imageUrl, WrapperTarget target) {
        GlobalDataManager.getInstance().getPicasso()
                .load(imageUrl)
                .into(target);
    }

    public static void invalidateCache(Context context) {
    }

    public abstract static class WrapperTarget implements Target {}
}
