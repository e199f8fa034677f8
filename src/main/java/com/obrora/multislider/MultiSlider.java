package com.obrora.multislider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal slider with one or more thumbs on a track from min to max. Values move in whole
 * steps from min and stay within min..max, and a thumb never passes its neighbours, so thumb 0
 * holds the lowest value. Thumbs are made when first asked for by getThumb: the first one starts
 * at min and later ones at max.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value;

        private Thumb(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Snaps value to the step, keeps it within min..max and between the neighbouring thumbs,
         * and tells the listener when the value changed.
         */
        public void setValue(int value) {
            int index = thumbs.indexOf(this);
            int low = index > 0 ? thumbs.get(index - 1).value : min;
            int high = index < thumbs.size() - 1 ? thumbs.get(index + 1).value : max;
            int newValue = Math.max(low, Math.min(high, snap(value)));
            if (newValue == this.value)
                return;
            this.value = newValue;
            invalidate();
            if (listener != null)
                listener.onValueChanged(MultiSlider.this, this, index, newValue);
        }
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private int min = 0;
    private int max = 100;
    private int step = 1;
    private OnThumbValueChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private Thumb draggedThumb;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        rangePaint.setStrokeWidth(3 * density);
        thumbPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
    }

    /**
     * Existing thumbs are brought back within the new range.
     */
    public void setMin(int min) {
        this.min = min;
        clampThumbs();
    }

    public void setMax(int max) {
        this.max = max;
        clampThumbs();
    }

    public void setStep(int step) {
        this.step = Math.max(1, step);
        clampThumbs();
    }

    public Thumb getThumb(int index) {
        while (thumbs.size() <= index) {
            thumbs.add(new Thumb(thumbs.isEmpty() ? min : max));
        }
        return thumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private int snap(int value) {
        int snapped = min + Math.round((value - min) / (float) step) * step;
        if (snapped > max)
            snapped -= step;
        return snapped;
    }

    private void clampThumbs() {
        int low = min;
        for (Thumb thumb : thumbs) {
            thumb.value = Math.max(low, Math.min(max, snap(thumb.value)));
            low = thumb.value;
        }
        invalidate();
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float positionOf(int value) {
        float fraction = max > min ? (value - min) / (float) (max - min) : 0;
        return trackStart() + fraction * (trackEnd() - trackStart());
    }

    private int valueAt(float x) {
        float length = trackEnd() - trackStart();
        float fraction = length > 0 ? (x - trackStart()) / length : 0;
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        if (thumbs.isEmpty())
            return;
        // The chosen part of the track: between the thumbs, or from the start to a single thumb.
        float from = thumbs.size() > 1 ? positionOf(thumbs.get(0).value) : trackStart();
        canvas.drawLine(from, y, positionOf(thumbs.get(thumbs.size() - 1).value), y, rangePaint);
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(positionOf(thumb.value), y, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || thumbs.isEmpty())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = closestThumb(event.getX());
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                draggedThumb.setValue(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb != null)
                    draggedThumb.setValue(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = null;
                return true;
        }
        return false;
    }

    /**
     * The thumb nearest to x. Of thumbs on the same spot, the one that can still move towards x
     * is taken, so stacked thumbs can be pulled apart either way.
     */
    private Thumb closestThumb(float x) {
        Thumb closest = null;
        float best = Float.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            float distance = Math.abs(positionOf(thumb.value) - x);
            boolean sameSpot = closest != null && thumb.value == closest.value;
            if (distance < best || (sameSpot && x > positionOf(thumb.value))) {
                best = distance;
                closest = thumb;
            }
        }
        return closest;
    }
}
