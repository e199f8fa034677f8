/*
 * Static helpers for the app's screens: they turn epoch-second timestamps into chat and list
 * labels, check username, name and password input and return localized error text (empty when
 * valid), build camera and crop file paths and content URIs, check and request location
 * permissions, and show dialogs. getScaledValue and getValueFromScaled form a pair that maps a
 * 0..1000 slider onto a range and back. The report, block and also-block popups chain together: a
 * successful report leads to the also-block question, a successful block updates the conversation
 * and match caches and posts a BlockUserEvent, and a failed request shows a generic error whose
 * button reopens the popup that failed. getGlobalSettings fetches app settings and calls itself
 * again on failure.
 */
package com.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.chat.ConversationHelper;
import com.obvara.BlockUserEvent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melranix.R;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.ui.activities.MainMenuActivity;
import com.zentera.Profile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Every member is static and the class keeps no fields of its own, so any lasting effect of a call
 * lands in the singletons, resources and event bus it reaches.
 */
public class Utils {

    /**
     * True for null or the exact empty string; a string of spaces counts as non-empty.
     */
    public static boolean isNullOrEmpty(String inputStr) {

        if (inputStr == null || inputStr.equals("")) {
            return true;
        }

        return false;

    }

    /**
     * Takes seconds since the epoch, hence the multiply by 1000 for Date. The "hh:mma" pattern
     * gives a 12-hour clock with a two-digit hour and the am/pm marker of the default locale, so
     * 13:05 local time formats as "01:05PM".
     */
    public static String getMessageHourMinute(long unixTimeSeconds) {
        Date date = new Date(unixTimeSeconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
        sdf.setTimeZone(TimeZone.getDefault());
        String formattedDate = sdf.format(date);

        return formattedDate;
    }

    /**
     * Picks a label by how recent the message is, testing in this order: same calendar day gives a
     * 24-hour time, the previous day gives "Yesterday", the same week gives the full weekday name,
     * and anything else a month.day.year date. Yesterday is tested before the week, so a message
     * from the day before never shows its weekday name. Week boundaries follow the default
     * Calendar's locale rules.
     */
    public static String getTimeText(long unixTimeSeconds) {
        Date currentDate = new Date();
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        Date msgDate = new Date(unixTimeSeconds * 1000);
        Calendar msgCalendar = Calendar.getInstance();
        msgCalendar.setTime(msgDate);
        if (currentCalendar.get(Calendar.DAY_OF_YEAR) == msgCalendar.get(Calendar.DAY_OF_YEAR)
                && currentCalendar.get(Calendar.YEAR) == msgCalendar.get(Calendar.YEAR)) {
            // The hour is unpadded and the minutes padded to two digits, so 9:05 in the morning
            // reads "9:05" and 21:07 reads "21:07".
            return msgCalendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", msgCalendar.get(Calendar.MINUTE));
        }
        if (isYesterday(msgCalendar)) {
            return "Yesterday";
        }
        if (currentCalendar.get(Calendar.WEEK_OF_YEAR) == msgCalendar.get(Calendar.WEEK_OF_YEAR)
                && currentCalendar.get(Calendar.YEAR) == msgCalendar.get(Calendar.YEAR)) {
            return msgCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        String formattedDate = sdf.format(msgCalendar.getTime());

        return formattedDate;
    }

    /**
     * An error answer's body read as the given type; null when it is empty or not JSON, so the
     * caller keeps its generic message.
     */
    public static <T> T parseErrorBody(String body, Type type) {
        try {
            return new Gson().fromJson(body, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** Whether the time falls on the day before today, across a new year too. */
    private static boolean isYesterday(Calendar msgCalendar) {
        Calendar yesterdayCalendar = Calendar.getInstance();
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        return yesterdayCalendar.get(Calendar.DAY_OF_YEAR) == msgCalendar.get(Calendar.DAY_OF_YEAR)
                && yesterdayCalendar.get(Calendar.YEAR) == msgCalendar.get(Calendar.YEAR);
    }

    /**
     * Coarser variant for the conversation list: only the day matters, so today's messages read
     * "Today" with no time, yesterday's read "Yesterday", and older ones give month/day/year.
     */
    public static String getConversationsTimeText(long unixTimeSeconds) {
        Date currentDate = new Date();
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        Date msgDate = new Date(unixTimeSeconds * 1000);
        Calendar msgCalendar = Calendar.getInstance();
        msgCalendar.setTime(msgDate);
        if (currentCalendar.get(Calendar.DAY_OF_YEAR) == msgCalendar.get(Calendar.DAY_OF_YEAR)
                && currentCalendar.get(Calendar.YEAR) == msgCalendar.get(Calendar.YEAR)) {
            return "Today";
        }
        if (isYesterday(msgCalendar)) {
            return "Yesterday";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        String formattedDate = sdf.format(msgCalendar.getTime());

        return formattedDate;
    }

    /**
     * Label for chat separators. Any message outside the current week, or from another year, gets
     * the short month name, a space, the day of month, a comma and the year. Inside the current
     * week the weekday alone identifies the day, so an equal DAY_OF_WEEK means today.
     */
    public static String getChatTagText(long unixTimeSeconds) {
        Date currentDate = new Date();
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        Date msgDate = new Date(unixTimeSeconds * 1000);
        Calendar msgCalendar = Calendar.getInstance();
        msgCalendar.setTime(msgDate);

        if (currentCalendar.get(Calendar.YEAR) != msgCalendar.get(Calendar.YEAR)
                || currentCalendar.get(Calendar.WEEK_OF_YEAR) != msgCalendar.get(Calendar.WEEK_OF_YEAR)) {
            return msgCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                    + " " + msgCalendar.get(Calendar.DAY_OF_MONTH)
                    + ", " + msgCalendar.get(Calendar.YEAR);
        }
        if (currentCalendar.get(Calendar.DAY_OF_WEEK) == msgCalendar.get(Calendar.DAY_OF_WEEK)) {
            return "Today";
        }
        // Plain day-of-year arithmetic is enough here because both dates are already known to
        // share the year and the week.
        if (currentCalendar.get(Calendar.DAY_OF_YEAR) == msgCalendar.get(Calendar.DAY_OF_YEAR) + 1) {
            return "Yesterday";
        }

        // Earlier days of this week that are not yesterday fall through to the same month-day-year
        // form used for older messages.
        return msgCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                + " " + msgCalendar.get(Calendar.DAY_OF_MONTH)
                + ", " + msgCalendar.get(Calendar.YEAR);
    }

    /**
     * Returns a fixed file name inside the app-specific Pictures/Camera folder, so each capture
     * reuses and overwrites the same path. getExternalFilesDir creates its own directory, so mkdir
     * only has to make the Camera folder under it.
     */
    public static File getCameraPictureFile(Context context) {
        File main_directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
        if (!main_directory.exists()) {
            if (main_directory.mkdir()) {
                Log.e("Create Directory", "Main Directory Created : " + main_directory);
            }
        }

        File fileSaveLocation = new File(main_directory.getPath() + File.separator + "IMG.jpg");
        return fileSaveLocation;
    }

    public static Uri getUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Cropped images go to the shared public Pictures/CameraDemo folder rather than the app
     * folder. Returns null when that folder is missing and cannot be created, so callers must
     * check the result.
     */
    public static File getCropImageSavedLocation() {
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                "CameraDemo");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The timestamp has one-second resolution, so two crops saved within the same second get
        // the same name and the later file overwrites the earlier.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "Cropped_img" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * True only when both coarse and fine location are granted. Before Android 6 (M) permissions
     * are granted at install, so older versions return true without checking.
     */
    public static boolean hasLocationPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[2];
            int permissionCount = 0;
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions[permissionCount++] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions[permissionCount++] = android.Manifest.permission.ACCESS_FINE_LOCATION;
            }
            return permissionCount == 0;
        }

        return true;
    }

    public static void requestLocationPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[2];
            int permissionCount = 0;
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions[permissionCount++] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions[permissionCount++] = android.Manifest.permission.ACCESS_FINE_LOCATION;
            }
            if (permissionCount > 0) {
                // Requests only the missing permissions; copyOf trims the array to the count
                // found, so when fine location alone is missing a one-element array is sent. The
                // answer arrives in the activity's onRequestPermissionsResult with request code
                // 1000, which the caller has to match.
                ActivityCompat.requestPermissions(activity, java.util.Arrays.copyOf(permissions, permissionCount), 1000);
            }
        }
    }

