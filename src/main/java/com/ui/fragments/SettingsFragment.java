/*
 * Shows the settings screen inside the main menu's tab stack and turns each of its four rows into
 * an action. onCreate shows the action bar. onCreateView inflates the layout, binds the rows,
 * wires their click handlers and sets up the toolbar, in that order. Terms and change-password
 * rows open their own activities. Logout and account deletion ask through yes/no popups first,
 * then clear the local session and restart at the login options screen with the task cleared.
 * Back, from the system or the toolbar arrow, replaces the tab stack with a fresh profile screen.
 */
package com.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melranix.R;
import com.syvitra.GlobalDataManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.ui.activities.ChangePasswordActivity;
import com.ui.activities.LoginOptionsActivity;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.TOSActivity;
import com.utils.Utils;
import com.obrora.tabstacker.TabStacker;

public class SettingsFragment extends BaseFragment implements TabStacker.TabStackInterface {
    /**
     * Logo view owned by the activity, looked up in setupToolbar; it stays null until then, so the
     * tab callbacks check it before use.
     */
    View toolbarIcon;

    View tos;
    View changePassword;
    View logout;
    View deleteAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called, so the menu clearing and the up-arrow handling below would not run.
        setHasOptionsMenu(true);
        ((MainMenuActivity) getActivity()).showActionBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the container adds the returned view itself.
        View rootView = inflater.inflate(R.layout.settings_fragment_layout, container, false);

        // inflate must run before setupUi, since setupUi attaches listeners to the fields that
        // inflate assigns; otherwise they would still be null.
        inflate(rootView);
        setupUi();
        setupToolbar();
        return rootView;
    }

    private void setupToolbar() {
        MainMenuActivity activity = (MainMenuActivity) getActivity();

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_arrow);
        // toolbarTitle is not declared here, so it comes from BaseFragment and may be null.
        if (toolbarTitle != null)
            toolbarTitle.setVisibility(View.VISIBLE);
        setTitle(R.string.settings);
        // Searched in the activity, not in rootView, because the logo belongs to the activity's
        // toolbar; hidden while settings are shown.
        toolbarIcon = activity.findViewById(R.id.toolbar_logo);
        if (toolbarIcon != null)
            toolbarIcon.setVisibility(View.GONE);
    }

    private void inflate(View rootView) {
        tos = rootView.findViewById(R.id.tos);
        changePassword = rootView.findViewById(R.id.change_password);
        logout = rootView.findViewById(R.id.logout);
        deleteAccount = rootView.findViewById(R.id.delete_account);
    }

    private void setupUi() {
        tos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TOSActivity.class);
                startActivity(intent);
            }
        });

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first listener goes with the "no" label and only dismisses; the second, for
                // "yes", tears down the session.
                Utils.showTwoOptionPopup(getActivity(), getString(R.string.logout), getString(R.string.logout_popup_message), getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Hides the swipe game's two overlay layouts before logging out; guarded
                        // because the fragment may be detached or the swipe game fragment may not
                        // exist yet.
                        if (getActivity() != null && ((MainMenuActivity)getActivity()).getSwipegameFragment() != null) {
                            ((MainMenuActivity) getActivity()).getSwipegameFragment().outOfSwipesLayout.setVisibility(View.GONE);
                            ((MainMenuActivity) getActivity()).getSwipegameFragment().noOneAroundLayout.setVisibility(View.GONE);
                        }
                        logoutUser();
                    }
                });
            }
        });

        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showTwoOptionPopup(getActivity(), getString(R.string.delete_account), getString(R.string.delete_account_popup_message), getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The second popup is opened from the first popup's "yes" handler, so the
                        // account is deleted only after two separate yes answers.
                        Utils.showTwoOptionPopup(getActivity(), getString(R.string.confirm_delete_account), getString(R.string.confirm_delete_account_popup_message), getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (getActivity() != null && ((MainMenuActivity)getActivity()).getSwipegameFragment() != null) {
                                    ((MainMenuActivity) getActivity()).getSwipegameFragment().outOfSwipesLayout.setVisibility(View.GONE);
                                    ((MainMenuActivity) getActivity()).getSwipegameFragment().noOneAroundLayout.setVisibility(View.GONE);
                                }
                                deleteUserAccount();
                            }
                        });
                    }
                });

            }
        });
    }

    private void deleteUserAccount() {
        // The answer may come after this screen is left; the log out still goes through the
        // context the request was made from.
        final Context context = getContext();
        // Sends a DELETE for the current user; the local session is cleared only in onSuccess, so
        // a failed call leaves the user logged in.
        new APIRequest(Request.Method.DELETE, "api/v1/me", true, false).run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                GlobalDataManager.getInstance().logout(context);
                Intent intent = new Intent(context, LoginOptionsActivity.class);
                // NEW_TASK is needed because the start goes through a plain Context, and
                // CLEAR_TASK drops the old back stack so back cannot return into the deleted
                // account.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }

            @Override
            public void onFailed(VolleyError error) {
                // Each press of the error popup's button dismisses it and calls deleteUserAccount
                // again with a new request.
                Utils.showGenericServerErrorPopup(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteUserAccount();
                    }
                });
            }
        });
    }

    /**
     * Logs out without waiting for the server: the logout request is sent first, its result is
     * ignored either way, and local data is cleared at once.
     */
    private void logoutUser() {

        new APIRequest(Request.Method.POST, "api/v1/auth/logout", true, false).run(getContext(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailed(VolleyError error) {

            }
        });

        // The push token is cleared before the general logout call.
        GlobalDataManager.getInstance().clearPushToken(getContext());

        GlobalDataManager.getInstance().logout(getContext());
        Intent intent = new Intent(
                getContext(),
                LoginOptionsActivity.class
        );
        // Clears the back stack so back from the login options cannot reach the logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Always returns true, so the back press counts as handled even when the fragment is detached.
     * A new ProfileFragment is stored on the activity before it is shown, so later
     * getMyProfileFragment calls return that instance.
     */
    @Override
    public boolean onBackPressed() {
        if (getActivity() != null) {
            MainMenuActivity activity = (MainMenuActivity) getActivity();
            activity.hideActionBar();
            activity.tabStacker.clearTabStack();
            activity.setMyProfileFragment(new ProfileFragment());
            activity.tabStacker.replaceFragment(activity.getMyProfileFragment(), null);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes all items from the menu, leaving only the home arrow.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow goes through the activity's own back handling, the same as
                // a system back press.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason reason) {
        // Acts only when the logo was found and the fragment is still attached; then the logo is
        // hidden again and the action bar shown.
        if (toolbarIcon != null) {
            if (getActivity() != null) {
                toolbarIcon.setVisibility(View.GONE);
                ((MainMenuActivity) getActivity()).showActionBar();
            }
        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {
        if (toolbarIcon != null)
            toolbarIcon.setVisibility(View.VISIBLE);
        // Casts getActivity without a null check, so this expects the fragment to still be
        // attached. Refreshes the stored profile screen that this screen returns to.
        if(((MainMenuActivity)getActivity()).getMyProfileFragment() != null){
            ((MainMenuActivity)getActivity()).getMyProfileFragment().updateProfileDetails();
        }
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle data) {
    }

    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {
        // Nothing is saved or restored for this tab fragment.
        return null;
    }
}
