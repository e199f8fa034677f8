package com.obrora.tabstacker;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one stack of fragments per tab, all shown in one container. Within a tab a pushed
 * fragment is added over the one below it, which stays in place. Leaving a tab detaches its
 * fragments, and coming back attaches them again, so their views are rebuilt.
 * <p>
 * Each fragment's tag is its tab name, "#" and its depth in the stack, e.g. ".chatTab#1". The
 * fragment manager brings the fragments back after the activity is recreated, and the tags tell
 * which stack each belongs to.
 * <p>
 * Fragments that implement TabStackInterface are told when they come on top of their stack or
 * leave it, and why. Transactions are committed as usual, so they run after the call returns and
 * a new fragment hears it is presented before its view is created.
 */
public class TabStacker {

    public enum PresentReason {
        /** the fragment was just added or put in place of another */
        NEW_FRAGMENT,
        /** its tab was selected again and its stack brought back */
        RESTORING_STACK,
        /** the fragment above it was popped */
        BACK
    }

    public enum DismissReason {
        /** replaceFragment put another fragment in its place */
        REPLACED,
        /** another fragment was pushed on top, or another tab was selected */
        OVERLAPPED,
        /** it was popped */
        BACK,
        /** its stack was cleared */
        CLEARING_STACK
    }

    public interface TabStackInterface {
        void onTabFragmentPresented(PresentReason reason);

        void onTabFragmentDismissed(DismissReason reason);

        /**
         * Called before the fragment's tab is left. The fragment may put what it needs into
         * outState, and may return a view whose state (of views with ids) is kept as well, or null.
         */
        View onSaveTabFragmentInstance(Bundle outState);

        /**
         * Called with the bundle of onSaveTabFragmentInstance once the tab is back and the
         * fragment's view has been rebuilt.
         */
        void onRestoreTabFragmentInstance(Bundle savedInstanceState);
    }

    private static final String TAG_SEPARATOR = "#";
    private static final String VIEW_STATE_KEY = "TabStacker.viewState";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final Map<String, List<Fragment>> stacks = new HashMap<>();
    /**
     * Bundles from onSaveTabFragmentInstance of fragments whose tab is not shown.
     */
    private final Map<Fragment, Bundle> savedStates = new HashMap<>();
    private String currentTabName;

    public TabStacker(FragmentManager fragmentManager, @IdRes int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Rebuilds the shown tab's stack from the fragments the fragment manager brought back with the
     * activity, and tells its top fragment RESTORING_STACK. Other tabs' stacks are found by their
     * tags when switched to.
     */
    public void restoreInstance(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        for (Fragment fragment : fragmentManager.getFragments()) {
            String tabName = tabNameOf(fragment);
            if (tabName != null) {
                currentTabName = tabName;
            }
        }
        if (currentTabName == null)
            return;
        stacks.remove(currentTabName);
        List<Fragment> stack = findStack(currentTabName);
        if (!stack.isEmpty()) {
            notifyPresented(top(stack), PresentReason.RESTORING_STACK);
        }
    }

    public String getCurrentTabName() {
        return currentTabName;
    }

    /**
     * Makes tabName the current tab. Returns false when that tab has no fragments yet; the caller
     * then puts its first fragment in with replaceFragment.
     */
    public boolean switchToTab(String tabName) {
        if (tabName.equals(currentTabName))
            return !currentStack().isEmpty();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> leaving = currentStack();
        if (!leaving.isEmpty()) {
            notifyDismissed(top(leaving), DismissReason.OVERLAPPED);
            for (Fragment fragment : leaving) {
                saveState(fragment);
                transaction.detach(fragment);
            }
        }

        currentTabName = tabName;
        final List<Fragment> stack = findStack(tabName);
        if (stack.isEmpty()) {
            transaction.commit();
            return false;
        }
        for (Fragment fragment : stack) {
            transaction.attach(fragment);
        }
        final List<Fragment> restored = new ArrayList<>(stack);
        transaction.runOnCommit(new Runnable() {
            @Override
            public void run() {
                for (Fragment fragment : restored) {
                    restoreState(fragment);
                }
            }
        });
        transaction.commit();
        notifyPresented(top(stack), PresentReason.RESTORING_STACK);
        return true;
    }

    public void addFragment(Fragment fragment, int[] animations) {
        addFragment(fragment, animations, new View[0]);
    }

    /**
     * Pushes fragment on the current tab's stack, over the fragment below, which is told
     * OVERLAPPED. animations are the enter and exit animation resources, or null for none. Views
     * in sharedViews that have a transition name are passed on as shared elements.
     */
    public void addFragment(Fragment fragment, int[] animations, View... sharedViews) {
        List<Fragment> stack = currentStack();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setAnimations(transaction, animations);
        if (sharedViews != null) {
            for (View view : sharedViews) {
                String name = ViewCompat.getTransitionName(view);
                if (name != null)
                    transaction.addSharedElement(view, name);
            }
        }
        transaction.add(containerId, fragment, tagFor(currentTabName, stack.size()));
        if (!stack.isEmpty()) {
            notifyDismissed(top(stack), DismissReason.OVERLAPPED);
        }
        stack.add(fragment);
        transaction.commit();
        notifyPresented(fragment, PresentReason.NEW_FRAGMENT);
    }

    /**
     * Puts fragment in place of the current tab's top fragment, which is told REPLACED and
     * removed; on an empty stack it becomes the first fragment.
     */
    public void replaceFragment(Fragment fragment, int[] animations) {
        List<Fragment> stack = currentStack();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        setAnimations(transaction, animations);
        if (!stack.isEmpty()) {
            Fragment old = stack.remove(stack.size() - 1);
            notifyDismissed(old, DismissReason.REPLACED);
            transaction.remove(old);
        }
        transaction.add(containerId, fragment, tagFor(currentTabName, stack.size()));
        stack.add(fragment);
        transaction.commit();
        notifyPresented(fragment, PresentReason.NEW_FRAGMENT);
    }

    /**
     * Removes every fragment of the current tab, top first, each told CLEARING_STACK.
     */
    public void clearTabStack() {
        List<Fragment> stack = currentStack();
        if (stack.isEmpty())
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Fragment fragment = stack.get(i);
            notifyDismissed(fragment, DismissReason.CLEARING_STACK);
            savedStates.remove(fragment);
            transaction.remove(fragment);
        }
        stack.clear();
        transaction.commit();
    }

