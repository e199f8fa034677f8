/*
 * Shows a profile's pictures as a vertical, page-snapping RecyclerView, with a row of bullet views
 * marking the current page. setup builds the adapter, scroll listener and bullets; scroll offsets
 * are turned into bulletSelection, which setupBullets paints. The view intercepts every touch and,
 * in onTouchEvent, either forwards it to the list or reports a drag of the whole view to
 * DragListener when the user pulls past the first or last picture. OnPictureLoadedListener is
 * cleared each time it fires, so each listener that is set fires at most once.
 */
package com.obrora.scrollablegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zentera.Profile;
import com.zentera.ProfileImage;
import com.obrora.R;

import java.util.ArrayList;
import java.util.List;

public class ScrollableGalleryView extends FrameLayout
{

	private RecyclerView picturesView;

	PagerSnapHelper pagerSnapHelper;


	ViewGroup bulletLayout;

	private DragListener dragListener;
	/**
	 * Index of the highlighted bullet, also used to rebuild scrolledY after size changes.
	 */
	private int bulletSelection = 0;
	/**
	 * Vertical scroll offset of the list in pixels.
	 */
	private int scrolledY = 0;

	private OnPictureLoadedListener onPictureLoadedListener;

	private int bulletSelectedResId = R.drawable.bullet_selected;
	private int bulletUnselectedResId = R.drawable.bullet_unselected;
	private int placeholderMaleResId = R.drawable.placeholder_fullpic_avatar;
	private int placeholderFemaleResId = R.drawable.placeholder_fullpic_female_avatar;
	/**
	 * Holds one of the DRAG_STATE constants and is reset to idle on ACTION_UP or ACTION_CANCEL.
	 */
	int scrollState;
	/**
	 * Y of the last ACTION_DOWN, in this view's coordinates; move direction is judged against it.
	 */
	float startY;
	private final int DRAG_STATE_IDLE = 0;
	private final int DRAG_STATE_DRAGGING = 1;
	private final int DRAG_STATE_SCROLLING = 3;

	public ScrollableGalleryView(@NonNull Context context)
	{
		super(context);
		init();
	}

	public ScrollableGalleryView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ScrollableGalleryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init()
	{
		// Inflated without a parent and then added with addView, so the layout becomes this
		// FrameLayout's only child.
		View root = inflate(getContext(), R.layout.scrollable_gallery_view, null);
		picturesView = (RecyclerView)root.findViewById(R.id.user_pictures);
		bulletLayout = (ViewGroup)root.findViewById(R.id.bullet_layout);
		// The PagerSnapHelper settles each scroll on a single picture.
		picturesView.setLayoutManager(new PagerLinearLayoutManager(getContext()));
		pagerSnapHelper = new PagerSnapHelper();
		pagerSnapHelper.attachToRecyclerView(picturesView);

		addView(root);
	}

	public void setup(Profile profile)
	{
		setup(profile, 0);
	}


	public void setup(Profile profile, int currentPosition)
	{

		// Negative positions clamp to 0; there is no upper clamp against the item count.
		if (currentPosition < 0)
		{
			currentPosition = 0;
		}

		bulletSelection = currentPosition;
		picturesView.setAdapter(new PhotosViewAdapter(profile));
		picturesView.scrollToPosition(currentPosition);
		picturesView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					// Once scrolling stops, scrolledY is resynced from the fully visible page,
					// e.g. page 2 at height 800 gives 1600.
					int pos = ((PagerLinearLayoutManager)picturesView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
					if (pos >= 0)
					{
						scrolledY = pos * getHeight();
						setupBullets();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				// While the whole view is being dragged, list scroll updates are ignored so the
				// bullets stay put.
				if (scrollState == DRAG_STATE_DRAGGING)
				{
					return;
				}

				scrolledY += dy;
				if (scrolledY < 0)
				{
					scrolledY = 0;
				}
				int maxScrolledY = getWidth() * picturesView.getAdapter().getItemCount();
				if (scrolledY > maxScrolledY)
				{
					scrolledY = maxScrolledY;
				}

				scrolledY = recyclerView.computeVerticalScrollOffset();

				Log.d("SCROLL DEBUG","SCROLL IS: "+recyclerView.computeVerticalScrollOffset());

				// Rounds to the nearest page: with height 800 and offset 1300, (1300 + 400) / 800
				// gives bullet 2; a zero height yields 0.
				bulletSelection = getHeight() == 0 ? 0 : (scrolledY + (getHeight() >> 1)) / getHeight();

				setupBullets();
			}
		});

