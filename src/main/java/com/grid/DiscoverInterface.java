/*
 * Declares the callbacks for a discover grid: a tapped item with its profile, view and scroll
 * state, fragment presentation and dismissal with TabStacker reasons, and a request to show a
 * match overlay.
 */
package com.grid;

import android.view.View;

import com.zentera.Profile;
import com.obrora.ViewPosition;
import com.obrora.tabstacker.TabStacker;

public interface DiscoverInterface {

    void onGridItemTapped(int position, Profile profile, View view, ViewPosition itemPosition, int scrollOffset, int scrollPosition);

    void onFragmentPresented(TabStacker.PresentReason reason);

    void onFragmentDismissed(TabStacker.DismissReason reason);

    void onShowMatchOverlay(Profile profile);
}
