/*
 * Checks how the relation number, parsed by Gson into a Profile, reads as flags: 1 sets likedHim,
 * 2 skippedHim and 4 likedMe, and bits joins the three flags and isMatched into one string in that
 * order.
 */
package com.zentera;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static String bits(int relation) {
        Profile profile = new Gson().fromJson("{\"_id\":\"p\",\"relation\":" + relation + "}", Profile.class);
        return "" + profile.likedHim() + profile.skippedHim() + profile.likedMe() + profile.isMatched();
    }

    @Test
    public void relationBits() {
        assertEquals("falsefalsefalsefalse", bits(0));
        assertEquals("truefalsefalsefalse", bits(1));
        assertEquals("falsetruefalsefalse", bits(2));
        assertEquals("falsefalsetruefalse", bits(4));
        // 5 is 1 plus 4, a like each way, and reads as matched; 7 adds the 2 bit and is not
        // matched.
        assertEquals("truefalsetruetrue", bits(5));
        assertEquals("truetruetruefalse", bits(7));
    }
}