		// Bullets appear only with two or more items, so a single picture or the placeholder shows
		// none.
		if (picturesView.getAdapter().getItemCount() > 1)
		{
			addBullets();
			// The first paint is posted to the list's message queue rather than done inline.
			picturesView.post(new Runnable()
			{
				@Override
				public void run()
				{
					setupBullets();
				}
			});
		}
		else
		{
			bulletLayout.removeAllViews();
		}
	}

	private void setupBullets()
	{
		for (int i = 0; i < bulletLayout.getChildCount(); i++)
		{
			bulletLayout.getChildAt(i).setBackgroundResource(i == bulletSelection ? bulletSelectedResId : bulletUnselectedResId);
		}
	}

	private void addBullets()
	{
		int count = picturesView.getAdapter().getItemCount();
		bulletLayout.removeAllViews();
		for (int i = 0; i < count; i++)
		{
			View child = new View(getContext());
			// Each bullet is a square of bullet_size with a bottom margin of the same size.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.bullet_size), (int)getResources().getDimension(R.dimen.bullet_size));
			params.bottomMargin = (int)this.getResources().getDimension(R.dimen.bullet_size);
			child.setLayoutParams(params);
			child.setBackgroundResource(bulletUnselectedResId);
			child.requestLayout();
			bulletLayout.addView(child);
		}
		bulletLayout.requestLayout();
	}


	private class PhotosViewAdapter extends RecyclerView.Adapter<PhotosViewHolder>
	{

		private List<ProfileImage> images;
		String gender;

		/**
		 * Only images with status of at least 0 are kept; images stays null when the profile or
		 * its image list is null.
		 */
		public PhotosViewAdapter(Profile profile)
		{
			if (profile != null && profile.getImages() != null)
			{
				images = new ArrayList<>();
				for (ProfileImage img : profile.getImages())
				{
					if (img.getStatus() >= 0)
					{
						images.add(img);

					}
				}
			}

			// No image to show means no load will happen, so the one-shot listener fires here. It
			// must be set before setup to receive this.
			if ((images == null || images.isEmpty()) && onPictureLoadedListener != null)
			{
				onPictureLoadedListener.onPictureLoaded();
				onPictureLoadedListener = null;
			}

			gender = profile != null ? profile.getGender() : null;

		}

		@Override
		public PhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(getContext()).inflate(R.layout.scrolling_picture_layout, parent, false);
			return new PhotosViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final PhotosViewHolder holder, final int position)
		{
			// The Target is stored in the view's tag to keep a strong reference, since Picasso
			// holds targets weakly.
			holder.picture.setTag(new Target()
			{


				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
				{

					holder.picture.setImageBitmap(bitmap);
					// Only the first picture's successful load fires the listener, but a failure
					// at any position fires it (see onBitmapFailed).
					if (position == 0 && onPictureLoadedListener != null)
					{
						onPictureLoadedListener.onPictureLoaded();
						onPictureLoadedListener = null;
					}

				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable)
				{
					if (onPictureLoadedListener != null)
					{
						onPictureLoadedListener.onPictureLoaded();
						onPictureLoadedListener = null;
					}
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable)
				{

				}
			});
			if (images == null || images.isEmpty())
			{
				// Any gender other than "male" (case-insensitive), including null, gets the female
				// placeholder.
				if (gender != null && gender.toLowerCase().equals("male"))
				{
					holder.picture.setImageResource(placeholderMaleResId);
				}
				else
				{
					holder.picture.setImageResource(placeholderFemaleResId);
				}
			}
			else
			{
				// The image is scaled to fit inside 650x650 with its aspect ratio kept.
				Picasso.with(getContext()).load(images.get(position).getUrl())
								.resize(650, 650)
								.centerInside()
								.noFade()
								.noPlaceholder()
								.into((Target)holder.picture.getTag());

			}
		}

		@Override
		public int getItemCount()
		{
			// With no images the placeholder counts as one page, so the list is never empty.
			return images == null || images.isEmpty() ? 1 : images.size();
		}
	}


	private class PhotosViewHolder extends RecyclerView.ViewHolder
	{

		ImageView picture;

		public PhotosViewHolder(View itemView)
		{
			super(itemView);
			picture = (ImageView)itemView.findViewById(R.id.picture);
		}
	}

	public RecyclerView getPicturesView()
	{
		return picturesView;
	}

	public Bitmap getTopVisibleBitmap()
	{
		// Uses the first partially visible item; when there is none, -1 becomes 0.
		int topVisibleItem = ((PagerLinearLayoutManager)picturesView.getLayoutManager()).findFirstVisibleItemPosition();
		if (topVisibleItem < 0)
		{
			topVisibleItem = 0;
		}
		// Returns null if that position has no bound holder or its ImageView has no drawable yet.
		PhotosViewHolder viewHolder = (PhotosViewHolder)picturesView.findViewHolderForAdapterPosition(topVisibleItem);
		if (viewHolder == null)
		{
			return null;
		}
		if (viewHolder.picture.getDrawable() == null)
		{
			return null;
		}

		return ((BitmapDrawable)viewHolder.picture.getDrawable()).getBitmap();
	}

	private class SnapHelperOneByOne extends LinearSnapHelper
	{

		@Override
		public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY)
		{
			if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider))
			{
				return RecyclerView.NO_POSITION;
			}
			View current = findSnapView(layoutManager);
			if (current == null)
			{
				return RecyclerView.NO_POSITION;
			}
			final int currentPosition = layoutManager.getPosition(current);
			if (currentPosition == RecyclerView.NO_POSITION)
			{
				return RecyclerView.NO_POSITION;
			}
			return currentPosition;
		}
	}

	/**
	 * Every touch is taken from the children so onTouchEvent can decide whether the list or the
	 * drag listener gets it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The list must see ACTION_DOWN to start its own gesture tracking for the later
			// forwarded moves.
			picturesView.onTouchEvent(event);
			startY = event.getY();
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{

			if (scrollState == DRAG_STATE_IDLE)
			{

				// Without vertical movement the direction is unknown, so the decision waits for
				// the next move.
				if(event.getY() == startY){
					return true;
				}

				int firstCompletelyVisibleItem = ((PagerLinearLayoutManager)picturesView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				int lastCompletelyVisibleItem = ((PagerLinearLayoutManager)picturesView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

				// With no adapter, lastPosition is 0, the same as a single-item list.
				int lastPosition = picturesView.getAdapter()!=null ? picturesView.getAdapter().getItemCount() - 1 : 0;

				// Start dragging the whole view when pulling past the first or last picture
				if((firstCompletelyVisibleItem == 0 && event.getY() > startY)
								||
								(lastCompletelyVisibleItem == lastPosition && event.getY() < startY)){
					// Example: the first picture fully visible and the finger moving down starts a
					// drag of the whole view, not a list scroll.
					scrollState = DRAG_STATE_DRAGGING;
					if (dragListener != null)
					{
						dragListener.onDraggingStarted();
						// startY is offset by this view's top while currentY is passed in view
						// coordinates.
						dragListener.onDragging(startY+getTop(),event.getY());
					}
				}else {
					// In scrolling mode, later moves reach the list through the final else branch
					// until the gesture ends.
					scrollState = DRAG_STATE_SCROLLING;
				}
			}

			else if (scrollState == DRAG_STATE_DRAGGING)
			{
				if (dragListener != null)
				{
					dragListener.onDragging(startY+getTop(),event.getY());
					scrolledY = bulletSelection * getWidth();
				}
			}
			else
			{
				picturesView.onTouchEvent(event);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			if (scrollState == DRAG_STATE_DRAGGING && dragListener != null)
			{
				dragListener.onDraggingStopped();
			}
			// Resetting to idle before forwarding lets the next gesture decide afresh; the
			// forwarded up or cancel lets the list end its gesture and snap.
			scrollState = DRAG_STATE_IDLE;
			picturesView.onTouchEvent(event);
		}
		else
		{
			picturesView.onTouchEvent(event);
		}
		// Every event is consumed, whatever branch ran.
		return true;
	}

	public void setDragListener(DragListener listener)
	{
		this.dragListener = listener;
	}

	/**
	 * Must be set before setup to see the immediate call made when there are no images.
	 */
	public void setOnPictureLoadedListener(OnPictureLoadedListener listener) { this.onPictureLoadedListener = listener; }

	/**
	 * Resource setters take effect on the next bind or bullet repaint, so they are best called
	 * before setup.
	 */
	public void setBulletSelectedResId(int resId)
	{
		this.bulletSelectedResId = resId;
	}

	public void setBulletUnselectedResId(int resId)
	{
		this.bulletUnselectedResId = resId;
	}

	public void setPlaceholderMaleResId(int resId)
	{
		this.placeholderMaleResId = resId;
	}

	public void setPlaceholderFemaleResId(int resId)
	{
		this.placeholderFemaleResId = resId;
	}

	public interface OnPictureLoadedListener
	{
		void onPictureLoaded();
	}

	public interface DragListener
	{

		void onDraggingStarted();

		void onDragging(float startY, float currentY);

		void onDraggingStopped();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Rebuilds the offset from the selected page and the new height, e.g. bullet 2 at height
		// 900 gives 1800.
		scrolledY = h * bulletSelection;
	}

}
