/*
 * Starts the app the way the launcher does and saves a picture of the first screen, then checks
 * the splash screen's no-connection popup. The first test resolves the launch intent's component
 * to an activity class, follows it to the log-in options, and draws the decor view into a bitmap
 * written out as a PNG. Native graphics mode is what lets Robolectric draw real pixels. The second
 * test clears the active network and retries once to get a fresh popup, expecting nothing to start
 * until the network is restored.
 */
package com.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import com.melranix.R;
import com.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the app starts from its launcher intent as a user's tap starts it,
 * and the first screen it shows is drawn to target/screens/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensTheLogInOptions() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the package's launch intent rather than being named, so
        // the test starts whatever the manifest declares as the launcher.
        Activity splash = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        Activity options = follow(splash, LoginOptionsActivity.class);

        View screen = options.getWindow().getDecorView();
        // The log-in button must be visible on the screen that gets drawn.
        assertEquals(View.VISIBLE, options.findViewById(R.id.login_button).getVisibility());
        // The bitmap is sized to the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // mkdirs creates the output folder if needed, and its result is not checked.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void withoutConnectionThePopupStaysUntilARetryFindsOne() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored for the retry that should succeed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreenActivity splash = start(SplashScreenActivity.class, new Intent(context, SplashScreenActivity.class));

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        // Retrying while still offline must start nothing and must show a new popup in place of
        // the old one.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(popup, again);
        assertTrue(again.isShowing());

        // With the network back, the same retry button lets the splash go on to the log-in
        // options.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(splash, LoginOptionsActivity.class);
    }
}
