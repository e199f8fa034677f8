package com.obrora;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws a copy of the header of the topmost row pinned at the top of a vertical list. When the
 * next header reaches it, the pinned copy is pushed up ahead of it. The copy is only drawn, not a
 * live view, so touches on it are handed to onHeaderTouchEvent, in the copy's own coordinates.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

    public interface StickyHeaderInterface {
        /**
         * The adapter position of the header that itemPosition sits under.
         */
        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);

        void onHeaderTouchEvent(View header, MotionEvent event);
    }

    private final StickyHeaderInterface listener;
    private View header;
    private int headerPosition = RecyclerView.NO_POSITION;
    /** Whether the pinned copy was drawn last time, and its top then (0, or above when pushed). */
    private boolean headerShown;
    private int headerTop;
    /** headerTop when the touch on the copy began. */
    private int touchTop;

    public StickyHeaderItemDecoration(RecyclerView recyclerView, StickyHeaderInterface listener) {
        this.listener = listener;
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() != MotionEvent.ACTION_DOWN || !isOnHeader(e))
                    return false;
                // The down event that starts the capture does not reach onTouchEvent.
                touchTop = headerTop;
                passToHeader(e);
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                passToHeader(e);
            }
        });
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        headerShown = false;
        View topChild = parent.getChildAt(0);
        if (topChild == null)
            return;
        int topPosition = parent.getChildAdapterPosition(topChild);
        if (topPosition == RecyclerView.NO_POSITION)
            return;
        int position = listener.getHeaderPositionForItem(topPosition);
        if (position == RecyclerView.NO_POSITION)
            return;

        if (header == null || position != headerPosition) {
            header = LayoutInflater.from(parent.getContext()).inflate(listener.getHeaderLayout(position), parent, false);
            headerPosition = position;
        }
        listener.bindHeaderData(header, position);
        layoutHeader(parent, header);

        // A later header whose top is inside the pinned copy pushes it up.
        int top = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if (child.getBottom() > header.getHeight() && child.getTop() <= header.getHeight()) {
                if (childPosition != RecyclerView.NO_POSITION && childPosition != position && listener.isHeader(childPosition)) {
                    top = Math.min(0, child.getTop() - header.getHeight());
                }
                break;
            }
        }

        c.save();
        c.translate(0, top);
        header.draw(c);
        c.restore();
        headerTop = top;
        headerShown = true;
    }

    private void layoutHeader(ViewGroup parent, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), params.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), params.height);
        view.measure(childWidthSpec, childHeightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private boolean isOnHeader(MotionEvent e) {
        return header != null && headerShown
                && e.getY() >= headerTop && e.getY() < headerTop + header.getHeight()
                && e.getX() >= 0 && e.getX() < header.getWidth();
    }

    private void passToHeader(MotionEvent e) {
        if (header == null)
            return;
        MotionEvent local = MotionEvent.obtain(e);
        local.offsetLocation(0, -touchTop);
        listener.onHeaderTouchEvent(header, local);
        local.recycle();
    }
}
