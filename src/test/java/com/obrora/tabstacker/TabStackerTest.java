/*
 * Tests TabStacker, which keeps one fragment stack per named tab in one container. TabFragment
 * writes each presented, dismissed and restored callback into the static events list, so each test
 * can assert the exact order of the calls TabStacker makes. Those callbacks happen during the
 * stacker calls themselves, while the fragment transactions only take effect once runTransactions
 * idles the main looper, so tests check events right after a call and fragment state after running
 * transactions.
 */
package com.obrora.tabstacker;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabStackerTest {

    /**
     * Static because the fragments that write to it are separate objects; cleared in setUp and by
     * each assertEvents.
     */
    static final List<String> events = new ArrayList<>();

    /**
     * Public and static with the default constructor, as the framework needs to create fragments;
     * the name is set after construction by named().
     */
    public static class TabFragment extends Fragment implements TabStacker.TabStackInterface {
        String name;

        static TabFragment named(String name) {
            TabFragment fragment = new TabFragment();
            fragment.name = name;
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getContext());
        }

        @Override
        public void onTabFragmentPresented(TabStacker.PresentReason reason) {
            events.add(name + " presented " + reason);
        }

        @Override
        public void onTabFragmentDismissed(TabStacker.DismissReason reason) {
            events.add(name + " dismissed " + reason);
        }

        @Override
        public View onSaveTabFragmentInstance(Bundle outState) {
            // The name saved here is handed back to onRestoreTabFragmentInstance, which logs it as
            // "name restored name".
            outState.putString("saved", name);
            return null;
        }

        @Override
        public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {
            events.add(name + " restored " + savedInstanceState.getString("saved"));
        }
    }

    private TabStacker stacker;
    private final TabFragment a = TabFragment.named("a");
    private final TabFragment b = TabFragment.named("b");

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so fragment transactions
        // can commit.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // TabStacker takes the container by id, so the container must have one.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        stacker = new TabStacker(activity.getSupportFragmentManager(), container.getId());
        // Cleared last, so nothing from activity setup is counted.
        events.clear();
    }

    private void runTransactions() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        // Clearing means each call checks only events since the last one; with no arguments it
        // asserts that nothing happened.
        events.clear();
    }

    /** Tab "one" holding a with b pushed over it. */
    private void pushTwo() {
        // switchToTab gives false for a tab not seen before, which the first replaceFragment then
        // fills.
        assertFalse(stacker.switchToTab("one"));
        stacker.replaceFragment(a, null);
        stacker.addFragment(b, null);
        runTransactions();
        events.clear();
    }

    @Test
    public void addPushesOverTopAndBackPopsToRoot() {
        assertFalse(stacker.switchToTab("one"));
        stacker.replaceFragment(a, null);
        assertEvents("a presented NEW_FRAGMENT");
        stacker.addFragment(b, null);
        // Pushing b dismisses a as OVERLAPPED before b is presented.
        assertEvents("a dismissed OVERLAPPED", "b presented NEW_FRAGMENT");
        runTransactions();
        assertSame(b, stacker.getCurrentTopFragment());
        // add keeps a shown underneath b instead of removing it.
        assertTrue(a.isVisible() && b.isVisible());

        // true means a fragment was popped; at the root (508) it gives false and no callbacks.
        assertTrue(stacker.onBackPressed());
        assertEvents("b dismissed BACK", "a presented BACK");
        runTransactions();
        assertSame(a, stacker.getCurrentTopFragment());
        assertFalse(b.isAdded());

        assertFalse(stacker.onBackPressed());
        assertEvents();
        assertSame(a, stacker.getCurrentTopFragment());
    }

    @Test
    public void switchingTabsKeepsEachStack() {
        pushTwo();
        TabFragment c = TabFragment.named("c");
        assertFalse(stacker.switchToTab("two"));
        // Leaving a tab dismisses only its top fragment, since a was already overlapped.
        assertEvents("b dismissed OVERLAPPED");
        stacker.replaceFragment(c, null);
        runTransactions();
        // The old tab's fragments are detached, not removed, so they can come back.
        assertTrue(a.isDetached() && b.isDetached());
        events.clear();

        assertTrue(stacker.switchToTab("one"));
        assertEquals("one", stacker.getCurrentTabName());
        assertSame(b, stacker.getCurrentTopFragment());
        // Coming back presents the old top b as RESTORING_STACK, and tab two's top c is dismissed.
        assertEvents("c dismissed OVERLAPPED", "b presented RESTORING_STACK");
        runTransactions();
        // Restore callbacks, bottom first, come only after the transactions run, each with the
        // bundle its fragment saved.
        assertEvents("a restored a", "b restored b");
        assertTrue(a.isVisible() && b.isVisible());
        assertTrue(c.isDetached());

        assertTrue(stacker.switchToTab("two"));
        assertSame(c, stacker.getCurrentTopFragment());
    }

    @Test
    public void replaceSwapsTheTop() {
        pushTwo();
        TabFragment d = TabFragment.named("d");
        stacker.replaceFragment(d, null);
        // Replacing a pushed top removes b as REPLACED; d takes its place above a, so back returns
        // to a.
        assertEvents("b dismissed REPLACED", "d presented NEW_FRAGMENT");
        runTransactions();
        assertFalse(b.isAdded());
        assertTrue(stacker.onBackPressed());
        assertEvents("d dismissed BACK", "a presented BACK");
    }

    @Test
    public void clearRemovesTheWholeStackTopFirst() {
        pushTwo();
        stacker.clearTabStack();
        // Clearing dismisses top first, and afterwards the tab has no top fragment.
        assertEvents("b dismissed CLEARING_STACK", "a dismissed CLEARING_STACK");
        assertNull(stacker.getCurrentTopFragment());
        runTransactions();
        assertFalse(a.isAdded() || b.isAdded());

        // The same fragment can be put back as the new root.
        stacker.replaceFragment(a, null);
        runTransactions();
        assertTrue(a.isVisible());
        // a is now the tab's only fragment, so back has nothing to pop.
        assertFalse(stacker.onBackPressed());
    }
}
