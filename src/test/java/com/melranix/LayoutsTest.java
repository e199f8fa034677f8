/*
 * Checks that every layout file in the app's layout folder inflates inside a started TOSActivity,
 * so the activity's theme attributes and custom views are resolved as on a screen. File names are
 * read from disk, each is mapped to its generated R.layout id by reflection, and the inflated view
 * must be non-null.
 */
package com.melranix;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.testing.AppTestCase;
import com.ui.activities.TOSActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LayoutsTest extends AppTestCase {

    /** Every layout of the app (src/main/res/layout) inflates in a screen of the app, with the app's theme and custom views. */
    @Test
    public void everyLayoutInflates() throws Exception {
        TOSActivity activity = start(TOSActivity.class, new Intent(context, TOSActivity.class));
        LayoutInflater inflater = LayoutInflater.from(activity);
        String[] layouts = new File("src/main/res/layout").list();
        // list() returns null when the relative path does not resolve from the working directory,
        // which fails here; the lower bound also fails a folder that is found but nearly empty.
        assertTrue(layouts.length > 40);
        for (String file : layouts) {
            String name = file.replace(".xml", "");
            try {
                // Giving a parent with attachToRoot false lets the root's layout params resolve
                // without adding the view; a file with no matching R.layout field throws
                // NoSuchFieldException out of the test.
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                // Wrapping adds the layout's name, which an inflation error alone does not give.
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
