/*
 * A card view that inflates its profile layout once during construction and attaches it as its
 * only added child; setup later fills that layout from a Profile. Every touch on the card is
 * passed to the picture gallery and consumed here, so the card itself never lets a touch fall
 * through. The getters expose the gallery and the info section to callers.
 */
package com.obrora.swipeview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zentera.Profile;
import com.obrora.R;
import com.obrora.scrollablegallery.ScrollableGalleryView;

public class ProfileCardView extends CardView {

    private ScrollableGalleryView picturesGallery;
    TextView nameAgeView, distance;
    private View profileInfoLayout;

    public ProfileCardView(@NonNull Context context) {
        super(context);
        init();
    }

    public ProfileCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With a null parent, inflate returns the layout without attaching it, so addView below is
        // what places it inside the card.
        View mainLayout = inflate(getContext(), R.layout.swipe_draggable_view_layout, null);
        picturesGallery = (ScrollableGalleryView) mainLayout.findViewById(R.id.picture_gallery);
        nameAgeView = (TextView) mainLayout.findViewById(R.id.name_age_view);
        distance = (TextView) mainLayout.findViewById(R.id.description_view);
        profileInfoLayout = mainLayout.findViewById(R.id.profile_info_layout);
        setRadius(getResources().getDimension(R.dimen.card_corner_radius));
        addView(mainLayout);
    }

    /**
     * Relies on init having found the gallery and text views, which every constructor does first.
     */
    public void setup(Profile profile) {
        picturesGallery.setup(profile);

        nameAgeView.setText(profile.getName() + ", " + profile.getAge());

        // getQuantityString picks the plural form from the distance count (for example 1 versus
        // 5), and String.format then puts that same number into the chosen text.
        distance.setText(String.format(getResources().getQuantityString(R.plurals.x_miles, profile.getDistance()), profile.getDistance()));
    }

    public ScrollableGalleryView getPicturesGallery() {
        return picturesGallery;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true keeps the rest of the touch sequence coming to this card, so the gallery
        // receives every event of the gesture.
        picturesGallery.onTouchEvent(ev);
        return true;
    }

    public View getProfileInfoLayout() {
        return profileInfoLayout;
    }
}
