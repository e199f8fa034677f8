/*
 * Serves as the shared base for activities: onCreate runs initialize to start the app-wide
 * singleton managers, and the class adds slide transitions, deep-link extra parsing, a
 * keyboard-height watcher and an animated in-app toast. The toast works as a chain: a subclass
 * sets toastLayout and calls setupToast, showToast slides the toast in, the end of the show
 * animation restarts a four-second countdown, the countdown calls hideToast, and the end of the
 * hide animation sets the view GONE and asks ToastManager for the next toast. EventBus
 * registration lasts from onStart to onStop, so match and toast events arrive only while the
 * activity is started.
 */
package com.ui.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.obvara.KeyboardHideEvent;
import com.obvara.KeyboardShowEvent;
import com.obvara.NewMatchEvent;
import com.obvara.ShowToastEvent;
import com.grid.DiscoverManager;
import com.melranix.R;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.syvitra.SwipegameDataManager;
import com.syvitra.ToastManager;
import com.network.APIManager;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;
import com.utils.SingleShotLocationProvider;
import com.utils.animation.AnimatorListenerWrapper;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base class for all activities. Handles the init processes.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Nothing in this class assigns it, and every toast method returns early while it is null, so
     * a subclass must set it before calling setupToast.
     */
    protected View toastLayout;
    private ObjectAnimator toasterHideAnimator;
    private ObjectAnimator toasterShowAnimator;
    public FrameLayout toolbarLayout;

    /**
     * Set once the layout listener is added, so repeated calls to attachKeyboardListeners register
     * it only one time.
     */
    private boolean keyboardListenersAttached = false;
    /**
     * Milliseconds the toast stays shown after its slide-in ends, before hideToast runs.
     */
    private static final long TOAST_DURATION = 4000;
    private ViewGroup rootLayout;

    /**
     * Runs on each layout pass once attachKeyboardListeners has added it, and posts a show or hide
     * event on every pass, not only when the height changes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Gap between the root view and rootLayout's own height, which is what the previous
            // pass left after it resized rootLayout.
            int previousHeightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            rootLayout.getWindowVisibleDisplayFrame(r);

            // Example: a root view 1920 px tall with a visible frame bottom of 1100 gives 820, so
            // KeyboardShowEvent(820) is posted and rootLayout is resized to 1100.
            int heightDiff = rootLayout.getRootView().getHeight() - r.bottom;
            Log.d("LAYOUT DEBUG", "HEIGHT DIFF= " + heightDiff);

            // a difference above 300 pixels is taken as a visible keyboard
            if (heightDiff <= 300) {
                EventBus.getDefault().post(new KeyboardHideEvent(heightDiff));
            } else {
                EventBus.getDefault().post(new KeyboardShowEvent(heightDiff));
            }

            // On the next pass rootLayout is already 1100, previousHeightDiff equals heightDiff
            // and nothing is set, so each change causes one resize instead of a new layout request
            // on every pass.
            if (previousHeightDiff != heightDiff) {
                ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
                // keyboard probably just became visible
                lp.height = rootLayout.getRootView().getHeight() - heightDiff;
                rootLayout.setLayoutParams(lp);
            }
        }
    };

    /**
     * The interval equals the duration, so onTick does no work and only onFinish matters; it fires
     * TOAST_DURATION after each start.
     */
    private CountDownTimer toastCountDown = new CountDownTimer(TOAST_DURATION, TOAST_DURATION) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            hideToast();
        }
    };
    GestureDetector toastGestureDetector;
    /**
     * Only onFling reports the gesture as consumed; the other callbacks log or do nothing and
     * return false.
     */
    GestureDetector.OnGestureListener toastGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("TOAST DEBUG", "onDown: " + e.toString());
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("TOAST DEBUG", "onFling: " + e1.toString() + e2.toString());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d("TOAST DEBUG", "onScroll: " + e1.toString() + e2.toString() + "distanceY " + distanceY);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("TOAST DEBUG", "onTapUp: " + e.toString());
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    /**
     * Called from onCreate right after super.onCreate, so in subclasses that call super first it
     * runs before their setContentView. The API manager gets its base url before the saved token
     * is read, and the cached user profile is loaded only when no profile is in memory yet.
     */
    protected void initialize() {
        // EmojiEditText throws when it inflates before an emoji provider is installed.
        EmojiManager.install(new IosEmojiProvider());
        SingleShotLocationProvider.getInstance().init(getApplicationContext());
        GlobalDataManager.getInstance().init(getApplicationContext());
        CentralProfilesCache.getInstance().loadCache(getApplicationContext());
        SwipegameDataManager.getInstance().loadSwipegameProfilesCache(getApplicationContext());
        DiscoverManager.getInstance().init(getApplicationContext());
        MatchesManager.getInstance().loadProfilesFromCache(getApplicationContext());
        APIManager.getInstance().init(getApplicationContext(), getString(R.string.base_url));
        APIManager.getInstance().getSavedToken();
        if (AppUserManager.getInstance().getProfile() == null) { //just start caching user if there's no profile in memory
            AppUserManager.getInstance().getCachedUserProfile(getBaseContext());
        }
    }

    protected boolean parseDeeplink() {
        // Without a string "url" extra nothing is parsed, onUrlParsed is not called and false is
        // returned. A url without "=" gives an empty scenario and profile id.
        if (getIntent().getExtras()!=null && getIntent().getExtras().getString("url") != null) {
            String url = getIntent().getExtras().getString("url");
            int questionMarkIndex = url.indexOf("?");
            String type = getIntent().getExtras().getString("type");
            String scenario = url.indexOf("=") < 0 ? "" : url.substring(questionMarkIndex + 1, url.indexOf("="));
            String profileId = url.indexOf("=") < 0 ? "" : url.substring(url.indexOf("=") + 1);
            onUrlParsed(getIntent().getExtras().getString("receiver"), url, type, scenario, profileId);
            return true;
        }
        return false;
    }

    /**
     * Empty hook that parseDeeplink calls with the split url; subclasses override it to act on the
     * link.
     */
    protected void onUrlParsed(String receiver, String deeplinkUrl, String type, String scenario, String profileId) {

    }

    /**
     * The start value of the show animator is the translationY the toast has at this call, so the
     * toast should sit in its hidden position when setupToast runs; the hide animator always moves
     * from 0 up by toast_y_offset.
     */
    protected void setupToast() {
        if (toastLayout == null) {
            return;
        }

        toasterShowAnimator = ObjectAnimator.ofFloat(toastLayout, "translationY", toastLayout.getTranslationY(), 0);
        toasterHideAnimator = ObjectAnimator.ofFloat(toastLayout, "translationY", 0, -getResources().getDimension(R.dimen.toast_y_offset));
        toasterShowAnimator.setDuration(300);
        toasterHideAnimator.setDuration(300);

        toasterShowAnimator.addListener(new AnimatorListenerWrapper() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling before starting restarts the countdown, so a toast that is shown
                // again gets the full four seconds.
                if (toastCountDown != null) {
                    toastCountDown.cancel();
                    toastCountDown.start();
                }
            }
        });
        toasterHideAnimator.addListener(new AnimatorListenerWrapper() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The next toast is triggered only after this one is GONE, which is the same state
                // onNewMatch checks before it triggers a toast itself.
                if (toastLayout != null) {
                    toastLayout.setVisibility(View.GONE);
                    ToastManager.getInstance().triggerToast();
                }
            }
        });
        toastGestureDetector = new GestureDetector(this, toastGestureListener);
        // Touches on the toast go to the gesture detector, and the listener returns what the
        // detector reports.
        toastLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return toastGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * If setupToast has not run, the animator is null: the toast becomes visible but no slide runs
     * and no countdown starts, because only the end of the show animation starts it.
     */
    protected void showToast() {
        Log.d("PUSH DEBUG", "SHOULD SHOW TOAST: ");
        if (toastLayout == null) {
            return;
        }
        Log.d("PUSH DEBUG", "ACTUALLY SHOW TOAST: ");
        toastLayout.setVisibility(View.VISIBLE);
        if (toasterShowAnimator != null) {
            toasterShowAnimator.start();
        }
    }

    protected void setupToastView(Profile profile) {

    }

    /**
     * If setupToast never ran, the hide animator is null and the toast stays as it is.
     */
    protected void hideToast() {
        if (toastLayout == null) {
            return;
        }
        if (toasterHideAnimator != null) {
            toasterHideAnimator.start();
        }
    }

    /**
     * Uses the window's content view as rootLayout, which the layout listener both measures and
     * resizes.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }else {
            rootLayout = (ViewGroup) findViewById(android.R.id.content);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardListenersAttached = true;
        }
    }

    /**
     * Both action bar methods do nothing while toolbarLayout is null; GONE also removes the bar's
     * space from the layout.
     */
    public void showActionBar() {
        if (toolbarLayout == null) {
            return;
        }
        toolbarLayout.setVisibility(View.VISIBLE);
    }

    public void hideActionBar() {
        if (toolbarLayout == null) {
            return;
        }
        toolbarLayout.setVisibility(View.GONE);
    }

    /**
     * Wraps the base context with Calligraphy so that views inflated by this activity get its font
     * handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * finish runs first, and then onLeaveThisActivity applies the slide-out pair; subclasses can
     * override that hook to change the animation.
     */
    @Override
    public void finish() {
        super.finish();
        onLeaveThisActivity();
    }

    protected void onLeaveThisActivity() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Both startActivity overloads apply the slide-in pair after starting, through
     * onStartNewActivity, which subclasses may override.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        onStartNewActivity();
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        onStartNewActivity();
    }

    protected void onStartNewActivity() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Queues the match toast. It triggers ToastManager at once only when the toast view exists and
     * is GONE; otherwise the end of the hide animation triggers the next toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMatch(NewMatchEvent newMatchEvent) {
        ToastManager.getInstance().addToast(newMatchEvent.data);
        if (toastLayout != null && toastLayout.getVisibility() == View.GONE) {
            ToastManager.getInstance().triggerToast();
        }
    }

    /**
     * Hands the event data to getToastData, an empty hook here that subclasses override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowToast(ShowToastEvent showToastEvent) {
        getToastData(showToastEvent.data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects registering a class without @Subscribe methods; this class declares
        // onNewMatch and onShowToast, so every subclass can register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with onStart, so events posted while the activity is
        // stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    protected void getToastData(String data) {

    }
}
