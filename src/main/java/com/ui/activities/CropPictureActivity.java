/*
 * Lets the user crop a picture and returns the saved crop to the caller. The image comes from the
 * ".fileUriExtra" string extra, or, when that is absent, is fetched through NetworkImageWrapper
 * from the ".facebookUrlExtra" URL. The select button writes a 750 by 750 crop to a path from
 * Utils and returns its URI under the same ".fileUriExtra" key with RESULT_OK. The blockSelect
 * flag links these steps: it keeps select disabled until an image is shown and while a crop is
 * running.
 */
package com.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.melranix.R;
import com.squareup.picasso.Picasso;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.obrora.cropiwa.CropIwaView;
import com.obrora.cropiwa.config.CropIwaSaveConfig;
import com.obrora.cropiwa.config.InitialPosition;

import java.io.ByteArrayOutputStream;

public class CropPictureActivity extends BaseActivity {

    Uri uri;
    private CropIwaView cropView;
    View selectView,cancelView,loadingProgress;

    /**
     * Starts true so a tap before the image loads does nothing; set true again when a crop starts
     * and cleared when the crop fails.
     */
    boolean blockSelect=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        inflate();
        setup();
    }

    private void inflate() {
        cropView = (CropIwaView) findViewById(R.id.crop_view);
        selectView = findViewById(R.id.select_view);
        cancelView = findViewById(R.id.cancel_view);
        loadingProgress = findViewById(R.id.loading_progress);
    }

    private void setup() {
        // A non-null file URI takes precedence, and the network extra is read only when this is
        // null.
        String fileUri = getIntent().getStringExtra(".fileUriExtra");
        setupCropView();
        if(fileUri!=null){
            loadingProgress.setVisibility(View.VISIBLE);
            uri = Uri.parse(fileUri);
            cropView.setImageUri(uri, new CropIwaView.BitmapLoadListener(){

                @Override
                public void onBitmapLoaded() {

                    // The flag is cleared and the spinner hidden 400 ms after the bitmap loads, so
                    // select stays disabled for that extra time.
                    loadingProgress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blockSelect=false;
                            loadingProgress.setVisibility(View.GONE);
                        }
                    },400);

                }
            });
        }else {
            String facebook = getIntent().getStringExtra(".facebookUrlExtra");
            // This path shows no spinner, and only a successful load clears blockSelect, since the
            // failure and prepare callbacks are empty.
            NetworkImageWrapper.loadImage(getBaseContext(), facebook, new NetworkImageWrapper.WrapperTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    cropView.setImage(bitmap);
                    blockSelect=false;
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }


    }

    private void setupCropView() {
        // Zooming is enabled, the image starts centred to fill the crop area, and the zoom is
        // limited to between 0.1 and 8.
        cropView.configureImage()
                .setImageScaleEnabled(true)
                .setImageInitialPosition(InitialPosition.CENTER_CROP)
                .setScale(0.025f)
                .setMinScale(0.1f)
                .setMaxScale(8f)
                .apply();
        setupButtons();
    }

    private void setupButtons() {


        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This ignores taps while loading or while a crop is already in progress, so one
                // tap cannot start two saves.
                if(blockSelect)
                    return;
                blockSelect=true;

                cropView.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
                    @Override
                    public void onCroppedRegionSaved(Uri bitmapUri) {
                        Intent intent = new Intent();
                        // The result uses the same key the caller used to pass the input file, so
                        // one constant serves both directions.
                        intent.putExtra(".fileUriExtra",bitmapUri.toString());
                        setResult(RESULT_OK,intent);
                        finish();
                        blockSelect=false;
                    }
                });
                cropView.setErrorListener(new CropIwaView.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        blockSelect=false;
                    }
                });
                try {
                    // Exceptions from building the target URI or starting the crop are only
                    // logged, and the activity stays open.
                    cropView.crop( new CropIwaSaveConfig.Builder(Utils.getUriFromFile(getBaseContext(),Utils.getCropImageSavedLocation()))
                            .setSize(750, 750)
                            .build());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * This keeps the default back behaviour, finishing without setResult, so the caller receives
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }

    /**
     * Inserts the bitmap into the device's MediaStore images with the title "Title" and parses the
     * returned location string into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
}