    /**
     * matches() needs the whole string to fit the pattern, not just a part of it. A bad pattern or
     * a null input throws inside the try and ends as false after the stack trace is printed.
     */
    public static boolean isMatch(String inputStr, String regex) {

        // Khai bao ham de kiem tra xau ky tu
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(inputStr);
            return matcher.matches();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns an empty string when valid, otherwise one localized message. Length is tested first
     * (5..20 inclusive), then characters one by one, stopping at the first that is not an ASCII
     * letter, digit, underscore, hyphen or dot. Example: "ab" gives the too-short text, and "john
     * doe" gives the invalid-character text with the space filled in. The username must not be
     * null.
     */
    public static String getErrorMessageForUsername(Context activity, String username) {
        String messageText = "";

        if (username.length() < 5) {
            messageText = activity.getResources().getString(R.string.username_too_short);
        } else if (username.length() > 20) {
            messageText = activity.getResources().getString(R.string.username_too_long);
        } else {
            for (int i = 0; i < username.length(); i++) {
                char currCharacter = username.charAt(i);
                if ((currCharacter < 'A' || currCharacter > 'Z') && (currCharacter < 'a' || currCharacter > 'z')
                        && (currCharacter < '0' || currCharacter > '9') && "_-.".indexOf(currCharacter) < 0) {
                    // String.format puts the offending character into the resource text.
                    return String.format(activity.getResources().getString(R.string.username_invalid_character), currCharacter);
                }
            }
        }

        return messageText;
    }

    /**
     * Same contract as the username check, with length 2..27 and only ASCII letters, hyphen and
     * space allowed, so digits and accented letters are rejected: "Ann-Marie" passes, "J" is too
     * short and "Zoë" reports 'ë'.
     */
    public static String getErrorMessageForName(Context activity, String name) {
        String messageText = "";

        if (name.length() < 2) {
            messageText = activity.getResources().getString(R.string.name_too_short);
        } else if (name.length() > 27) {
            messageText = activity.getResources().getString(R.string.name_too_long);
        } else {
            for (int i = 0; i < name.length(); i++) {
                char currCharacter = name.charAt(i);
                if ((currCharacter < 'A' || currCharacter > 'Z') && (currCharacter < 'a' || currCharacter > 'z')
                        && "- ".indexOf(currCharacter) < 0) {
                    return String.format(activity.getResources().getString(R.string.name_invalid), currCharacter);
                }
            }
        }

        return messageText;
    }

    /**
     * Returns an empty string when the password is valid. The checks run in this order and only
     * the first failure is reported. Example: "abc" gives "too short" and "Abcdef1?" reports '?'.
     * Length must be 8..16, with at least one lowercase letter, one uppercase letter and one
     * digit. Only letters, digits and "!@#$%^&*" are accepted.
     */
    public static String getErrorMessageForPassword(Context activity, String password) {
        String messageText = "";

        if (password.length() < 8) {
            messageText = activity.getResources().getString(R.string.password_too_short);
        } else if (password.length() > 16) {
            messageText = activity.getResources().getString(R.string.password_too_long);
        } else if (!password.matches(".*[a-z].*")) {
            messageText = activity.getResources().getString(R.string.password_needs_lowercase);
        } else if (!password.matches(".*[A-Z].*")) {
            messageText = activity.getResources().getString(R.string.password_needs_uppercase);
        } else if (!password.matches(".*[0-9].*")) {
            messageText = activity.getResources().getString(R.string.password_needs_number);
        } else {
            // The character scan runs only once the length and all three required character
            // classes have passed.
            for (int i = 0; i < password.length(); i++) {
                char currCharacter = password.charAt(i);
                if ((currCharacter < 'A' || currCharacter > 'Z') && (currCharacter < 'a' || currCharacter > 'z')
                        && (currCharacter < '0' || currCharacter > '9') && "!@#$%^&*".indexOf(currCharacter) < 0) {
                    return String.format(activity.getResources().getString(R.string.password_invalid_character), currCharacter);
                }
            }
        }

        return messageText;
    }

    /**
     * Maps a slider position 0..1000 onto startRange..endRange unevenly: the lower half of the
     * slider is linear but covers only the first quarter of the range (progress halved), and the
     * upper half follows a square curve climbing from a quarter to the full range. Both pieces
     * give 0.25 at value 500, so the mapping has no jump. Example for range 0..100: 500 gives 25,
     * 750 gives 56.25 rounded to 56, and 1000 gives 100.
     */
    public static int getScaledValue(int startRange, int endRange, float value) {
        float progress = value / 1000;
        // Adjusting distribution
        if (progress <= 0.5) {
            progress = progress / 2;
        } else {
            progress =  progress * progress;
        }

        float finalValue = (progress * (endRange - startRange)) + startRange;
        // Adding 0.5 before floor rounds halves upward.
        return (int) Math.floor(finalValue + 0.5f);
    }

    /**
     * Inverse of getScaledValue, turning a value in the range back into a slider position 0..1000.
     * At or below the midpoint the fraction of the range is multiplied by 2000 (1000 for the
     * slider scale, 2 to undo the halving); above it the square root undoes the square. Example
     * for 0..100: 25 gives 0.25 × 2000 = 500, and 56 gives sqrt(0.56) × 1000 ≈ 748.3, rounded to
     * 748, so a round trip from 750 lands a couple of steps away because of integer rounding.
     * endRange must differ from startRange, or the float division yields NaN or infinity.
     */
    public static int getValueFromScaled(int startRange, int endRange, float scaledValue) {
        float newValue = (scaledValue - startRange) / (endRange - startRange);
        // The split point is computed through getScaledValue so both functions switch curves at
        // the same value.
        if (scaledValue <= getScaledValue(startRange, endRange, 500)) {
            newValue = newValue * 2000;
        } else {
            return (int) Math.floor(Math.sqrt(newValue) * 1000 + 0.5);
        }

        return (int) Math.floor(newValue + 0.5f);
    }

    /**
     * Shows a popup that back and outside taps cannot close, so the button is the only way out;
     * retryListener may be null, and a null activity makes the call do nothing.
     */
    public static void showNoInternetPopup(final Activity activity, String buttonText, final NoInternetRetryListener retryListener) {
        if (activity == null)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(activity.getString(R.string.no_internet_title));
        alertDialogBuilder.setMessage(activity.getString(R.string.no_internet_message));
        alertDialogBuilder.setPositiveButton(buttonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Dismissing before onRetry lets the retry show this popup again without
                        // two of them stacking.
                        dialogInterface.dismiss();
                        if (retryListener != null) {
                            retryListener.onRetry();
                        }
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public interface NoInternetRetryListener {
        public void onRetry();
    }

    /**
     * Fixed title, message and "try again" text; the listener is passed on unchanged, so null gets
     * the default dismiss-only button.
     */
    public static void showGenericServerErrorPopup(Activity activity, DialogInterface.OnClickListener onClickListener) {
        if (activity == null)
            return;

        showInfoPopup(activity, activity.getString(R.string.ooops), activity.getString(R.string.something_went_wrong), activity.getString(R.string.try_again), onClickListener);
    }

    public static void showInfoPopup(Activity activity, String title, String message, String buttonText, DialogInterface.OnClickListener onClickListener) {
        // Finishing or destroyed activities are skipped, because showing a dialog on a window that
        // is going away can throw a BadTokenException.
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // A null listener gets a default one that only dismisses.
        if (onClickListener != null) {
            alertDialogBuilder.setPositiveButton(buttonText, onClickListener);
        } else {
            alertDialogBuilder.setPositiveButton(buttonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
        }
        alertDialogBuilder.show();
    }

    /**
     * Overload with no cancel listener.
     */
    public static void showTwoOptionPopup(Activity activity, String title, String message, String buttonText1,
                                          String buttonText2, DialogInterface.OnClickListener onClickListener1,
                                          DialogInterface.OnClickListener onClickListener2) {
        showTwoOptionPopup(activity, title, message, buttonText1, buttonText2, onClickListener1, onClickListener2, null);
    }

    /**
     * buttonText1 and onClickListener1 become the negative button, and buttonText2 and
     * onClickListener2 the positive one, so callers put the declining choice first, as the block
     * popups do with "no" then "yes".
     */
    public static void showTwoOptionPopup(Activity activity, String title, String message, String buttonText1,
                                          String buttonText2, DialogInterface.OnClickListener onClickListener1,
                                          DialogInterface.OnClickListener onClickListener2, DialogInterface.OnCancelListener cancelListener) {
        if (activity == null)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(buttonText2, onClickListener2);
        alertDialogBuilder.setNegativeButton(buttonText1, onClickListener1);

        // The cancel listener fires on back or outside taps; button clicks dismiss without
        // triggering it.
        if (cancelListener != null)
            alertDialogBuilder.setOnCancelListener(cancelListener);

        alertDialogBuilder.show();
    }

    /**
     * Decodes in two passes to keep memory low: first it reads only the dimensions, then it
     * decodes a downsampled bitmap. The scale is the largest power of two that keeps both sides at
     * least REQUIRED_SIZE. Example: a 4000×3000 image with REQUIRED_SIZE 500 halves to 2000×1500
     * and 1000×750, then stops because 750/2 is below 500, so inSampleSize is 4 and the bitmap is
     * about 1000×750. An image under twice the size keeps scale 1.
     */
    public static Bitmap decodeUri(Context context, Uri selectedImage, final int REQUIRED_SIZE)
            throws IOException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(boundsStream, null, o);
        boundsStream.close();

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // A second stream is opened for the real decode because the bounds pass has consumed the
        // first.
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, o2);
        imageStream.close();
        return bitmap;
    }

    /**
     * Shown after a successful report, asking whether to also block the profile. The activity must
     * be a MainMenuActivity, since the success path casts it.
     */
    public static void showAlsoBlockPopup(Activity activity, Profile profile, DialogInterface.OnCancelListener onCancelListener) {
        showTwoOptionPopup(activity, String.format(activity.getString(R.string.block_x), profile.getName()),
                String.format(activity.getString(R.string.also_block), profile.getName(), profile.getName()),
                activity.getString(R.string.no),
                activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss() does not raise onCancel, so "No" calls the cancel listener
                        // itself, giving callers one signal for both declining and backing out.
                        dialog.dismiss();
                        if (onCancelListener != null) {
                            onCancelListener.onCancel(dialog);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        APIRequest apiRequest = new APIRequest(Request.Method.PUT, "api/v1/profiles/" + profile.getId() + "/block", true, false);
                        apiRequest.run(activity, new APIRequestListener() {
                            @Override
                            public void onSuccess(String result) {
                                // On success local state changes in this order: the conversation
                                // is marked blocked, the cached profile is dropped, the
                                // conversation list is rebuilt when its fragment exists, and other
                                // screens learn of it through BlockUserEvent before the current
                                // screen closes with onBackPressed.
                                ConversationHelper.getInstance().blockUser(activity, profile.getId());
                                MatchesManager.getInstance().deleteCachedProfile(activity, profile.getId());
                                if (((MainMenuActivity) activity).getConversationsFragment() != null) {
                                    ((MainMenuActivity) activity).getConversationsFragment().setupConversationList();
                                }
                                EventBus.getDefault().post(new BlockUserEvent(profile.getId()));
                                activity.onBackPressed();
                            }

                            @Override
                            public void onFailed(VolleyError error) {
                                // On failure the error popup's button reopens this same popup with
                                // the same profile and listener, so the user can retry as often as
                                // they like.
                                showGenericServerErrorPopup(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        showAlsoBlockPopup(activity, profile, onCancelListener);
                                    }
                                });
                            }
                        });
                        // The dialog closes right after the request starts, without waiting for
                        // its result.
                        dialog.dismiss();
                    }
                }, onCancelListener);
    }

    /**
     * Same flow as showAlsoBlockPopup for a direct block, including the MainMenuActivity cast;
     * only the message differs, and a failed request reopens this popup instead.
     */
    public static void showBlockPopup(Activity activity, Profile profile, DialogInterface.OnCancelListener onCancelListener) {
        showTwoOptionPopup(activity, String.format(activity.getString(R.string.block_x), profile.getName()),
                String.format(activity.getString(R.string.block_user), profile.getName()),
                activity.getString(R.string.no),
                activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onCancelListener != null) {
                            onCancelListener.onCancel(dialog);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        APIRequest apiRequest = new APIRequest(Request.Method.PUT, "api/v1/profiles/" + profile.getId() + "/block", true, false);
                        apiRequest.run(activity, new APIRequestListener() {
                            @Override
                            public void onSuccess(String result) {
                                ConversationHelper.getInstance().blockUser(activity, profile.getId());
                                MatchesManager.getInstance().deleteCachedProfile(activity, profile.getId());
                                if (((MainMenuActivity) activity).getConversationsFragment() != null) {
                                    ((MainMenuActivity) activity).getConversationsFragment().setupConversationList();
                                }
                                EventBus.getDefault().post(new BlockUserEvent(profile.getId()));
                                activity.onBackPressed();
                            }

                            @Override
                            public void onFailed(VolleyError error) {
                                showGenericServerErrorPopup(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        showBlockPopup(activity, profile, onCancelListener);
                                    }
                                });
                            }
                        });
                        dialog.dismiss();
                    }
                }, onCancelListener);
    }

    /**
     * Lists the reasons from the report_reason_list string array; tapping one sends a report and,
     * on success, moves on to the also-block popup.
     */
    public static void showReportPopup(final Activity activity, Profile profile, DialogInterface.OnCancelListener onCancelListener) {
        if (activity == null)
            return;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle(String.format(activity.getString(R.string.report_title), profile.getName()));

        ArrayList<String> reasonList = new ArrayList<>();
        String[] reportReasonList = activity.getResources().getStringArray(R.array.report_reason_list);
        for (int i = 0; i < reportReasonList.length; i++) {
            reasonList.add(reportReasonList[i]);
        }

        builder.setItems(reasonList.toArray(new String[reasonList.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String reason = "Report messages";
                int severity = 1;

                dialog.dismiss();

                // The reason sent to the server is chosen by position, not by the shown label, so
                // the order of report_reason_list must match these cases. Index 1 carries severity
                // 5 and the others 1; any index past 2 keeps the defaults set above.
                switch (which) {
                    case 0:
                        reason = "Report messages";
                        severity = 1;
                        break;
                    case 1:
                        reason = "Report photos";
                        severity = 5;
                        break;
                    case 2:
                        reason = "Other";
                        severity = 1;
                        break;
                }

                // The body nests both fields under one key: {"report": {"reason": ..., "severity":
                // ...}}.
                HashMap<String, Object> parms = new HashMap<>();

                HashMap<String, Object> report_data = new HashMap<>();
                report_data.put("reason", reason);
                report_data.put("severity", severity);
                parms.put("report", report_data);

                APIRequest apiRequest = new APIRequest(Request.Method.PUT, "api/v1/profiles/" + profile.getId() + "/report", parms, true);
                apiRequest.run(activity, new APIRequestListener() {
                    @Override
                    public void onSuccess(String result) {
                        showAlsoBlockPopup(activity, profile, onCancelListener);
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        showGenericServerErrorPopup(activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Failure reopens the reason list so the user can pick again.
                                showReportPopup(activity, profile, onCancelListener);
                            }
                        });
                    }
                });
            }
        });

        // A back press or outside tap on the list reaches the caller through onCancelListener;
        // picking an item dismisses without it.
        if (onCancelListener != null) {
            builder.setOnCancelListener(onCancelListener);
        }

        builder.show();
    }

    /**
     * Formats non-negative seconds as mm:ss with both parts padded to two digits. The % 60 drops
     * whole hours, so 3725 seconds gives "02:05", not "62:05".
     */
    public static String getTimerStringMinutes(long totalSeconds) {
        String seconds = String.valueOf(totalSeconds % 60);
        while (seconds.length() < 2) {
            seconds = "0" + seconds;
        }

        String minutes = String.valueOf((totalSeconds / 60) % 60);
        while (minutes.length() < 2) {
            minutes = "0" + minutes;
        }

        return minutes + ":" + seconds;
    }

    /**
     * Like getTimerStringMinutes with an hours field; hours are not wrapped and padding only sets
     * a minimum width, so 3725 gives "01:02:05" and 360000 gives "100:00:00".
     */
    public static String getTimerString(long totalSeconds) {
        String seconds = String.valueOf(totalSeconds % 60);
        while (seconds.length() < 2) {
            seconds = "0" + seconds;
        }

        String minutes = String.valueOf((totalSeconds / 60) % 60);
        while (minutes.length() < 2) {
            minutes = "0" + minutes;
        }

        String hours = String.valueOf(totalSeconds / 3600);
        while (hours.length() < 2) {
            hours = "0" + hours;
        }

        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Rate dialog in which the wait button stays disabled through a two-minute countdown while the
     * rate button opens the store page at once. It cannot be cancelled, so one of its two buttons
     * has to close it.
     */
    public static void showRateUsPopup(final FragmentActivity activity) {
        final Dialog dialog = new Dialog(activity);
        // requestFeature has to run before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button rateUsButton = (Button) dialog.findViewById(R.id.rate_us);
        final Button waitButton = (Button) dialog.findViewById(R.id.wait);

        final long dialogOpenedTime = System.currentTimeMillis();

        // Runs 120000 ms with a tick each second; each tick shows the remaining whole seconds as
        // mm:ss on the wait button, and on finish the button switches to the continue text and
        // becomes enabled.
        final CountDownTimer timer = new CountDownTimer(2 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (waitButton != null) {
                    waitButton.setText(String.format(activity.getString(R.string.wait_x), getTimerStringMinutes(millisUntilFinished / 1000)));
                }
            }

            public void onFinish() {
                if (waitButton != null) {
                    waitButton.setText(R.string.continue_text);
                    waitButton.setEnabled(true);
                }
            }
        };

        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore taps within 500 ms of the dialog opening
                if (System.currentTimeMillis() - dialogOpenedTime < 500)
                    return;

                final String appPackageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                }

                // Cancelling stops later ticks from updating the button of a dismissed dialog.
                timer.cancel();
                dialog.dismiss();
            }
        });

        // The label starts at the full two minutes so the button reads correctly before the first
        // tick.
        waitButton.setText(String.format(activity.getString(R.string.wait_x), getTimerStringMinutes(120)));
        waitButton.setEnabled(false);
        waitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Started after show so the countdown runs only while the dialog is on screen.
        timer.start();
    }

    /**
     * Fetches app settings and stores ratingSwipes in GlobalDataManager. A failure calls this
     * again with getCount + 1 until getCount reaches 3, so starting from 0 gives at most three
     * attempts; a successful answer is not retried even when it lacks the setting.
     */
    public static void getGlobalSettings(final Context context, final int getCount) {
        if (getCount >= 3)
            return;

        HashMap<String, Object> parms = new HashMap<>();
        APIRequest apiRequest = new APIRequest(Request.Method.GET, "api/v1/app/settings", parms, true);
        apiRequest.run(context, new TypedAPIRequestListener<BaseResponse<Map<String, Object>>>(new TypeToken<BaseResponse<Map<String, Object>>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<Map<String, Object>> response) {
                if (response.data.containsKey("settings")) {
                    // The settings entry is turned into text and parsed again as a map of JSON
                    // fields.
                    String dataStr = String.valueOf(response.data.get("settings"));

                    Type type = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    try {
                        Map<String, Object> dataMap = new Gson().fromJson(dataStr, type);
                        if (dataMap.containsKey("ratingSwipes")) {
                            // Gson turns JSON numbers in an Object map into Double, hence the
                            // cast; intValue drops any fraction, so 5.0 becomes 5.
                            Double ratingSwipesDouble = (Double) dataMap.get("ratingSwipes");
                            GlobalDataManager.getInstance().setRatingSwipes(ratingSwipesDouble.intValue());
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailed(VolleyError error) {
                getGlobalSettings(context, getCount + 1);
            }
        });
    }

    /**
     * True for an optional leading minus followed by at least one digit: "42" and "-7" pass, while
     * "", "-", "1-2" and "4.5" fail. Character.isDigit also accepts non-ASCII digits and no length
     * limit applies, so a true result does not promise that Integer.parseInt or Long.parseLong
     * will succeed.
     */
    public static boolean isNumber(String strNum) {

        if (strNum == null || strNum.isEmpty()) {
            return false;
        }
        for (int i = 0; i < strNum.length(); i++) {
            // Explicitly check for negative sign in the beginning
            if (i == 0 && strNum.charAt(0) == '-') {
                // A lone minus sign is not a number
                if (strNum.length() == 1) {
                    return false;
                }
            } else if (!Character.isDigit(strNum.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
