/*
 * Checks helpers of the utils package under Robolectric: form validation messages, the distance
 * slider curve and its inverse, time text for a chat message, decoding a picture from a content
 * Uri, the round image transformation and the single-shot location provider. Expected messages
 * come from the same string resources through text, so the assertions follow the resource wording.
 * The picture and location tests feed input through Robolectric shadows and run posted or delayed
 * work on the main looper before asserting.
 */
package com.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.melranix.R;
import com.syvitra.GlobalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Formats a string resource with its arguments, as some messages carry the offending
     * character, e.g. name_invalid with "2".
     */
    private String text(int id, Object... args) {
        return context.getString(id, args);
    }

    /** The sign-up and edit-profile rules: the first failing rule gives its message, a valid value none. */
    @Test
    public void validationMessages() {
        assertEquals(text(R.string.name_too_short), Utils.getErrorMessageForName(context, "A"));
        // Ann2 passes the length rule, so the failing rule is the character one and the message
        // names the digit 2.
        assertEquals(text(R.string.name_invalid, "2"), Utils.getErrorMessageForName(context, "Ann2"));
        assertEquals("", Utils.getErrorMessageForName(context, "Anne-Marie Lee"));

        // Twenty-one letters give the too-long message before any character check is reached.
        assertEquals(text(R.string.username_too_long), Utils.getErrorMessageForUsername(context, "abcdefghijklmnopqrstu"));
        assertEquals(text(R.string.username_invalid_character, "!"), Utils.getErrorMessageForUsername(context, "anna!30"));
        assertEquals("", Utils.getErrorMessageForUsername(context, "anna_30.x"));

        // Each password breaks exactly one rule (no lowercase, no uppercase, no digit, or a
        // disallowed character), so each line isolates one message; Secret12! shows that ! is
        // accepted where ? is not.
        assertEquals(text(R.string.password_needs_lowercase), Utils.getErrorMessageForPassword(context, "SECRET123"));
        assertEquals(text(R.string.password_needs_uppercase), Utils.getErrorMessageForPassword(context, "secret123"));
        assertEquals(text(R.string.password_needs_number), Utils.getErrorMessageForPassword(context, "SecretPass"));
        assertEquals(text(R.string.password_invalid_character, "?"), Utils.getErrorMessageForPassword(context, "Secret12?"));
        assertEquals("", Utils.getErrorMessageForPassword(context, "Secret12!"));
    }

    /** The filter's distance slider: the curve and its inverse meet at the quarter point. */
    @Test
    public void sliderScaleRoundTrips() {
        // 500 maps to 25 and 800 to 64 on the 0..100 range; the loop feeds each listed value, ends
        // included, through getScaledValue and back through getValueFromScaled and expects it
        // unchanged.
        assertEquals(25, Utils.getScaledValue(0, 100, 500));
        assertEquals(64, Utils.getScaledValue(0, 100, 800));
        for (int value : new int[]{0, 400, 500, 800, 1000}) {
            assertEquals(value, Utils.getValueFromScaled(0, 100, Utils.getScaledValue(0, 100, value)));
        }
    }

    /** A chat message of today shows its time, the minutes with two digits. */
    @Test
    public void aMessageOfTodayShowsItsTime() {
        // Only the minute is fixed, so the expected minute text is known; the hour is read back
        // from the same calendar, and getTimeText takes seconds, hence the division by 1000.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.MINUTE, 5);
        assertEquals(today.get(Calendar.HOUR_OF_DAY) + ":05", Utils.getTimeText(today.getTimeInMillis() / 1000));
    }

    /** A picture picked for upload is read twice (its size, then scaled), and both reads are closed. */
    @Test
    public void decodeUriClosesWhatItOpens() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final List<Boolean> closed = new ArrayList<>();
        Uri picture = Uri.parse("content://pictures/1");
        // Each open of the Uri appends a false slot and returns a stream whose close sets that
        // slot, so the list records how many times the picture was opened and whether each stream
        // was closed.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(picture, () -> {
            final int index = closed.size();
            closed.add(false);
            return new ByteArrayInputStream(png.toByteArray()) {
                @Override
                public void close() {
                    closed.set(index, true);
                }
            };
        });
        assertNotNull(Utils.decodeUri(context, picture, 10));
        assertEquals(Arrays.asList(true, true), closed);
    }

    /** One round transformation, as a Picasso request holds it, makes each of two images an oval of its own size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRoundTransformationFitsEachImage() {
        // The same instance transforms a 10 by 10 image first, so a size kept from that call would
        // show in the 40 by 20 result.
        RoundedTransformation round = new RoundedTransformation();
        round.transform(filled(10, 10));
        Bitmap wide = round.transform(filled(40, 20));
        // A point near the corner lies outside the oval and must be fully transparent while the
        // centre stays opaque; native graphics mode makes these pixels really drawn.
        assertEquals(0, Color.alpha(wide.getPixel(2, 2)));
        assertEquals(255, Color.alpha(wide.getPixel(20, 10)));
    }

    private static Bitmap filled(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** A single location request always gets its answer: without a fix, and when a fix comes too soon after the last. */
    @Test
    public void aLocationRequestIsAlwaysAnswered() {
        // Both location permissions are granted and only GPS is enabled, so the request waits on a
        // single provider.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final List<String> heard = new ArrayList<>();
        SingleShotLocationProvider.LocationCallback callback = new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(Location location) {
                heard.add("location");
            }

            @Override
            public void onLocationUnavailable() {
                heard.add("unavailable");
            }
        };
        // The provider is a shared instance, and heard collects the answers of both requests, so
        // the second assertion expects two entries.
        SingleShotLocationProvider provider = SingleShotLocationProvider.getInstance();
        provider.init(context);

        // GPS on, network off, and no fix comes.
        provider.requestSingleUpdate(context, callback);
        // Idling the main looper six seconds runs delayed work due by then, so a timeout can
        // deliver its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("unavailable"), heard);

        // A fix right after the one recorded last is dropped; the request still ends.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        // The fix is stored as the last known location with the current time, and the same fix is
        // simulated at once, so it arrives too soon after the stored one.
        GlobalDataManager.getInstance().setLocation(fix);
        provider.requestSingleUpdate(context, callback);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("unavailable", "unavailable"), heard);
    }
}
