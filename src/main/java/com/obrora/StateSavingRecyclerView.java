package com.obrora;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that keeps its restored scroll state until its adapter has items. A plain
 * RecyclerView whose view is rebuilt (for example when its tab comes back) drops that state on
 * its first layout if the data isn't there yet, and starts again at the top.
 */
public class StateSavingRecyclerView extends RecyclerView {

    private Parcelable pendingLayoutState;

    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            restorePendingState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            restorePendingState();
        }
    };

    public StateSavingRecyclerView(Context context) {
        super(context);
    }

    public StateSavingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StateSavingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if (getLayoutManager() != null && (getAdapter() == null || getAdapter().getItemCount() == 0)) {
            // Kept as the layout manager's own state, to be handed back once there are items.
            pendingLayoutState = getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (getAdapter() != null)
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(dataObserver);
        restorePendingState();
    }

    private void restorePendingState() {
        if (pendingLayoutState != null && getLayoutManager() != null && getAdapter() != null
                && getAdapter().getItemCount() > 0) {
            getLayoutManager().onRestoreInstanceState(pendingLayoutState);
            pendingLayoutState = null;
        }
    }
}
