package com.obrora.swipeview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.zentera.Profile;
import com.zentera.SwipeType;
import com.obrora.R;
import com.obrora.scrollablegallery.ScrollableGalleryView;

import java.util.List;

/**
 * Stack of three reused profile cards. The front one is dragged or flung left or right, and the
 * two behind it scale and fade up in step. When a swipe ends the data source is popped and the
 * cards are filled again from indices 0 to 2 of the list.
 */
public class SwipeView extends FrameLayout {

    private static final float SWIPE_THRESHOLD = 20;

    /**
     * Idle waits for a move, dragging moves the front card, animating swallows touches, and
     * scrolling forwards moves to the front card.
     */
    private final int DRAG_STATE_IDLE = 0;
    private final int DRAG_STATE_DRAGGING = 1;
    private final int DRAG_STATE_ANIMATING = 2;
    private final int DRAG_STATE_SCROLLING = 3;

    private ProfileCardView firstCard;
    private ProfileCardView secondCard;
    private ProfileCardView thirdCard;

    private GestureDetectorCompat gestureDetector;

    private View likeIndicator, skipIndicator;
    private IndicatorAnimator indicatorAnimator;
    private int indicatorWidth;

    private float halfScreenWidth;
    private float dragStartX, dragStartY;
    private static final float SCROLL_THRESHOLD = 20f;

    /**
     * Tilt in degrees at a drag of half the screen width and at the end of a swipe.
     */
    private float rotation = 22f;
    /**
     * Scale drop per card behind the front one: 0.925 for the second, 0.85 for the third.
     */
    private float cardScaleStep = 0.075f;
    /**
     * Downward offset per card as a fraction of card height: 5% for the second, 10% for the third.
     */
    private float cardTranslationYMultiplierStep = 0.05f;
    private int fullCardWidth;
    private int fullCardHeight;

    private int dragState = DRAG_STATE_IDLE;

    private SwipeViewDataSource dataSource;
    private OnSwipeListener swipeListener;

    Profile lastSwiped;
    SwipeType lastSwipe;

    public SwipeView(Context context) {
        super(context);

        init();
    }