    /**
     * The current tab's top fragment, or null when it has none.
     */
    public Fragment getCurrentTopFragment() {
        List<Fragment> stack = currentStack();
        return stack.isEmpty() ? null : top(stack);
    }

    /**
     * Pops the current tab's top fragment (told BACK) and tells the one below BACK. Returns false,
     * doing nothing, when the top is the stack's root.
     */
    public boolean onBackPressed() {
        List<Fragment> stack = currentStack();
        if (stack.size() <= 1)
            return false;
        Fragment popped = stack.remove(stack.size() - 1);
        notifyDismissed(popped, DismissReason.BACK);
        fragmentManager.beginTransaction().remove(popped).commit();
        notifyPresented(top(stack), PresentReason.BACK);
        return true;
    }

    private List<Fragment> currentStack() {
        return findStack(currentTabName);
    }

    /**
     * The tab's stack; a tab not seen before gets the fragments tagged with its name, if any.
     */
    private List<Fragment> findStack(String tabName) {
        List<Fragment> stack = stacks.get(tabName);
        if (stack == null) {
            stack = new ArrayList<>();
            if (tabName != null) {
                Fragment fragment;
                while ((fragment = fragmentManager.findFragmentByTag(tagFor(tabName, stack.size()))) != null) {
                    stack.add(fragment);
                }
            }
            stacks.put(tabName, stack);
        }
        return stack;
    }

    private static Fragment top(List<Fragment> stack) {
        return stack.get(stack.size() - 1);
    }

    private static String tagFor(String tabName, int depth) {
        return tabName + TAG_SEPARATOR + depth;
    }

    private String tabNameOf(Fragment fragment) {
        String tag = fragment.getTag();
        if (tag == null || fragment.getId() != containerId || !tag.contains(TAG_SEPARATOR))
            return null;
        return tag.substring(0, tag.lastIndexOf(TAG_SEPARATOR));
    }

    private static void setAnimations(FragmentTransaction transaction, int[] animations) {
        if (animations != null && animations.length >= 2) {
            transaction.setCustomAnimations(animations[0], animations[1]);
        }
    }

    private void saveState(Fragment fragment) {
        if (!(fragment instanceof TabStackInterface))
            return;
        Bundle state = new Bundle();
        View view = ((TabStackInterface) fragment).onSaveTabFragmentInstance(state);
        if (view != null) {
            state.putBundle(VIEW_STATE_KEY, ViewData.saveViewHierarchy(view));
        }
        savedStates.put(fragment, state);
    }

    private void restoreState(Fragment fragment) {
        Bundle state = savedStates.remove(fragment);
        if (state == null || !(fragment instanceof TabStackInterface))
            return;
        Bundle viewState = state.getBundle(VIEW_STATE_KEY);
        if (viewState != null && fragment.getView() != null) {
            ViewData.restoreView(viewState, fragment.getView());
        }
        state.remove(VIEW_STATE_KEY);
        ((TabStackInterface) fragment).onRestoreTabFragmentInstance(state);
    }

    private static void notifyPresented(Fragment fragment, PresentReason reason) {
        if (fragment instanceof TabStackInterface)
            ((TabStackInterface) fragment).onTabFragmentPresented(reason);
    }

    private static void notifyDismissed(Fragment fragment, DismissReason reason) {
        if (fragment instanceof TabStackInterface)
            ((TabStackInterface) fragment).onTabFragmentDismissed(reason);
    }
}
