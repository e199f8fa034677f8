/*
 * Base fragment for picking a picture from a Facebook album, the gallery or the camera. It sends
 * the picture through CropPictureActivity and hands the cropped URI to the subclass. Subclasses
 * open the option dialog with showSelectPicturePopup and call one of the three source methods.
 * Each of these starts an activity whose result reaches onActivityResult, which forwards it to the
 * crop screen under request code 4 and then calls onPictureReady. Camera and gallery check runtime
 * permissions first and share request code 0, and openedCamera tells the two apart when
 * onRequestPermissionsResult retries the call.
 */
package com.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.melranix.R;
import com.ui.activities.CropPictureActivity;
import com.ui.activities.FacebookAlbumsActivity;
import com.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public abstract class PictureSelectFragment extends BaseFragment {

    /**
     * The file the camera is told to write into. It is read back in onActivityResult for request
     * code 3.
     */
    private File currentCameraPicturePath;
    /**
     * Set only when the camera asks for permissions, so that a result on the shared request code 0
     * retries the camera rather than the gallery.
     */
    private boolean openedCamera = false;

    /**
     * The camera can outlive this fragment's activity; the file it writes to is kept in the saved
     * state and found again here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentCameraPicturePath = (File) savedInstanceState.getSerializable(".cameraPicturePathKey");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so the camera file path comes back after
        // recreation.
        outState.putSerializable(".cameraPicturePathKey", currentCameraPicturePath);
    }

    /**
     * Called from onActivityResult for any result its branches do not handle, such as a non-OK
     * result.
     */
    public abstract void onPictureCanceled();
    /**
     * Receives the URI that the crop screen returned under .fileUriExtra.
     */
    public abstract void onPictureReady(Uri fileUri);
    /**
     * Called after a permission request is refused. Any settings popups are shown in addition to
     * this call.
     */
    public abstract void onPermissionsDenied();

    protected void showSelectPicturePopup(boolean includePictureOptions, boolean includeDeleteOption,
                                          boolean includeSetProfileImageOption,
                                          DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        ArrayList<String> listArray = new ArrayList<>();

        // Items are added in a fixed order: picture options, then set-profile, then delete, with
        // cancel always last. The listener's index depends on the flags. With no picture options
        // and both other flags on, 0 is set-profile, 1 is delete and 2 is cancel. With picture
        // options on, those indexes shift by the array's length.
        if(includePictureOptions) {
            String[] pictureOptionsArray = getResources().getStringArray(R.array.picture_options_array);
            for (int i = 0; i < pictureOptionsArray.length; i++) {
                listArray.add(pictureOptionsArray[i]);
            }
        }

        if(includeSetProfileImageOption) {
            listArray.add(getString(R.string.set_profile_picture));
        }
        if(includeDeleteOption) {
            listArray.add(getString(R.string.delete_picture));
        }

        listArray.add(getString(R.string.cancel));
        String[] choiceArray = new String[listArray.size()];
        listArray.toArray(choiceArray);

        builder.setItems(choiceArray, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.show();
    }

    protected void getFacebookPhoto() {
        Intent intent = new Intent(getContext(), FacebookAlbumsActivity.class);
        // Request code 1. The chosen picture's URL comes back in the result under
        // .facebookUrlExtra.
        startActivityForResult(intent, 1);
    }

    protected void getCameraPhoto() {

        // Both the camera and the storage permission are required before the capture intent is
        // sent.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Stored before launch so that onActivityResult and the saved state can find the file.
            // Passing its URI as EXTRA_OUTPUT tells the camera where to write the picture.
            currentCameraPicturePath = Utils.getCropImageSavedLocation();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getUriFromFile(getContext(), currentCameraPicturePath));

            startActivityForResult(cameraIntent, 3);
        } else {
            // Request code 0 is shared with the gallery, so openedCamera marks this request as the
            // camera's.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            openedCamera = true;
        }
    }

    protected void getGalleryPhoto() {

        // The permission check below needs the activity as its context.
        if (getActivity() == null) return;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 2. The chosen image's URI arrives as the result data.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 0:
                // The flag is cleared first so that a later gallery request on code 0 is not taken
                // for the camera. grantResults follows the requested order, so index 0 is camera
                // and index 1 is storage. On a grant, the same method is called again and now
                // passes its permission check.
                if(openedCamera) {
                    openedCamera = false;
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        getCameraPhoto();
                    } else {
                        onPermissionsDenied();
                    }
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        getGalleryPhoto();
                    } else {
                        onPermissionsDenied();
                    }
                }

                // Besides the callback above, each refused permission gets a popup that offers the
                // app's settings page. The break after the camera popup leaves the loop, so when
                // the camera is refused only its popup is shown.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];

                    if (permission.equals(Manifest.permission.CAMERA)) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Utils.showTwoOptionPopup(getActivity(), getString(R.string.camera_access_required_title),
                                    String.format(getString(R.string.camera_access_required_message), getString(R.string.app_title)),
                                    getString(R.string.cancel), getString(R.string.settings),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // Opens this app's own details page in the system
                                            // settings, where the permission can be granted.
                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                            break;
                        }
                    }

                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Utils.showTwoOptionPopup(getActivity(), getString(R.string.storage_access_required_title),
                                    String.format(getString(R.string.storage_access_required_message), getString(R.string.app_title)),
                                    getString(R.string.cancel), getString(R.string.settings), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: it needs RESULT_OK plus a data URI. Without both, it falls through to
        // the final else and is reported as a cancel.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Intent cropIntent = new Intent(getContext(), CropPictureActivity.class);
            cropIntent.putExtra(".fileUriExtra", uri.toString());
            startActivityForResult(cropIntent, 4);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

            // The path can be null if it was never set or was not restored. In that case the
            // method returns without calling either callback.
            if (currentCameraPicturePath == null) {
                return;
            }

            Uri uri = Utils.getUriFromFile(getContext(), currentCameraPicturePath);
            Intent cropImageIntent = new Intent(getContext(), CropPictureActivity.class);
            cropImageIntent.putExtra(".fileUriExtra", uri.toString());
            startActivityForResult(cropImageIntent, 4);

        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String result = data.getStringExtra(".facebookUrlExtra");
                if (result != null) {
                    Intent intent = new Intent(getContext(), CropPictureActivity.class);
                    intent.putExtra(".facebookUrlExtra", result);
                    startActivityForResult(intent, 4);
                }
            }
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {

            // Crop result: the URI string stored under .fileUriExtra is parsed and passed to the
            // subclass.
            if (data != null) {
                Uri uri = Uri.parse(data.getStringExtra(".fileUriExtra"));
                onPictureReady(uri);
            }
        } else {
            // Any other case, including a non-OK result from any of the four screens, is reported
            // as a cancel.
            onPictureCanceled();
        }
    }
}
