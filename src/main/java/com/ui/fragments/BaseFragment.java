package com.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ui.activities.MainMenuActivity;

/**
 * Base of the screens shown in the main menu's tabs: back handling, the toolbar title and full
 * screen.
 */
public class BaseFragment extends Fragment {

    /**
     * The title view of the activity's toolbar (com.grid.R.id.toolbar_title), or null if the
     * activity has none. Looked up when the fragment is attached.
     */
    protected TextView toolbarTitle;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        findToolbarTitle();
    }

    /**
     * Returns true when the fragment handled back itself; by default it does not.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    /**
     * Shows the title in the toolbar's title view, or as the action bar title when the toolbar has
     * no title view.
     */
    public void setTitle(String title) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        findToolbarTitle();
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        } else {
            activity.setTitle(title);
        }
    }

    /**
     * Hides or shows the status bar. The main menu lays its content out under the status bar, so
     * while the bar shows, view (which may be null) gets the bar's height as top padding and
     * loses it again in full screen.
     */
    public void toggleFullscreen(View view, boolean fullscreen) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (view != null) {
            int top = fullscreen ? 0 : ((MainMenuActivity) activity).getStatusBarHeight();
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    private void findToolbarTitle() {
        if (toolbarTitle == null && getActivity() != null) {
            View title = getActivity().findViewById(com.grid.R.id.toolbar_title);
            if (title instanceof TextView)
                toolbarTitle = (TextView) title;
        }
    }
}