    public SwipeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SwipeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @RequiresApi(api = 21)
    public SwipeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void init()
    {
        View view = inflate(getContext(), R.layout.swipe_view_layout, null);

        firstCard = (ProfileCardView) view.findViewById(R.id.first_page);
        secondCard = (ProfileCardView) view.findViewById(R.id.second_page);
        thirdCard = (ProfileCardView) view.findViewById(R.id.third_page);

        addView(view);

        // The default animator is a field initializer, which runs before the constructor body, so
        // it is already set when init is called.
        setIndicatorAnimator(defaultIndicatorAnimator);

        // widthPixels / 2 is integer division before widening, so an odd width such as 1081 gives
        // 540.
        halfScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels / 2;

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // Flings count only once a horizontal drag has started, so a vertical fling over
                // the gallery never swipes.
                if (dragState != DRAG_STATE_DRAGGING) {
                    return false;
                }

                // The direction comes from where the gesture started and ended, not from the sign
                // of the velocity.
                if (e2.getX() > e1.getX()) {
                    swipeRight();
                } else {
                    swipeLeft();
                }

                return true;
            }
        });
    }

    public void setDataSource(final SwipeViewDataSource dataSource) {
        this.dataSource = dataSource;

        // Posted so the card sizes are read after layout. resetViews(true) keeps onEmpty from
        // firing for an empty initial list.
        firstCard.post(new Runnable() {
            @Override
            public void run() {
                fullCardWidth = firstCard.getWidth();
                fullCardHeight = firstCard.getHeight();

                resetViews(true);
            }
        });
    }

    public List<Profile> getDataSet()
    {
        return dataSource.getProfileList();
    }

    public ProfileCardView getFirstCard() {
        return firstCard;
    }

    public ProfileCardView getSecondCard() {
        return secondCard;
    }

    public ProfileCardView getThirdCard() {
        return thirdCard;
    }

    /**
     * Index of the first picture visible in the front card's gallery. The layout manager must be a
     * LinearLayoutManager, and the result is -1 when nothing is visible.
     */
    public int getPictureIndex() {
        return ((LinearLayoutManager) firstCard.getPicturesGallery().getPicturesView()
                .getLayoutManager()).findFirstVisibleItemPosition();
    }

    public void resetViews(boolean keepListener) {
        // Null and empty lists are treated alike: all three cards are hidden and the state goes to
        // idle.
        if (dataSource.getProfileList() == null ||
                dataSource.getProfileList().isEmpty()) {
            if (swipeListener != null && !keepListener) swipeListener.onEmpty();

            firstCard.setVisibility(View.GONE);
            secondCard.setVisibility(View.GONE);
            thirdCard.setVisibility(View.GONE);

            dragState = DRAG_STATE_IDLE;
            return;
        }

        firstCard.setTranslationX(0);
        firstCard.setTranslationY(0);
        firstCard.setRotation(0);

        firstCard.setVisibility(VISIBLE);

        fullCardWidth = firstCard.getWidth();
        fullCardHeight = firstCard.getHeight();

        // After a swipe with profiles left, the state stays animating until this callback runs, so
        // touches are swallowed until the new front card's picture has loaded. The second and
        // third cards keep their old pose until then too. The translationX check keeps a card
        // placed off centre, as during a revert, from ending that state early.
        firstCard.getPicturesGallery().setOnPictureLoadedListener(new ScrollableGalleryView.OnPictureLoadedListener() {
            @Override
            public void onPictureLoaded() {
                // make the drag state idle again, unless the card has been moved away.
                if (firstCard.getTranslationX() == 0) {
                    dragState = DRAG_STATE_IDLE;
                }

                // With one profile only the front card shows; with two, the third card stays
                // hidden.
                if (dataSource.getProfileList().size() <= 1) {
                    secondCard.setVisibility(View.GONE);
                    thirdCard.setVisibility(View.GONE);
                    return;
                }

                // Resting pose of the stack: the second card at 0.925 scale, pushed down 5% of
                // card height and half transparent; the third at 0.85, 10% and fully transparent.
                // updateDrag and restore use the same values.
                secondCard.setScaleX(1 - cardScaleStep);
                secondCard.setScaleY(1 - cardScaleStep);
                secondCard.setTranslationY(fullCardHeight * cardTranslationYMultiplierStep);
                secondCard.setAlpha(0.5f);

                secondCard.setVisibility(View.VISIBLE);
                secondCard.setup(dataSource.getProfileList().get(1));

                if (dataSource.getProfileList().size() == 2) {
                    thirdCard.setVisibility(View.GONE);
                    return;
                }

                thirdCard.setScaleX(1 - (cardScaleStep * 2));
                thirdCard.setScaleY(1 - (cardScaleStep * 2));
                thirdCard.setTranslationY((fullCardHeight * 2) * cardTranslationYMultiplierStep);
                thirdCard.setAlpha(0.0f);

                thirdCard.setVisibility(View.VISIBLE);
                thirdCard.setup(dataSource.getProfileList().get(2));
            }
        });
        firstCard.setup(dataSource.getProfileList().get(0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is taken from the children, so the cards and their gallery only see the
        // events onTouchEvent forwards to the first card by hand.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // while the cards are animating, touches are consumed without any action; a down still
        // records where the finger started, for the moves that come after the animation.
        if (dragState == DRAG_STATE_ANIMATING) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragStartX = event.getX();
                dragStartY = event.getY();
            }
            return true;
        }

        // The detector is fed before the ACTION_UP branch below. A fling on release calls
        // swipeLeft or swipeRight here, which sets the state to animating, so the ACTION_UP branch
        // then skips stopDragging and the swipe is not started twice.
        gestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragStartX = event.getX();
            dragStartY = event.getY();

            // The first card receives every ACTION_DOWN and ACTION_UP whatever the state; moves
            // reach it only while scrolling.
            firstCard.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragState == DRAG_STATE_IDLE) {
                // Vertical movement is tested first, so a diagonal move past both thresholds
                // becomes a gallery scroll, not a card drag. Once scrolling, every move goes to
                // the card until release.
                if (Math.abs(event.getY() - dragStartY) > SCROLL_THRESHOLD) {
                    firstCard.onTouchEvent(event);
                    dragState = DRAG_STATE_SCROLLING;
                } else if (Math.abs(event.getX() - dragStartX) > SCROLL_THRESHOLD) {
                    // startDragging only enters the drag state while the first card is visible, so
                    // with an empty stack the state stays idle and the next move is tested again.
                    startDragging();
                }
            } else if (dragState == DRAG_STATE_DRAGGING) {
                updateDrag(event.getX(), event.getY());
            } else if (dragState == DRAG_STATE_SCROLLING) {
                firstCard.onTouchEvent(event);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (dragState == DRAG_STATE_DRAGGING) {
                stopDragging(event.getX());
            } else if (dragState != DRAG_STATE_ANIMATING) {
                dragState = DRAG_STATE_IDLE;
            }

            // Only a touch that stayed within 20 px of its start on both axes and ended idle
            // counts as a click. A released drag is animating by now and never clicks.
            if (dragState == DRAG_STATE_IDLE &&
                    (Math.abs(dragStartX - event.getX()) < SCROLL_THRESHOLD &&
                            Math.abs(dragStartY - event.getY()) < SCROLL_THRESHOLD)) {
                performClick();
            }

            // Start coordinates are set to -1 after release and set again on the next ACTION_DOWN.
            dragStartX = -1;
            dragStartY = -1;

            firstCard.onTouchEvent(event);
        }

        // A cancelled drag puts the card back; a cancel never swipes or clicks.
        if (event.getAction() == MotionEvent.ACTION_CANCEL && dragState == DRAG_STATE_DRAGGING) {
            restore();
        }

        return true;
    }

    /**
     * Updates the rotation and translation of the first card
     * and others since those have to adjust based on the new one.
     * @param x the x coordinate where the finger is.
     * @param y the y coordinate where the finger is.
     */
    private void updateDrag(float x, float y) {
        // With halfScreenWidth 540 and a drag of 270 px to the right, the tilt is 0.5 * 22 = 11
        // degrees. It reaches 22 at 540 px and is not clamped beyond that.
        float rotationDiscreteVal = ((x - dragStartX) / halfScreenWidth) * rotation;

        // Second card scale goes from 1 - step (0.925) at no drag to 1 at half the screen width; a
        // 270 px drag on 540 gives 1 - 0.075 * 0.5 = 0.9625. Past that distance the value is held
        // at 1.
        float cardScalingDiscreteVal = 1 - (cardScaleStep * (1 - (Math.abs(x - dragStartX) / halfScreenWidth)));
        if (cardScalingDiscreteVal > 1) {
            cardScalingDiscreteVal = 1;
        }

        // The offset shrinks from 5% of card height to 0 over the same distance: with a card 1000
        // px high, 50 at rest and 25 half way.
        float cardTranslationYDiscreteVal = fullCardHeight *
                cardTranslationYMultiplierStep * (1 - (Math.abs(x - dragStartX) / halfScreenWidth));
        if (cardTranslationYDiscreteVal < 0) {
            cardTranslationYDiscreteVal = 0;
        }

        // Alpha goes from 0.5 at rest to 1 at half the screen width; 0.75 half way.
        float cardAlphaDiscreteVal = 0.5f * ((Math.abs(x - dragStartX) / halfScreenWidth) + 1);
        if (cardAlphaDiscreteVal > 1.0f) {
            cardAlphaDiscreteVal = 1.0f;
        }

        firstCard.setTranslationX(x - dragStartX);
        firstCard.setTranslationY(y - dragStartY);

        firstCard.setRotation(rotationDiscreteVal);

        // The indicators follow the card's translationX, which is the same horizontal distance as
        // the finger's.
        indicatorAnimator.updateIndicatorsOnDrag(likeIndicator, skipIndicator, firstCard.getTranslationX());

        secondCard.setScaleX(cardScalingDiscreteVal);
        secondCard.setScaleY(cardScalingDiscreteVal);
        secondCard.setTranslationY(cardTranslationYDiscreteVal);
        secondCard.setAlpha(cardAlphaDiscreteVal);

        // The third card trails one step behind the second. At rest this gives 0.85 scale, twice
        // the offset and alpha 0, the pose resetViews gives it. Half way it is 0.8875, 75 px and
        // 0.25; at full drag it reaches the second card's resting pose.
        thirdCard.setScaleX(cardScalingDiscreteVal - cardScaleStep);
        thirdCard.setScaleY(cardScalingDiscreteVal - cardScaleStep);
        thirdCard.setTranslationY(fullCardHeight * cardTranslationYMultiplierStep + cardTranslationYDiscreteVal);
        thirdCard.setAlpha(cardAlphaDiscreteVal - 0.5f);
    }

    private void startDragging() {
        Log.d("SWIPE_DEBUG", "START DRAGGING");
        if (firstCard.getVisibility() == VISIBLE) {
            dragState = DRAG_STATE_DRAGGING;
        }
    }

    private void stopDragging(float endX) {
        Log.d("SWIPE_DEBUG", "STOP DRAGGING");
        // A release counts as a swipe only past a quarter of the screen width from the start, e.g.
        // 270 px on a 1080 px screen. A shorter drag, or endX equal to the start, animates the
        // card back.
        if (endX > dragStartX) {
            if ((endX - dragStartX) > (halfScreenWidth / 2)) {
                swipeRight();
            } else {
                restore();
            }
        }
        else {
            if ((dragStartX - endX) > (halfScreenWidth / 2)) {
                swipeLeft();
            } else {
                restore();
            }
        }
    }

    public void swipeLeft() {
        swipeLeft(false);
    }

    public void swipeLeft(final boolean ignoreTutorial) {
        // Needs a data source with a non-null list. A call made while another animation runs is
        // ignored.
        if (dragState == DRAG_STATE_ANIMATING || dataSource.getProfileList().isEmpty()) {
            Log.d("", "");
            return;
        }

        // we should not be allowed to drag anymore at the moment
        dragState = DRAG_STATE_ANIMATING;

        // The card ends a full screen width plus the extra offset dimension left of its resting
        // place, out of view, tilted by -rotation.
        ObjectAnimator xTranslator = ObjectAnimator.ofFloat(firstCard, "translationX",
                new float[] {
                        firstCard.getTranslationX(),
                        -(halfScreenWidth * 2) -
                                (getResources().getDimension(R.dimen.swipe_card_extra_offset))
                });

        ObjectAnimator yTranslator = ObjectAnimator.ofFloat(firstCard, "translationY",
                new float[] {
                        firstCard.getTranslationY(),
                        0
                });

        ObjectAnimator cardRotator = ObjectAnimator.ofFloat(firstCard, "rotation",
                new float[] {
                        firstCard.getRotation(),
                        -rotation
                });

        // The second card grows into the front card's resting pose and the third into the
        // second's, so the stack has moved up one place when the animation ends.
        ObjectAnimator secondCardScaleXIncrescementer =
                ObjectAnimator.ofFloat(secondCard, "scaleX", new float[] {
                        secondCard.getScaleX(),
                        1
                });

        ObjectAnimator secondCardScaleYIncrescementer =
                ObjectAnimator.ofFloat(secondCard, "scaleY", new float[] {
                        secondCard.getScaleY(),
                        1
                });

        ObjectAnimator secondCardTranslationYDecrescementer =
                ObjectAnimator.ofFloat(secondCard, "translationY", new float[] {
                        secondCard.getTranslationY(),
                        0
                });

        ObjectAnimator secondCardAlphaIncrescementer =
                ObjectAnimator.ofFloat(secondCard, "alpha", new float[] {
                        secondCard.getAlpha(),
                        1
                });

        ObjectAnimator thirdCardScaleXIncrescementer =
                ObjectAnimator.ofFloat(thirdCard, "scaleX", new float[] {
                        thirdCard.getScaleX(),
                        1 - cardScaleStep
                });

        ObjectAnimator thirdCardScaleYIncrescementer =
                ObjectAnimator.ofFloat(thirdCard, "scaleY", new float[] {
                        thirdCard.getScaleY(),
                        1 - cardScaleStep
                });

        ObjectAnimator thirdCardTranslationYDecrescementer =
                ObjectAnimator.ofFloat(thirdCard, "translationY", new float[] {
                        thirdCard.getTranslationY(),
                        fullCardHeight * cardTranslationYMultiplierStep
                });

        ObjectAnimator thirdCardAlphaIncrescementer =
                ObjectAnimator.ofFloat(thirdCard, "alpha", new float[] {
                        thirdCard.getAlpha(),
                        0.5f
                });

        // The skip indicator slides in during the swipe and is slid out again when it ends.
        indicatorAnimator.animateShowSkip(skipIndicator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(xTranslator, yTranslator, cardRotator,
                secondCardScaleXIncrescementer, secondCardScaleYIncrescementer,
                secondCardTranslationYDecrescementer, secondCardAlphaIncrescementer,
                thirdCardScaleXIncrescementer, thirdCardScaleYIncrescementer,
                thirdCardTranslationYDecrescementer, thirdCardAlphaIncrescementer);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // this should animate back the hiding indicators after the swipe.
                indicatorAnimator.animateHideLike(likeIndicator);
                indicatorAnimator.animateHideSkip(skipIndicator);

                // take note of last swipe type, this will be
                // important if they decide to undo a swipe
                if (dataSource.getProfileList() != null &&
                        !dataSource.getProfileList().isEmpty()) {
                    // Read before popUser, because after the pop index 0 holds the next profile.
                    lastSwiped = dataSource.getProfileList().get(0);
                }

                lastSwipe = SwipeType.LEFT;

                // With ignoreTutorial the type is cleared, which makes revertLastSwipe return at
                // once, so such a swipe cannot be undone.
                if (ignoreTutorial) lastSwipe = null;

                // reset all the views to their initial layout and positions
                // since we'll be popping one from our data set
                popUser();

                if (swipeListener != null) {
                    swipeListener.onSwipedLeft();
                }

                // keepListener is false, so onEmpty fires when this swipe removed the last
                // profile. The swipe listener runs after the pop but before the cards are rebuilt.
                resetViews(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // An interpolator set on the AnimatorSet applies to every animator in it.
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
    }

    public void swipeRight() {
        if (dragState == DRAG_STATE_ANIMATING || dataSource.getProfileList().isEmpty()) {
            return;
        }

        // we should not be allowed to drag anymore at the moment
        dragState = DRAG_STATE_ANIMATING;

        ObjectAnimator xTranslator = ObjectAnimator.ofFloat(firstCard, "translationX",
                new float[] {
                        firstCard.getTranslationX(),
                        (halfScreenWidth * 2) +
                                (getResources().getDimension(R.dimen.swipe_card_extra_offset))
                });

        ObjectAnimator yTranslator = ObjectAnimator.ofFloat(firstCard, "translationY",
                new float[] {
                        firstCard.getTranslationY(),
                        0
                });

        ObjectAnimator cardRotator = ObjectAnimator.ofFloat(firstCard, "rotation",
                new float[] {
                        firstCard.getRotation(),
                        rotation
                });

        ObjectAnimator secondCardScaleXIncrescementer =
                ObjectAnimator.ofFloat(secondCard, "scaleX", new float[] {
                        secondCard.getScaleX(),
                        1
                });

        ObjectAnimator secondCardScaleYIncrescementer =
                ObjectAnimator.ofFloat(secondCard, "scaleY", new float[] {
                        secondCard.getScaleY(),
                        1
                });

        ObjectAnimator secondCardTranslationYDecrescementer =
                ObjectAnimator.ofFloat(secondCard, "translationY", new float[] {
                        secondCard.getTranslationY(),
                        0
                });

        ObjectAnimator secondCardAlphaIncrescementer =
                ObjectAnimator.ofFloat(secondCard, "alpha", new float[] {
                        secondCard.getAlpha(),
                        1
                });

        ObjectAnimator thirdCardScaleXIncrescementer =
                ObjectAnimator.ofFloat(thirdCard, "scaleX", new float[] {
                        thirdCard.getScaleX(),
                        1 - cardScaleStep
                });

        ObjectAnimator thirdCardScaleYIncrescementer =
                ObjectAnimator.ofFloat(thirdCard, "scaleY", new float[] {
                        thirdCard.getScaleY(),
                        1 - cardScaleStep
                });

        ObjectAnimator thirdCardTranslationYDecrescementer =
                ObjectAnimator.ofFloat(thirdCard, "translationY", new float[] {
                        thirdCard.getTranslationY(),
                        fullCardHeight * cardTranslationYMultiplierStep
                });

        ObjectAnimator thirdCardAlphaIncrescementer =
                ObjectAnimator.ofFloat(thirdCard, "alpha", new float[] {
                        thirdCard.getAlpha(),
                        0.5f
                });

        indicatorAnimator.animateShowLike(likeIndicator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(xTranslator, yTranslator, cardRotator,
                secondCardScaleXIncrescementer, secondCardScaleYIncrescementer,
                secondCardTranslationYDecrescementer, secondCardAlphaIncrescementer,
                thirdCardScaleXIncrescementer, thirdCardScaleYIncrescementer,
                thirdCardTranslationYDecrescementer, thirdCardAlphaIncrescementer);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // this should animate back the hiding indicators after the swipe.
                indicatorAnimator.animateHideLike(likeIndicator);
                indicatorAnimator.animateHideSkip(skipIndicator);

                // take note of last swipe type, this will be
                // important if they decide to undo a swipe
                if (dataSource.getProfileList() != null &&
                        !dataSource.getProfileList().isEmpty()) {
                    lastSwiped = dataSource.getProfileList().get(0);
                }

                // This path has no ignoreTutorial option, so every right swipe can be undone.
                lastSwipe = SwipeType.RIGHT;

                popUser();

                if (swipeListener != null) {
                    swipeListener.onSwipedRight();
                }

                resetViews(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setStartDelay(0);
        animatorSet.start();
    }

    private void restore() {
        if(dragState == DRAG_STATE_ANIMATING) {
            return;
        }

        // The state stays animating for the whole return. The end listener sets it back to idle,
        // whereas a swipe leaves that to the picture-loaded callback.
        dragState = DRAG_STATE_ANIMATING;

        ObjectAnimator xTranslator = ObjectAnimator.ofFloat(firstCard, "translationX",
                new float[] {
                firstCard.getTranslationX(),
                0
        });

        ObjectAnimator yTranslator = ObjectAnimator.ofFloat(firstCard, "translationY",
                new float[] {
                        firstCard.getTranslationY(),
                        0
                });

        ObjectAnimator cardRotator = ObjectAnimator.ofFloat(firstCard, "rotation",
                new float[] {
                        firstCard.getRotation(),
                        0
                });

        ObjectAnimator secondCardScaleXDecrescementer =
                ObjectAnimator.ofFloat(secondCard, "scaleX", new float[] {
                        secondCard.getScaleX(),
                        1 - cardScaleStep
        });

        ObjectAnimator secondCardScaleYDecrescementer =
                ObjectAnimator.ofFloat(secondCard, "scaleY", new float[] {
                        secondCard.getScaleY(),
                        1 - cardScaleStep
        });

        ObjectAnimator secondCardTranslationYIncrescementer =
                ObjectAnimator.ofFloat(secondCard, "translationY", new float[] {
                        secondCard.getTranslationY(),
                        cardTranslationYMultiplierStep * fullCardHeight
        });

        ObjectAnimator secondCardAlphaDecrescementer =
                ObjectAnimator.ofFloat(secondCard, "alpha", new float[] {
                        secondCard.getAlpha(),
                        0.5f
        });


        // The third card returns to its resting pose of 1 - 2 * step scale, twice the offset and
        // alpha 0.
        ObjectAnimator thirdCardScaleXDecrescementer =
                ObjectAnimator.ofFloat(thirdCard, "scaleX", new float[] {
                        thirdCard.getScaleX(),
                        1 - 2 * cardScaleStep
                });

        ObjectAnimator thirdCardScaleYDecrescementer =
                ObjectAnimator.ofFloat(thirdCard, "scaleY", new float[] {
                        thirdCard.getScaleY(),
                        1 - 2 * cardScaleStep
                });

        ObjectAnimator thirdCardTranslationYIncrescementer =
                ObjectAnimator.ofFloat(thirdCard, "translationY", new float[] {
                        thirdCard.getTranslationY(),
                        fullCardHeight * 2 * cardTranslationYMultiplierStep
                });

        ObjectAnimator thirdCardAlphaDecrescementer =
                ObjectAnimator.ofFloat(thirdCard, "alpha", new float[] {
                        thirdCard.getAlpha(),
                        0.0f
                });

        indicatorAnimator.animateHideLike(likeIndicator);
        indicatorAnimator.animateHideSkip(skipIndicator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(xTranslator, yTranslator, cardRotator,
                secondCardScaleXDecrescementer, secondCardScaleYDecrescementer,
                secondCardTranslationYIncrescementer, secondCardAlphaDecrescementer,
                thirdCardScaleXDecrescementer, thirdCardScaleYDecrescementer,
                thirdCardTranslationYIncrescementer, thirdCardAlphaDecrescementer);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // when they have finished their animation, state should be changed
                // to the idle one.
                dragState = DRAG_STATE_IDLE;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.start();
    }

    /**
     * Resets the dataset to be the same as before they left/right swiped
     * this user.
     */
    public void revertLastSwipe() {
        // lastSwiped is cleared below, so a second call without a new swipe returns here.
        if (lastSwiped == null || lastSwipe == null) return;

        // resetViews fills the front card from index 0, so the card shows lastSwiped only if
        // revert puts it back there.
        dataSource.revert(lastSwiped);
        lastSwiped = null;

        resetViews(false);
        // The wait for the next card's picture that a swipe leaves ends here, so the restore
        // below is not refused as animating.
        dragState = DRAG_STATE_IDLE;

        // now, since they just want to undo the last swipe, we should place the cards on
        // places they were before when they did that swipe, this way, it looks like
        // it's fully visible again.
        if (lastSwipe.equals(SwipeType.LEFT)) {
            // The card is put past the left edge by the screen width plus 150 px and tilted as a
            // left swipe leaves it; restore then brings it back.
            firstCard.setTranslationX(-(halfScreenWidth * 2) -
                    150);
            firstCard.setRotation(-rotation);
            indicatorAnimator.animateShowSkip(skipIndicator);
        } else if (lastSwipe.equals(SwipeType.RIGHT)) {
            firstCard.setTranslationX((halfScreenWidth * 2) +
                    150);
            firstCard.setRotation(rotation);
            indicatorAnimator.animateShowLike(likeIndicator);
        }

        // place the cards below in the positions they had after the swipe
        secondCard.setScaleX(1);
        secondCard.setScaleY(1);
        secondCard.setTranslationY(0);
        secondCard.setAlpha(1);

        thirdCard.setScaleX(1 - cardScaleStep);
        thirdCard.setScaleY(1 - cardScaleStep);
        thirdCard.setTranslationY(fullCardHeight * cardTranslationYMultiplierStep);
        thirdCard.setAlpha(0.5f);

        // delay the restore animation so the card is first shown at its swiped-away
        // position and then animated back into place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restore();
            }
        }, 200);
    }

    @Nullable
    public Profile getLastSwiped() {
        return lastSwiped;
    }

    @Nullable
    public SwipeType getLastSwipeType() {
        return lastSwipe;
    }

    /**
     * Pops an user from the data source.
     */
    private void popUser() {
        dataSource.pop();
    }

    /**
     * The like indicator is the view that should appear when
     * the user tried to like the other user.
     * @param likeIndicator the view to be the like indicator.
     */
    public void setLikeIndicator(final View likeIndicator) {
        this.likeIndicator = likeIndicator;

        likeIndicator.post(new Runnable() {
            @Override
            public void run() {
                // The width is read after layout. Until then it is 0, and the default animator
                // hides and drags both indicators by 0 px. The skip indicator uses this same
                // width.
                indicatorWidth = likeIndicator.getWidth();
            }
        });
    }

    /**
     * The skip indicator is the view that should appear when
     * the user tried to skip the other user.
     * @param skipIndicator the view to be the skip indicator.
     */
    public void setSkipIndicator(View skipIndicator) {
        this.skipIndicator = skipIndicator;
    }

    /**
     * Sets a swipe listener to this swipe view.
     * @param swipeListener the swipe listener to this view.
     */
    public void setSwipeListener(OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    /**
     * Sets an indicator animator when they swipe left/right.
     * This is an interface for the indicators when they wish
     * to handle their own animations and behaviors.
     * @param indicatorAnimator the indicator animator for the behavior of the views.
     */
    public void setIndicatorAnimator(IndicatorAnimator indicatorAnimator) {
        this.indicatorAnimator = indicatorAnimator;
    }

    /**
     * Returns the like/skip indicator width.
     * @return the width of one indicator (the widths should both be the same).
     */
    public int getIndicatorWidth() {
        return indicatorWidth;
    }

    /**
     * Hides the indicators from the view.
     */
    public void hideIndicators() {
        if (indicatorAnimator != null) {
            indicatorAnimator.animateHideLike(likeIndicator);
            indicatorAnimator.animateHideSkip(skipIndicator);
        }
    }

    /**
     * The data source for this view.
     */
    public interface SwipeViewDataSource {

        /**
         * A revert operation, which means that the user decided to remove one swipe.
         * @param profile the profile to put back into the data set.
         */
        void revert(Profile profile);

        /**
         * Pops the first profile from the data set.
         */
        void pop();

        /**
         * Returns the list with profiles used in the data set
         * for this swipe view.
         * @return returns the current data set for this swipe view.
         */
        List<Profile> getProfileList();
    }

    /**
     * This defines an indicator class which basically takes care of
     * all the animations/positionings/other stuff with the indicators
     * when the user swiped, etc.
     */
    public interface IndicatorAnimator {

        /**
         * Animates showing the like indicator.
         * @param like
         */
        void animateShowLike(View like);

        /**
         * Animates showing the skip indicator.
         * @param skip
         */
        void animateShowSkip(View skip);

        /**
         * Animates hiding the like indicator.
         * @param like
         */
        void animateHideLike(View like);


        /**
         * Animates hiding the skip indicator.
         * @param skip
         */
        void animateHideSkip(View skip);

        /**
         * Updates the position of the indicators while being dragged.
         * @param like
         * @param skip
         * @param translationX the current card translation. This will be used
         *                     in order to track the position of the indicators.
         */
        void updateIndicatorsOnDrag(View like,  View skip, float translationX);
    }

    /**
     * Represents an interface that may be used in order to listen
     * to events from the swipe view, such as swiping left/right.
     */
    public interface OnSwipeListener {

        /**
         * Called when the user swipes left
         */
        void onSwipedLeft();

        /**
         * Called when the user swipes right
         */
        void onSwipedRight();

        /**
         * Called when an empty data set is reset in this swipe view.
         */
        void onEmpty();
    }

    // default animator used by the swipe view for the indicators.
    private IndicatorAnimator defaultIndicatorAnimator = new IndicatorAnimator() {
        @Override
        public void animateShowLike(View like) {
            if (like != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(like, "translationX",
                        new float[]{
                                like.getTranslationX(),
                                0
                        });
                animator.start();
            }
        }

        @Override
        public void animateShowSkip(View skip) {
            if (skip != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(skip, "translationX",
                        new float[]{
                                skip.getTranslationX(),
                                0
                        });
                animator.start();
            }
        }

        @Override
        public void animateHideLike(View like) {
            if (like != null) {
                // The hidden positions are -indicatorWidth for like and +indicatorWidth for skip,
                // the same ends updateIndicatorsOnDrag clamps to.
                ObjectAnimator animator = ObjectAnimator.ofFloat(like, "translationX",
                        new float[]{
                                like.getTranslationX(),
                                -indicatorWidth
                        });
                animator.start();
            }
        }

        @Override
        public void animateHideSkip(View skip) {
            if (skip != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(skip, "translationX",
                        new float[]{
                                skip.getTranslationX(),
                                indicatorWidth
                        });
                animator.start();
            }
        }

        @Override
        public void updateIndicatorsOnDrag(View like, View skip, float translationX) {
            // when the first card is dragged, we should have an effect that the like/skip indicators
            // should push from the outside of the screen. How do we do that? Well, when the
            // card moves by 100 pixels, then the like indicator should also move by 100 pixels from
            // the outside of the screen. So let's say the like indicator has a width of 1000.
            // When we swipe the current card 500 pixels for example, then the like indicator should
            // be at like 500 pixels from the outside of the screen, so, basically, the formula is
            // the following: -W + Tx, where W is the width of the like indicator, and Tx is the
            // current translation of the card.
            // We'll do this for the skip indicator too, just that its formula would be +W + Tx,
            // W being the skip indicator width, and Tx the translation of the card.
            // The resulting translation is clamped between 0 and -W for the like indicator
            // and between 0 and W for the skip indicator.

            // 1. like indicator
            if (like != null) {
                // With W = 300: Tx 100 gives -200, Tx 400 is held at 0 and Tx -100 at -300.
                final float likeIndicatorTranslationX = -indicatorWidth + translationX;

                // this means that is the like indicator is "into" the screen.
                if (likeIndicatorTranslationX > 0) {
                    like.setTranslationX(0);
                } else {
                    // if its offset is gone over the indicator width, then set it back to
                    // the width.
                    if (likeIndicatorTranslationX < -indicatorWidth) {
                        like.setTranslationX(-indicatorWidth);
                    } else {
                        like.setTranslationX(likeIndicatorTranslationX);
                    }
                }
            }

            // 2. skip indicator
            if (skip != null) {
                // With W = 300: Tx -100 gives 200, Tx -400 is held at 0 and Tx 100 at 300.
                final float skipIndicatorTranslationX = indicatorWidth + translationX;

                // has it gone over this indicator width? then we have to "drag" it to the inside
                // of the screen, the same way we did with the like indicator, but this time, we need
                // to do the opposite.
                if (skipIndicatorTranslationX < 0) {
                    skip.setTranslationX(0);
                } else {
                    if (skipIndicatorTranslationX > indicatorWidth) {
                        skip.setTranslationX(indicatorWidth);
                    } else {
                        skip.setTranslationX(skipIndicatorTranslationX);
                    }
                }
            }
        }
    };
}
