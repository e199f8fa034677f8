package com.utils;

import android.content.Context;

import com.melranix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String text(int id, Object... args) {
        return context.getString(id, args);
    }

    /** The sign-up and edit-profile rules: the first failing rule gives its message, a valid value none. */
    @Test
    public void validationMessages() {
        assertEquals(text(R.string.name_too_short), Utils.getErrorMessageForName(context, "A"));
        assertEquals(text(R.string.name_invalid, "2"), Utils.getErrorMessageForName(context, "Ann2"));
        assertEquals("", Utils.getErrorMessageForName(context, "Anne-Marie Lee"));

        assertEquals(text(R.string.username_too_long), Utils.getErrorMessageForUsername(context, "abcdefghijklmnopqrstu"));
        assertEquals(text(R.string.username_invalid_character, "!"), Utils.getErrorMessageForUsername(context, "anna!30"));
        assertEquals("", Utils.getErrorMessageForUsername(context, "anna_30.x"));

        assertEquals(text(R.string.password_needs_lowercase), Utils.getErrorMessageForPassword(context, "SECRET123"));
        assertEquals(text(R.string.password_needs_uppercase), Utils.getErrorMessageForPassword(context, "secret123"));
        assertEquals(text(R.string.password_needs_number), Utils.getErrorMessageForPassword(context, "SecretPass"));
        assertEquals(text(R.string.password_invalid_character, "?"), Utils.getErrorMessageForPassword(context, "Secret12?"));
        assertEquals("", Utils.getErrorMessageForPassword(context, "Secret12!"));
    }

    /** The filter's distance slider: the curve and its inverse meet at the quarter point. */
    @Test
    public void sliderScaleRoundTrips() {
        assertEquals(25, Utils.getScaledValue(0, 100, 500));
        assertEquals(64, Utils.getScaledValue(0, 100, 800));
        for (int value : new int[]{0, 400, 500, 800, 1000}) {
            assertEquals(value, Utils.getValueFromScaled(0, 100, Utils.getScaledValue(0, 100, value)));
        }
    }
}
