/*
 * Tests MultiSlider's value rules on a fresh slider with min 10, max 100 and step 5: snapping to
 * steps counted from min, clamping to the range, thumbs that cannot pass each other, a listener
 * that only hears real changes, and a drag that moves the thumb nearest the touch.
 */
package com.obrora.multislider;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MultiSliderTest {

    private MultiSlider slider;

    @Before
    public void setUp() {
        slider = new MultiSlider(RuntimeEnvironment.getApplication());
        slider.setMin(10);
        slider.setMax(100);
        slider.setStep(5);
    }

    @Test
    public void valuesSnapToStepFromMinAndStayInRange() {
        MultiSlider.Thumb thumb = slider.getThumb(0);
        thumb.setValue(23);
        // Steps count from min: 23 is 13 above 10, rounded to 15, giving 25.
        assertEquals(25, thumb.getValue());
        thumb.setValue(-40);
        // Out-of-range values are clamped to min and max.
        assertEquals(10, thumb.getValue());
        thumb.setValue(1000);
        assertEquals(100, thumb.getValue());
        slider.setMin(13);
        thumb.setValue(20);
        // With min 13, 20 is 7 above min; the nearest step is 5, so the value is 18, not a
        // multiple of 5.
        assertEquals(18, thumb.getValue());
    }

    @Test
    public void thumbsDoNotCross() {
        MultiSlider.Thumb high = slider.getThumb(1);
        MultiSlider.Thumb low = slider.getThumb(0);
        high.setValue(40);
        low.setValue(60);
        // low cannot rise past high, so it stops at high's 40.
        assertEquals(40, low.getValue());
        low.setValue(30);
        high.setValue(20);
        // high cannot fall below low, so it stops at low's 30.
        assertEquals(30, high.getValue());
    }

    @Test
    public void listenerHearsChangesOnly() {
        final List<String> heard = new ArrayList<>();
        slider.getThumb(1);
        slider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                heard.add(thumbIndex + "=" + value);
            }
        });
        slider.getThumb(1).setValue(50);
        slider.getThumb(1).setValue(52);
        // 52 snaps to 50 (42 above min, rounded to 40), the value it already has, so no second
        // event is heard.
        assertEquals("[1=50]", heard.toString());
    }

    @Test
    public void dragMovesTheNearestThumb() {
        slider.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 200, 40);
        slider.getThumb(1);
        long now = SystemClock.uptimeMillis();
        // Down near the right end, where thumb 1 sits at 100, then drag to the middle.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 190, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 20, 0));
        // Thumb 0 is untouched at min, and the drag to the middle of the 200-pixel track is
        // expected to land thumb 1 on 55, halfway between 10 and 100.
        assertEquals(10, slider.getThumb(0).getValue());
        assertEquals(55, slider.getThumb(1).getValue());
    }
}
