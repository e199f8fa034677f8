/*
 * Lets the signed-in user edit their name, bio and up to six profile pictures, working on the
 * shared profile held by AppUserManager. Each text change restarts a two-second timer. When it
 * fires, or when the fragment stops, changed fields are sent with a PUT and written to the local
 * profile and cache before the answer arrives. A tap on a picture slot claims targetIndex, which
 * blocks other taps and tells the later dialog, upload, delete and avatar callbacks which slot
 * they act on. Photos for the first slot must pass on-device face detection, or label detection as
 * a fallback, before they are uploaded.
 */
package com.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.MLKitHelper;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.chat.FirebaseHookupsUser;
import com.zenmenia.network.ImageData;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.UploadPhotoManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ui.activities.MainMenuActivity;
import com.zentera.Profile;
import com.zentera.ProfileImage;
import com.utils.LimitedEditText;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.obrora.tabstacker.TabStacker;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EditProfileFragment extends PictureSelectFragment implements TabStacker.TabStackInterface {
	/**
	 * Debounce delay in milliseconds, used both as the timer length and as its tick interval.
	 */
	private static final long SAVE_PROFILE_DURATION = 2000;

	View fakeToolbar;
	View backButton;
	Guideline rightGuideline;
	ImageView picture1;
	ImageView picture2;
	ImageView picture3;
	ImageView picture4;
	ImageView picture5;
	ImageView picture6;

	View pictureLayout1;
	View pictureLayout2;
	View pictureLayout3;
	View pictureLayout4;
	View pictureLayout5;
	View pictureLayout6;

	View pictureProgress1;
	View pictureProgress2;
	View pictureProgress3;
	View pictureProgress4;
	View pictureProgress5;
	View pictureProgress6;

	View rejected1;
	View rejected2;
	View rejected3;
	View rejected4;
	View rejected5;
	View rejected6;

	LimitedEditText nameView;
	LimitedEditText bioView;

	/**
	 * Slot being acted on, from 0 to 5, or -1 when idle; the tap handlers return early while it is
	 * 0 or more, and the callbacks reset it when they finish.
	 */
	int targetIndex = -1;

	/**
	 * Debounce: the text watchers cancel and restart this timer on every edit, so the save runs
	 * only 2000 ms after the last keystroke.
	 */
	private CountDownTimer saveProfileTimer = new CountDownTimer(SAVE_PROFILE_DURATION, SAVE_PROFILE_DURATION) {
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			saveProfileToServer();
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.edit_profile_fragment_layout, container, false);

		// Views must be bound first, because setupUi and setup dereference every field that
		// inflate fills.
		inflate(layout);
		setupUi();
		setup();

		return layout;
	}

	private void inflate(View layout) {
		fakeToolbar = layout.findViewById(R.id.fake_toolbar);
		backButton = layout.findViewById(R.id.fake_back_button);
		picture1 = layout.findViewById(R.id.profile_picture1);
		picture2 = layout.findViewById(R.id.profile_picture2);
		picture3 = layout.findViewById(R.id.profile_picture3);
		picture4 = layout.findViewById(R.id.profile_picture4);
		picture5 = layout.findViewById(R.id.profile_picture5);
		picture6 = layout.findViewById(R.id.profile_picture6);

		rightGuideline = layout.findViewById(R.id.guideline);

		pictureLayout1 = layout.findViewById(R.id.profile_picture_layout1);
		pictureLayout2 = layout.findViewById(R.id.profile_picture_layout2);
		pictureLayout3 = layout.findViewById(R.id.profile_picture_layout3);
		pictureLayout4 = layout.findViewById(R.id.profile_picture_layout4);
		pictureLayout5 = layout.findViewById(R.id.profile_picture_layout5);
		pictureLayout6 = layout.findViewById(R.id.profile_picture_layout6);

		pictureProgress1 = layout.findViewById(R.id.loading_overlay1);
		pictureProgress2 = layout.findViewById(R.id.loading_overlay2);
		pictureProgress3 = layout.findViewById(R.id.loading_overlay3);
		pictureProgress4 = layout.findViewById(R.id.loading_overlay4);
		pictureProgress5 = layout.findViewById(R.id.loading_overlay5);
		pictureProgress6 = layout.findViewById(R.id.loading_overlay6);

		rejected1 = layout.findViewById(R.id.profile_picture_rejected1);
		rejected2 = layout.findViewById(R.id.profile_picture_rejected2);
		rejected3 = layout.findViewById(R.id.profile_picture_rejected3);
		rejected4 = layout.findViewById(R.id.profile_picture_rejected4);
		rejected5 = layout.findViewById(R.id.profile_picture_rejected5);
		rejected6 = layout.findViewById(R.id.profile_picture_rejected6);

		nameView = layout.findViewById(R.id.name_input);
		bioView = layout.findViewById(R.id.about_input);
	}

	private void setup() {
		Log.d("LIFECYCLE DEBUG", "EDIT PROFILE SETUP");
		// The stored name and bio are set here before the watchers below are added, so filling in
		// the fields does not start the save timer.
		Profile profile = AppUserManager.getInstance().getProfile();
		if (profile.getName() != null) {
			nameView.setText(profile.getName());
		}
		if (profile.getBio() != null) {
			bioView.setText(profile.getBio());
		}
		// Caps the bio field at three visible lines.
		bioView.setMaxLines(3);

		nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Name rule: after trimming, 2 to 27 ASCII letters, spaces or hyphens; leaving the
				// field with anything else shows the error and pulls focus back.
				if (!hasFocus && !Utils.isMatch(nameView.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {
					Utils.showInfoPopup(getActivity(), getString(R.string.error), Utils.getErrorMessageForName(getContext(), nameView.getText().toString().trim()), getString(R.string.ok), null);
					// Posted so that focus is requested after the current focus change has
					// finished, since a direct call inside the listener would race with it.
					nameView.post(new Runnable() {
						@Override
						public void run() {
							nameView.requestFocus();
							if (bioView != null) {
								bioView.clearFocus();
							}
						}
					});
				}
			}
		});

		nameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Strips every character that is not a letter, space or hyphen, e.g. "Ann3" gives
				// chars "3" and replaced "Ann". Character.isLetter also accepts letters such as
				// "é", which are kept here but still fail the regex on save and on back.
				if (!Utils.isMatch(s.toString(), "^[a-zA-Z -]{2,27}$")) {
					String replaced = s.toString();
					String chars = "";
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						if (!Character.isLetter(c) && (c != ' ') && (c != '-')) {
							replaced = replaced.replace("" + c, "");
							chars = chars + c;

						}
					}
					if (chars.length() > 0) {
						Utils.showInfoPopup(getActivity(), getString(R.string.error), String.format(getString(R.string.name_invalid), chars), getString(R.string.ok), null);
						// setText fires this watcher again, but the cleaned text yields no bad
						// characters, so the popup is not shown twice.
						nameView.setText(replaced);
						nameView.setSelection(replaced.length());
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit pushes the pending save back by another full delay.
				saveProfileTimer.cancel();
				saveProfileTimer.start();
			}
		});

		bioView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				saveProfileTimer.cancel();
				saveProfileTimer.start();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		((MainMenuActivity) getActivity()).hideActionBar();

		// The fake toolbar stands in for the activity's action bar, which is hidden just above.
		fakeToolbar.setVisibility(View.VISIBLE);
	}

	private void saveProfileToServer() {

		// The outer check compares raw text while the name check below trims. For example, "Ann "
		// against a stored "Ann" passes here but sends no name, and if the bio is unchanged the
		// request map is empty and the method returns.
		if (!nameView.getText().toString().equals(AppUserManager.getInstance().getProfile().getName()) ||
		    !bioView.getText().toString().equals(AppUserManager.getInstance().getProfile().getBio())) {
			Map<String, Object> request = new HashMap<>();

			Map<String, Object> profile = new HashMap<>();
			// An invalid name is left out of the request, but a changed bio can still be sent.
			if (!nameView.getText().toString().trim().equals(AppUserManager.getInstance().getProfile().getName()) &&
			    Utils.isMatch(nameView.getText().toString().trim(), "^[a-zA-Z -]{2,27}$"))
				profile.put("name", nameView.getText().toString().trim());
			if (!bioView.getText().toString().equals(AppUserManager.getInstance().getProfile().getBio()))
				profile.put("bio", bioView.getText().toString());

			// Nothing valid changed, so no request is made and the local profile is left as it is.
			if (profile.isEmpty())
				return;

			request.put("profile", profile);

			// A failed PUT puts the previous name and bio back. The answer may come after this
			// screen is left, so the activity is kept for it.
			final String savedName = AppUserManager.getInstance().getProfile().getName();
			final String savedBio = AppUserManager.getInstance().getProfile().getBio();
			final MainMenuActivity activity = (MainMenuActivity) getActivity();
			new APIRequest(Request.Method.PUT, "api/v1/me", request, true).run(getContext(), new APIRequestListener() {
				@Override
				public void onSuccess(String response) {

				}

				@Override
				public void onFailed(VolleyError error) {
					AppUserManager.getInstance().getProfile().setName(savedName);
					AppUserManager.getInstance().getProfile().setBio(savedBio);
					AppUserManager.getInstance().cacheUserProfile(activity);
					if (activity.getMyProfileFragment() != null)
						activity.getMyProfileFragment().updateProfileDetails();
				}
			});

			// The local profile and cache are updated without waiting for the PUT response, with
			// the name only when it was sent.
			if (profile.containsKey("name"))
				AppUserManager.getInstance().getProfile().setName(nameView.getText().toString().trim());
			// The bio is written unconditionally; when it was not sent it equals the stored value
			// already.
			AppUserManager.getInstance().getProfile().setBio(bioView.getText().toString());
			AppUserManager.getInstance().cacheUserProfile(getContext());
			// Pushes the updated profile to the profile tab so it does not show stale details.
			updateMyProfile();
		}
	}

	/**
	 * Sends the chosen image's id as the new avatar. On success that image is moved to the front
	 * of the local list, so index 0 stays the avatar, and the slots are redrawn.
	 */
	private void setAsProfile(int i) {
		final ProfileImage newAvatar = AppUserManager.getInstance().getProfile().getImages().get(i);
		Map request = new HashMap<>();
		request.put("avatar", newAvatar.getId());

		new APIRequest(Request.Method.PATCH, "api/v1/me/profile/avatar", request, true).run(getContext(), new APIRequestListener() {
			@Override
			public void onSuccess(String response) {
				AppUserManager.getInstance().getProfile().getImages().remove(newAvatar);
				AppUserManager.getInstance().getProfile().getImages().add(0, newAvatar);
				AppUserManager.getInstance().cacheUserProfile(getContext());
				setupPictures();
				targetIndex = -1;
			}

			@Override
			public void onFailed(VolleyError error) {
				targetIndex = -1;
			}
		});


	}

	private void deletePicture(int i) {
		deletePicture(i, null);
	}

	/**
	 * The local copy is removed and the slots redrawn right after the DELETE is queued, regardless
	 * of the response. When a listener is given, it takes over the targetIndex reset on success.
	 */
	private void deletePicture(int i, DeletePhotoListener listener) {

		ProfileImage image = AppUserManager.getInstance().getProfile().getImages().get(i);
		new APIRequest(Request.Method.DELETE, "api/v1/me/profile/images/" + image.getId(), true, false).run(getContext(), new APIRequestListener() {
			@Override
			public void onSuccess(String response) {
				if (listener != null) listener.onSuccess();
				else
					targetIndex = -1;
			}

			@Override
			public void onFailed(VolleyError error) {
				targetIndex = -1;
			}
		});
		if (AppUserManager.getInstance().getProfile().getImages().size() >= i) {
			AppUserManager.getInstance().getProfile().getImages().remove(i);
			AppUserManager.getInstance().cacheUserProfile(getContext());
		}
		setupPictures();

	}

	/**
	 * A rejected image (status below 0) can always be removed; any other image only while another
	 * non-rejected image stays. For example, with statuses [0, -1], index 0 returns false and
	 * index 1 returns true.
	 */
	private boolean canDelete(int i) {
		if (AppUserManager.getInstance().getProfile().getImages().get(i).getStatus() < 0)
			return true;

		for (int j = 0; j < AppUserManager.getInstance().getProfile().getImages().size(); j++) {
			if (j != i) {
				if (AppUserManager.getInstance().getProfile().getImages().get(j).getStatus() >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Nothing is restored here; every view is rebuilt from the AppUserManager profile in
	 * onCreateView.
	 */
	@Override
	public void onRestoreTabFragmentInstance(@Nullable Bundle data) {

	}

	@Nullable
	@Override
	public View onSaveTabFragmentInstance(Bundle outState) {

		return null;
	}

	private void setupUi() {
		// Picasso holds its Targets weakly, so each Target is kept as the view's tag to keep it
		// alive until the image loads. Only the main slot switches to FIT_CENTER.
		picture1.setTag(new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				getProfileImageView(0).setScaleType(ImageView.ScaleType.FIT_CENTER);
				getProfileImageView(0).setImageBitmap(bitmap);
				getLoadingOverlay(0).setVisibility(View.GONE);

			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				getLoadingOverlay(0).setVisibility(View.GONE);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {

			}
		});

		// Slots 1 to 5 share one Target shape; finalI fixes the slot each Target writes to.
		for (int i = 1; i < 6; i++) {
			final int finalI = i;
			getProfileImageView(i).setTag(new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					getProfileImageView(finalI).setImageBitmap(bitmap);
					getLoadingOverlay(finalI).setVisibility(View.GONE);
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					getLoadingOverlay(finalI).setVisibility(View.GONE);
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {

				}
			});
		}

		// Posted so the images load after the view has been attached, when getActivity in
		// setupPictures is no longer null.
		picture1.post(new Runnable() {
			@Override
			public void run() {
				setupPictures();
			}
		});

		// Lays out the slots at once, before any image arrives.
		setupPictureMode();

		picture1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (targetIndex >= 0) return;
				targetIndex = 0;

				// Here "canDelete" only means that slot 0 holds an image.
				boolean canDelete = AppUserManager.getInstance().getProfile().getImages().size() > targetIndex;
				if (!canDelete) {
					// The first slot offers only "add" when there are no images or exactly one.
					// With one image, the new photo replaces it through the replaceOnlyImage path
					// in startPhotoUpload instead of leaving the profile empty.
					showSelectPicturePopup(true, false, false, new OnPictureDialogOnClickListener(0, true, false, false), pictureDialogCancelListener);
				} else if (AppUserManager.getInstance().getProfile().getImages().size() == 1) {
					showSelectPicturePopup(true, false, false, new OnPictureDialogOnClickListener(0, true, false, false), pictureDialogCancelListener);
				} else
					showSelectPicturePopup(false, true, false, new OnPictureDialogOnClickListener(0, false, true, false), pictureDialogCancelListener);

			}
		});

		for (int i = 1; i < 6; i++) {
			final int finalI = i;
			getProfileImageView(i).setOnClickListener(new OnPictureClickListener(i) {
				@Override
				public void onClick(View v) {
					if (targetIndex >= 0) return;
					// Clamped to the list size so that a tap on any empty slot targets the next
					// free position. For example, with 2 images, tapping slot 5 sets targetIndex
					// to 2.
					targetIndex = Math.min(finalI, AppUserManager.getInstance().getProfile().getImages().size());
					boolean canDelete = AppUserManager.getInstance().getProfile().getImages().size() > targetIndex;
					// Only pictures that were not rejected can become the profile picture
					boolean canSelect = canDelete && AppUserManager.getInstance().getProfile().getImages().get(finalI).getStatus() >= 0;

					showSelectPicturePopup(!canDelete, canDelete, canSelect, new OnPictureDialogOnClickListener(finalI, !canDelete, canDelete, canSelect), pictureDialogCancelListener);

				}
			});
		}

	}

	/**
	 * With no images, only the large slot is shown; getImages() is expected to be non-null here.
	 */
	private void setupPictureMode() {
		Profile profile = AppUserManager.getInstance().getProfile();
		if (profile == null) return;
		if (profile.getImages().size() < 1) {

			setSinglePictureMode();

		} else {

			setMultiPictureMode();
		}
	}

	/**
	 * Resets every overlay and rejected badge, puts the add-picture placeholders back, then loads
	 * one image per filled slot; returns early when detached.
	 */
	private void setupPictures() {
		if (getActivity() == null) return;

		for (int i = 0; i < 6; i++) {
			getRejectedIndicator(i).setVisibility(View.GONE);
			getLoadingOverlay(i).setVisibility(View.GONE);
		}


		Profile profile = AppUserManager.getInstance().getProfile();
		if (profile == null)
			return;

		setupPictureMode();

		picture1.setImageResource(R.drawable.add_picture_button_large);
		picture2.setImageResource(R.drawable.add_picture_button_small);
		picture3.setImageResource(R.drawable.add_picture_button_small);
		picture4.setImageResource(R.drawable.add_picture_button_small);
		picture5.setImageResource(R.drawable.add_picture_button_small);
		picture6.setImageResource(R.drawable.add_picture_button_small);

		if (profile.getImages() != null && !profile.getImages().isEmpty()) {
			getLoadingOverlay(0).setVisibility(View.VISIBLE);
			// The main picture is loaded round at 350 by 350 into the Target kept in picture1's
			// tag.
			NetworkImageWrapper.setRoundImage(getContext(), profile.getImages().get(0).getUrl(), 350, 350, (Target) picture1.getTag());
			if (AppUserManager.getInstance().getProfile().getImages().get(0).getStatus() < 0) {
				rejected1.setVisibility(View.VISIBLE);
			} else {
				rejected1.setVisibility(View.GONE);
			}

		}
		for (int i = 1; i < 6; i++) {

			// Slots beyond the list length keep their placeholder and show no badge.
			if (profile.getImages().size() > i) {
				getLoadingOverlay(i).setVisibility(View.VISIBLE);
				NetworkImageWrapper.setRoundedCornersImage(getContext(), profile.getImages().get(i).getUrl(), (Target) getProfileImageView(i).getTag(), getResources().getDimension(com.grid.R.dimen.card_corner_radius), getResources().getDimension(com.grid.R.dimen.card_corner_radius));
				if (AppUserManager.getInstance().getProfile().getImages().get(i).getStatus() < 0) {
					getRejectedIndicator(i).setVisibility(View.VISIBLE);
				} else {
					getRejectedIndicator(i).setVisibility(View.GONE);
				}
			}
		}

	}


	/**
	 * Moving the guideline to 66% leaves room for the right-hand column and the bottom row of
	 * slots.
	 */
	private void setMultiPictureMode() {
		((ConstraintLayout.LayoutParams) rightGuideline.getLayoutParams()).guidePercent = 0.66f;


		picture4.setVisibility(View.VISIBLE);
		picture5.setVisibility(View.VISIBLE);
		picture6.setVisibility(View.VISIBLE);

	}

	/**
	 * At 100% the right column is pushed off screen, and slots 4 to 6 are hidden.
	 */
	private void setSinglePictureMode() {
		((ConstraintLayout.LayoutParams) rightGuideline.getLayoutParams()).guidePercent = 1f;


		picture4.setVisibility(View.GONE);
		picture5.setVisibility(View.GONE);
		picture6.setVisibility(View.GONE);
	}

	/**
	 * Maps slot 0 to 5 to its view; any other index, such as -1, falls back to the first slot.
	 * getLoadingOverlay and getRejectedIndicator follow the same mapping.
	 */
	private ImageView getProfileImageView(int index) {
		switch (index) {
			case 0:
				return picture1;
			case 1:
				return picture2;
			case 2:
				return picture3;
			case 3:
				return picture4;
			case 4:
				return picture5;
			case 5:
				return picture6;
			default:
				return picture1;
		}
	}

	private View getLoadingOverlay(int index) {
		switch (index) {
			case 0:
				return pictureProgress1;
			case 1:
				return pictureProgress2;
			case 2:
				return pictureProgress3;
			case 3:
				return pictureProgress4;
			case 4:
				return pictureProgress5;
			case 5:
				return pictureProgress6;
			default:
				return pictureProgress1;
		}
	}

	private View getRejectedIndicator(int index) {
		switch (index) {
			case 0:
				return rejected1;
			case 1:
				return rejected2;
			case 2:
				return rejected3;
			case 3:
				return rejected4;
			case 4:
				return rejected5;
			case 5:
				return rejected6;
			default:
				return rejected1;
		}
	}

	/**
	 * Does nothing when detached or when the activity holds no profile fragment.
	 */
	private void updateMyProfile() {
		if (getActivity() == null) return;
		if (((MainMenuActivity) getActivity()).getMyProfileFragment() != null) {
			((MainMenuActivity) getActivity()).getMyProfileFragment().setProfile(AppUserManager.getInstance().getProfile());
			((MainMenuActivity) getActivity()).getMyProfileFragment().updateProfileDetails();
		}
	}

	private void hideKeyboard() {
		if (getActivity() != null && bioView != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(bioView.getWindowToken(), 0);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu so no activity items show on this screen.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				hideKeyboard();
				getActivity().onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPictureReady(final Uri pictureUri) {
		// A null picture is ignored.
		if (pictureUri == null) return;
		// Only the main slot is checked: face detection first, then label detection, and the
		// upload starts if either one succeeds. If both fail, the user is told the photo was
		// rejected and the slot is freed.
		if (targetIndex == 0) {
			try {
				FirebaseVisionImage image = FirebaseVisionImage.fromFilePath(getContext(), pictureUri);

				MLKitHelper.startFaceDetection(image, pictureUri, new MLKitHelper.FirebaseVisionCheckListener() {
					@Override
					public void onCheckSuccess(FirebaseVisionImage image, Uri pictureUri) {
						startPhotoUpload(pictureUri);
					}

					@Override
					public void onCheckFailed(FirebaseVisionImage image, final Uri pictureUri, String errorMessage) {
						MLKitHelper.startLabelDetection(image, pictureUri, new MLKitHelper.FirebaseVisionCheckListener() {
							@Override
							public void onCheckSuccess(FirebaseVisionImage image, Uri pictureUri) {
								startPhotoUpload(pictureUri);
							}

							@Override
							public void onCheckFailed(FirebaseVisionImage image, final Uri pictureUri, String errorMessage) {
								targetIndex = -1;
								Utils.showInfoPopup(getActivity(), getString(R.string.photo_rejected_title), getString(R.string.photo_rejected_message), "Ok", null);
							}
						});
					}
				});


			} catch (IOException e) {
				// The picked file could not be read, so the slot is freed.
				e.printStackTrace();
				targetIndex = -1;
			}

		} else {
			startPhotoUpload(pictureUri);
		}

	}

	private void startPhotoUpload(Uri pictureUri) {
		// Main slot with exactly one image: the upload replaces that image rather than adding a
		// second one.
		if (targetIndex == 0 && AppUserManager.getInstance().getProfile().getImages().size() == 1) {
			uploadPhoto(pictureUri, true);
		} else
			uploadPhoto(pictureUri);
	}

	private void uploadPhoto(Uri pictureUri) {
		uploadPhoto(pictureUri, false);
	}

	/**
	 * When replaceOnlyImage is true, the image is uploaded as new and the old image at index 0 is
	 * deleted after success. Upload callbacks switch to the UI thread before touching views.
	 */
	private void uploadPhoto(final Uri pictureUri, final boolean replaceOnlyImage) {
		try {

			if (getContext() == null) return;
			// 750 is passed to Utils.decodeUri as its size argument.
			final Bitmap bitmap = Utils.decodeUri(getContext(), pictureUri, 750);
			String tempId = null;
			// Only when overwriting an occupied slot, and not in the replace-only-image case, is
			// the current image's id sent along with the upload. A picture that comes to a
			// fragment made again (targetIndex -1) is added as a new one.
			if (targetIndex >= 0 && targetIndex < AppUserManager.getInstance().getProfile().getImages().size() && !replaceOnlyImage)
				tempId = AppUserManager.getInstance().getProfile().getImages().get(targetIndex).getId();

			// The callbacks below read targetIndex when they run, not when the upload was started.
			UploadPhotoManager.uploadPhoto(getContext(), bitmap, "api/v1/me/profile/images", tempId, new UploadPhotoManager.UploadProgressListener() {
				@Override
				public void onUploadStarted() {

					getLoadingOverlay(targetIndex).setVisibility(View.VISIBLE);

				}

				@Override
				public void onUploadSuccess(String response) {

					Type type = new TypeToken<BaseResponse<ImageData>>() {
					}.getType();
					BaseResponse<ImageData> data = new Gson().fromJson(response, type);
					// The new image is appended locally. In the replace case the list becomes
					// [old, new], and deletePicture(0) then leaves the new image at index 0.
					AppUserManager.getInstance().getProfile().getImages().add(data.data.image);
					AppUserManager.getInstance().cacheUserProfile(getContext());
					NetworkImageWrapper.preloadImage(getContext(), data.data.image.getUrl());
					// For the main slot, the user's record under "users", keyed by profile id, is
					// overwritten with the name and the new image URL.
					if (targetIndex == 0) {
						DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users");
						Profile profile = AppUserManager.getInstance().getProfile();
						FirebaseHookupsUser u = new FirebaseHookupsUser(profile.getId(), profile.getName(), data.data.image.getUrl());
						mDatabase.child(profile.getId()).setValue(u);
					}
					if (replaceOnlyImage) {
						// deletePicture redraws the slots, so it runs on the UI thread; its DELETE
						// response resets targetIndex.
						if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getLoadingOverlay(targetIndex).setVisibility(View.GONE);
								deletePicture(0);
							}
						});

					} else {
						// Freed before the redraw is posted, so the slots accept taps again.
						targetIndex = -1;

						if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setupPictures();

							}
						});

					}
				}

				@Override
				public void onUploadFailed(String errorMessage) {

					// Nothing was added to the local profile, so there is nothing to take out.
					// The slot is kept for the runnable, which runs after targetIndex is reset.
					final int failedIndex = targetIndex;
					if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getLoadingOverlay(failedIndex).setVisibility(View.GONE);

						}
					});
					targetIndex = -1;

				}

				@Override
				public void onProgress(int percentage) {

				}
			});
		} catch (IOException e) {
			// The bitmap could not be decoded, so no upload starts and the slot is freed.
			e.printStackTrace();
			targetIndex = -1;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is blocked while the name is invalid. Either way true is returned, so the event is
		// consumed here. A valid name clears the tab stack and shows a new ProfileFragment, which
		// is also registered with the activity.
		if (nameView != null && !Utils.isMatch(nameView.getText().toString().trim(), "^[a-zA-Z -]{2,27}$")) {
			Utils.showInfoPopup(getActivity(), getString(R.string.error), Utils.getErrorMessageForName(getContext(), nameView.getText().toString().trim()), getString(R.string.ok), null);
		} else if (getActivity() != null) {
			MainMenuActivity activity = ((MainMenuActivity) getActivity());
			activity.hideActionBar();
			activity.tabStacker.clearTabStack();
			activity.setMyProfileFragment(new ProfileFragment());
			activity.tabStacker.replaceFragment(activity.getMyProfileFragment(), null);
		}
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the pending debounce and saves at once, so edits made shortly before leaving are
		// not lost; the save still sends only changed fields.
		saveProfileTimer.cancel();
		saveProfileToServer();
	}

	@Override
	public void onPictureCanceled() {
		// No picture was chosen, so the slot is released.
		targetIndex = -1;
	}

	@Override
	public void onPermissionsDenied() {
		// No picture was chosen, so the slot is released.
		targetIndex = -1;
	}

	@Override
	public void onTabFragmentPresented(TabStacker.PresentReason reason) {
		// Coming back to this tab hides the action bar again, since another fragment may have
		// shown it.
		if (getActivity() != null) {
			((MainMenuActivity) getActivity()).hideActionBar();
			fakeToolbar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTabFragmentDismissed(TabStacker.DismissReason reason) {
		if (getActivity() != null) {
			fakeToolbar.setVisibility(View.GONE);

			// When the stack is being cleared, the action bar is left hidden, matching
			// onBackPressed, which hides it before clearing.
			if (reason != TabStacker.DismissReason.CLEARING_STACK) {
				((MainMenuActivity) getActivity()).showActionBar();
			}


		}
		hideKeyboard();
		// The profile tab is refreshed on every dismissal, even when nothing changed.
		updateMyProfile();
	}

	/**
	 * Holds a slot index; the click handlers built on it read their own captured finalI instead of
	 * this field.
	 */
	abstract class OnPictureClickListener implements View.OnClickListener {
		private int pictureIndex;

		public OnPictureClickListener(int index) {
			this.pictureIndex = index;
		}
	}

	/**
	 * The meaning of "which" depends on the flags. In add mode, 0 is gallery, 1 is camera and 2 is
	 * cancel. Otherwise, with select shown, 0 sets the avatar and 1 deletes; without it, 0 deletes
	 * and 1 or 2 cancel.
	 */
	class OnPictureDialogOnClickListener implements DialogInterface.OnClickListener {
		int pictureIndex;
		boolean addPicture;
		boolean showDelete;
		boolean showSelect;

		public OnPictureDialogOnClickListener(int index, boolean addPicture, boolean showDelete, boolean showSelect) {
			this.pictureIndex = index;
			this.addPicture = addPicture;
			this.showDelete = showDelete;
			this.showSelect = showSelect;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Choosing gallery or camera keeps the slot claimed; onPictureReady, onPictureCanceled
			// or onPermissionsDenied later release it or use it.
			if (addPicture) {
				switch (which) {
					case 0:
						getGalleryPhoto();
						break;
					case 1:
						getCameraPhoto();
						break;
					case 2:
						targetIndex = -1;
						break;
				}
			} else {
				switch (which) {
					case 0:
						if (showSelect) setAsProfile(pictureIndex);
						else if (canDelete(pictureIndex)) deletePicture(pictureIndex);
						else
							Utils.showInfoPopup(getActivity(), getString(R.string.cant_delete_title), getString(R.string.cant_delete_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									targetIndex = -1;
									dialog.dismiss();
								}
							});
						break;
					case 1:
						if (showSelect) {
							if (canDelete(pictureIndex)) deletePicture(pictureIndex);
							else
								Utils.showInfoPopup(getActivity(), getString(R.string.cant_delete_title), getString(R.string.cant_delete_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										targetIndex = -1;
										dialog.dismiss();
									}
								});
						} else targetIndex = -1;
						break;
					case 2:
						targetIndex = -1;
						break;
				}

			}
		}
	}

	/**
	 * Lets a caller of deletePicture act on a successful delete in place of the default
	 * targetIndex reset.
	 */
	interface DeletePhotoListener {
		void onSuccess();
	}

	/**
	 * A dialog closed with back or by a tap outside releases the slot, as a cancel choice does.
	 */
	private DialogInterface.OnCancelListener pictureDialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			targetIndex = -1;
		}
	};
}
