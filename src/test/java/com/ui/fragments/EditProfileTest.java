/*
 * Drives the edit-profile screen of a signed-in account through the main menu and checks the
 * results against the server's copy of that profile, read back with a second account's token.
 * openEditProfile must run first in each test that uses me, other or main, because it creates both
 * accounts and fills these fields. Picture tests go through the gallery chooser, the crop activity
 * and the upload, feeding each started intent's result back by hand with receiveResult. pick skips
 * the real crop by handing the picked URI straight back. The failure tests log the account out on
 * the server so later saves and uploads are refused, then check that the app keeps its old state
 * and that its slots still open their dialogs.
 */
package com.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.testing.AppTestCase;
import com.ui.activities.CropPictureActivity;
import com.ui.activities.FacebookAlbumsActivity;
import com.ui.activities.MainMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile, opened from the profile tab: text saved, pictures added, made the profile picture, deleted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest extends AppTestCase {

    /**
     * The account being edited; the failure tests log its token out on the server.
     */
    private Account me;
    /**
     * A second account, used only to read the edited profile from the server the way any viewer
     * sees it.
     */
    private Account other;
    /**
     * Set by openEditProfile; every helper finds the slot views and inputs through it, so a test
     * that skips openEditProfile fails on a null reference.
     */
    private MainMenuActivity main;

    /**
     * Both accounts sign up at the same coordinates, but only me is logged in on the app. The
     * method selects the profile tab, idles so its fragment is shown, then taps the edit button.
     * The final assertion makes the test fail here if the tab stack did not push an
     * EditProfileFragment.
     */
    private void openEditProfile() throws Exception {
        me = signUp("alice12", "female", 40.7, -74.0);
        other = signUp("bobby12", "male", 40.7, -74.0);
        logInApp(me);
        main = start(MainMenuActivity.class, new Intent(context, MainMenuActivity.class));
        main.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        idle();
        main.tabStacker.getCurrentTopFragment().getView().findViewById(R.id.edit_profile_button).performClick();
        idle();
        assertTrue(main.tabStacker.getCurrentTopFragment() instanceof EditProfileFragment);
    }

    /**
     * Reads the profile with the other account's token, so the result is what the server stores
     * and shows to others; the with[0]=images query puts the image list in the same answer, which
     * serverImages relies on.
     */
    private JsonObject serverProfile() throws Exception {
        return call("GET", "api/v1/profiles/" + me.id() + "?with[0]=images", other.token, null)
                .getAsJsonObject("data").getAsJsonObject("profile");
    }

    /**
     * Images in server order; index 0 is compared with the app's first image in the
     * profile-picture test.
     */
    private JsonArray serverImages() throws Exception {
        return serverProfile().getAsJsonArray("images");
    }

    /** FileProvider keeps an authority's roots for good, and each test has its own storage folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection is needed because the field is private and static; clearing the map makes
        // this test's lookups build their roots anew.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void nameAndBioAreSavedToTheServer() throws Exception {
        // Only the text fields are set and no save button is tapped.
        openEditProfile();
        ((EditText) main.findViewById(R.id.name_input)).setText("Alice Smith");
        ((EditText) main.findViewById(R.id.about_input)).setText("Hiking and tea");
        // Two seconds on the main looper run any posts delayed up to that time; waitUntil then
        // polls the server until both fields arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        waitUntil("the name and bio on the server", () -> "Alice Smith".equals(serverProfile().get("name").getAsString())
                && "Hiking and tea".equals(serverProfile().get("bio").getAsString()));
        // The app's own cached profile must hold the saved name as well.
        assertEquals("Alice Smith", AppUserManager.getInstance().getProfile().getName());
    }

    @Test
    public void picturesAreAddedMadeTheProfilePictureAndDeleted() throws Exception {
        // On a phone the public Pictures folder lies under the external storage root that the
        // app's FileProvider paths name; Robolectric keeps the two apart unless told.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The storage directory is redirected before the activity starts.
        openEditProfile();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The last argument is the number of server images expected once each upload is done: 1,
        // then 2.
        addPicture(R.id.profile_picture1, Color.RED, 1);
        addPicture(R.id.profile_picture2, Color.BLUE, 2);
        // The id of the second upload, used to follow that picture as it moves from second place
        // to first.
        String second = serverImages().get(1).getAsJsonObject().get("_id").getAsString();

        main.findViewById(R.id.profile_picture2).performClick();
        chooseItem(0); // make it the profile picture
        // Both the server's list and the app's own image list must show that picture first, so the
        // two are polled separately.
        waitUntil("the second picture first on the server", () -> second.equals(serverImages().get(0).getAsJsonObject().get("_id").getAsString()));
        waitUntil("the slots swapped in the app", () -> second.equals(AppUserManager.getInstance().getProfile().getImages().get(0).getId()));

        // After the swap the second slot holds the picture uploaded first, so deleting it leaves
        // only second.
        main.findViewById(R.id.profile_picture2).performClick();
        chooseItem(1); // delete
        waitUntil("the first picture gone from the server", () -> serverImages().size() == 1);
        assertEquals(second, serverImages().get(0).getAsJsonObject().get("_id").getAsString());
        assertEquals(1, AppUserManager.getInstance().getProfile().getImages().size());
    }

    /** Gallery, crop, check and upload into a slot, as a user does it. */
    private void addPicture(int slot, int color, int count) throws Exception {
        // Each call writes a file with its own name, so the two slots never share a file.
        Uri picture = jpeg("picture" + count + ".jpg", color);

        main.findViewById(slot).performClick();
        chooseItem(0); // Choose from gallery
        // The app starts a chooser; its wrapped EXTRA_INTENT is the GET_CONTENT request, which is
        // checked before the fake gallery result is fed back.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // receiveResult delivers the picked URI as if the gallery had returned it, and the
        // activity answers by starting the crop.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));

        Intent cropIntent = shadowOf(main).getNextStartedActivity();
        // The crop intent carries the picked URI as a string extra; pick uses the same key when it
        // fakes the crop result.
        assertEquals(picture.toString(), cropIntent.getStringExtra(".fileUriExtra"));
        // Robolectric only records started activities, so the test starts CropPictureActivity
        // itself with the recorded intent.
        CropPictureActivity crop = start(CropPictureActivity.class, cropIntent);
        // tick always returns true, so each poll moves the clock on by 100 ms until the loading
        // spinner is gone.
        waitUntil("the picture in the crop view", () -> tick() && crop.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        crop.findViewById(R.id.select_view).performClick();
        waitUntil("the crop saved", crop::isFinishing);
        // The crop activity's result code and intent are handed back to main as the crop's answer,
        // which leads to the upload.
        shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        ImageView view = main.findViewById(slot);
        // Both the server's image count and a bitmap drawable in the slot view must appear before
        // the method returns.
        waitUntil("the upload on the server and in its slot", () -> tick() && serverImages().size() == count
                && view.getDrawable() instanceof BitmapDrawable);
    }

    /** Moves the clock on, for delayed posts (the crop view's 400 ms, Picasso's batching). */
    private static boolean tick() {
        // Returns true so that it can lead a condition chained with &&, advancing the clock on
        // every evaluation of that condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    private static void chooseItem(int position) {
        // Assumes the latest dialog is a support AlertDialog with a list; the cast fails for any
        // other kind. Position is the list row clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, 0);
        idle();
    }

    /** Pictures from Facebook, when the albums can't be loaded: the album grid is still set up, empty. */
    @Test
    public void facebookAlbumsThatCannotLoadShowAnEmptyGrid() throws Exception {
        // Starts the albums activity directly, without the main menu; the grid's adapter must be
        // set even though it holds no items.
        logInApp(signUp("carol12", "female", 40.7, -74.0));
        FacebookAlbumsActivity albums = start(FacebookAlbumsActivity.class, new Intent(context, FacebookAlbumsActivity.class));
        android.support.v7.widget.RecyclerView gallery = albums.findViewById(R.id.facebook_gallery);
        waitUntil("the album grid", () -> gallery.getAdapter() != null);
        assertEquals(0, gallery.getAdapter().getItemCount());
    }

    /** A JPEG of one colour in the cache folder. */
    private Uri jpeg(String name, int color) throws Exception {
        // A 1000 by 800 bitmap filled with one colour is written as a JPEG at quality 90. The
        // try-with-resources block closes the stream before the file URI is returned.
        Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the picture for the slot from the gallery, and the crop screen hands it back as it is. */
    private void pick(int slot, Uri picture) {
        // Unlike addPicture, nothing is asserted and the crop activity never runs: the second
        // receiveResult answers the crop intent with the same URI in the .fileUriExtra extra.
        main.findViewById(slot).performClick();
        chooseItem(0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(".fileUriExtra", picture.toString()));
        idle();
    }

    /** Whether a tap on the slot opens its dialog, which is then cancelled. */
    private boolean responds(int slot) {
        // The latest dialog is compared before and after the tap. The same object, or a new one
        // that is not showing, means the tap opened nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(slot).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == before || !dialog.isShowing()) {
            return false;
        }
        // A dialog that was opened is cancelled so it does not stay in front of the next tap.
        dialog.cancel();
        idle();
        return true;
    }

    @Test
    public void slotsStillRespondAfterAPictureThatCannotBeReadOrUploaded() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        openEditProfile();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // gone.jpg is never written, so this URI names a missing file.
        Uri gone = Uri.fromFile(new File(context.getCacheDir(), "gone.jpg"));
        pick(R.id.profile_picture1, gone); // the first slot's face check can't read it
        assertTrue(responds(R.id.profile_picture1));
        // A real upload into the first slot, so that the second slot counts as another slot and
        // the later replacement has a picture to replace.
        addPicture(R.id.profile_picture1, Color.RED, 1);
        pick(R.id.profile_picture2, gone); // another slot's upload can't read it
        assertTrue(responds(R.id.profile_picture2));

        call("POST", "api/v1/auth/logout", me.token, null); // from now on the server refuses uploads
        pick(R.id.profile_picture2, jpeg("blue.jpg", Color.BLUE)); // adding to an empty slot
        // A refused upload must still hide that slot's overlay; loading_overlay2 belongs to the
        // second slot.
        waitUntil("the failed upload's spinner gone", () -> main.findViewById(R.id.loading_overlay2).getVisibility() == View.GONE);
        assertTrue(responds(R.id.profile_picture2));
        pick(R.id.profile_picture1, jpeg("green.jpg", Color.GREEN)); // replacing the only picture
        waitUntil("the failed upload's spinner gone", () -> main.findViewById(R.id.loading_overlay1).getVisibility() == View.GONE);
        assertTrue(responds(R.id.profile_picture1));
        // Neither refused upload may change the app's profile, which still holds the single
        // picture added earlier.
        assertEquals(1, AppUserManager.getInstance().getProfile().getImages().size());
    }

    @Test
    public void aNameTheServerRefusedIsNotKeptAsSaved() throws Exception {
        openEditProfile();
        // Logging out first means the server refuses the save that the name edit leads to.
        call("POST", "api/v1/auth/logout", me.token, null);
        ((EditText) main.findViewById(R.id.name_input)).setText("Alice Smith");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The app must return to the signed-up username once the refusal arrives, and the server
        // must still hold that name too.
        waitUntil("the old name back", () -> "alice12".equals(AppUserManager.getInstance().getProfile().getName()));
        assertEquals("alice12", serverProfile().get("name").getAsString());
    }
}
