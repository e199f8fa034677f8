/*
 * A LinearLayoutManager that keeps every parent constructor and changes only how much extra space
 * is laid out beyond the visible area.
 */
package com.obrora.scrollablegallery;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class PagerLinearLayoutManager extends LinearLayoutManager
{

    public PagerLinearLayoutManager(Context context)
    {
        super(context);
    }

    public PagerLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    public PagerLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Returns a fixed 6 pixels of extra layout space, whatever the scroll state or
        // orientation.
        return 6;
    }
}
