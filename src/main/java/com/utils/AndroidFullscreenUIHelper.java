/*
 * Reads screen measurements for an activity's content view. assistActivity creates a helper for an
 * activity and keeps no reference to it. The private helpers take their values from
 * mChildOfContent: the status and navigation bar heights come from platform dimension resources
 * looked up by name, and the usable height comes from the window's visible display frame.
 */
package com.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class AndroidFullscreenUIHelper {

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity (Activity activity) {
        new AndroidFullscreenUIHelper(activity);
    }

    private AndroidFullscreenUIHelper(Activity activity) {
    }

    private void possiblyResizeChildOfContent() {
    }

    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform defines no such dimen, so the height stays 0.
        int resourceId = mChildOfContent.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mChildOfContent.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = mChildOfContent.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mChildOfContent.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Height of the visible frame: for example, top 63 and bottom 1920 give 1857 pixels.
        return (r.bottom - r.top);
    }

}
