/*
 * Shows a fixed number of images in a horizontally swiping ViewPager placed on a scaled page. The
 * constructor builds one matrix-scaled ImageView per slot and leaves the element hidden until
 * start(). addImage fills slots with bitmaps and their decode sampling factors, and setScale turns
 * the page scale into pixels per production unit before update() sizes the element and centers
 * each image. The pager adapter hands out the same ImageView array, so nulling a slot changes what
 * the pager shows. Taps or touch-downs go to one OnSwipeGalleryEvents listener along with this
 * element's index.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.zennevel.reader.R;

public class SwipeGalleryElement extends CompositeElement {

	private static final String TAG = "ZenneVel5";
	
	ViewPager swiper;
	ImageView[] images;
	Matrix[] imagesMatrix;
	/**
	 * The factor each slot's bitmap was decoded down by. update() multiplies it back in so a
	 * downsampled bitmap covers the same on-screen area.
	 */
	int[] imagesSampling;
	int x, y, width, height;
	float currentScale;
	SwiperAdapter swiperAdapter;
	public int capacity;
	/**
	 * Reused by every update() call, which overwrites its margins and size. The update() parameter
	 * has the same name, so that method writes to this.layoutParams explicitly.
	 */
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	boolean singleImage = false;
	int index;
	int interval;
	int pageIdx;
	String path;
	public OnSwipeGalleryEvents onSwipeGalleryEvents;
	
	public SwipeGalleryElement(Context context, int left, int top, int width, int height, int capacity, int bg, int interval, boolean useOnClick, int offsetX, int index, int pageIdx) {
		super(context);
		// INFLATE THE LAYOUT AND FIND THE ELEMENTS
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.swipe_gallery_element, this);
        // With black, the inflated layout's background stays as it is; any other color replaces
        // it.
        if (bg != Color.BLACK)
            this.setBackgroundColor(bg);

		this.interval = interval;
		this.capacity = capacity;
		swiperAdapter = new SwiperAdapter(capacity);

		swiper = (ViewPager) findViewById(R.id.swiper);
		swiper.setAdapter(swiperAdapter);

		images = new ImageView[capacity];
		imagesSampling = new int[capacity];
		imagesMatrix = new Matrix[capacity];

		// Only the horizontal position gets offsetX. Position and size stay in production units
		// until update() converts them to pixels.
		x = left + offsetX;
		this.y = top;
		this.height = height;
		this.width = width;
		this.index = index;
		this.pageIdx = pageIdx;
		setTag(R.id.element_type, "SwipeGallery");
		setTag(R.id.descriptor, "PageElement");

		currentScale = 0;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		
		for (int i = 0; i < capacity; i++) {
			images[i] = new ImageView(context);
			images[i].setLayoutParams(params);
			images[i].setScaleType(ScaleType.MATRIX);
			imagesMatrix[i] = new Matrix();
			// Each image gets either a click listener or a touch listener. Both read
			// onSwipeGalleryEvents only when they fire, so a listener must be set before the user
			// touches an image.
			if (useOnClick)
				images[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onSwipeGalleryEvents.onClick(SwipeGalleryElement.this.index);
					}
					
				});
			else
				images[i].setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_DOWN goes to the listener, and its return value decides
						// whether the event is consumed. Every other action returns false.
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							return onSwipeGalleryEvents.onTouchDown(SwipeGalleryElement.this.index, event.getX(), event.getY());
						else
							return false;
					}
				});
		}

		setVisibility(View.GONE);
	}

	/**
	 * Shares its field with setOnTouchDownListener, so whichever setter runs last wins.
	 */
	public void setOnClickEventsListener(OnSwipeGalleryEvents onSwipeGalleryEvents) {
		this.onSwipeGalleryEvents = onSwipeGalleryEvents;
	}
	
	public void setOnTouchDownListener(OnSwipeGalleryEvents onSwipeGalleryEvents) {
		this.onSwipeGalleryEvents = onSwipeGalleryEvents;
	}
	
	public void start() {
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * A slot counts as empty if its view was nulled by a null bitmap or clear(), or if it has no
	 * drawable. An id outside the array throws.
	 */
	public boolean isImageEmpty(int id) {
		if (images[id] != null)
			return images[id].getDrawable() == null;
		else
			return true;
	}

	/**
	 * Ids at or past capacity are ignored, and so are slots whose view is already null. A null
	 * bitmap drops the slot's view for good, and the adapter then returns null for that position.
	 */
	public void addImage(Bitmap bitmap, int id, int sampling, boolean lastPage) {
		if (id < images.length)
			if (images[id] != null) {
				if (bitmap != null) {
					imagesSampling[id] = sampling;
					images[id].setImageBitmap(bitmap);
					images[id].setTag(id);
				}
				else {
					images[id] = null;
					imagesSampling[id] = sampling;
				}
			}
	}

	@Override
	public void setScale(float scale, RelativeLayout.LayoutParams layoutParams, int productionWidth) {
		// Pixels per production unit, e.g. 1536 / 768 = 2. update() multiplies each image's own
		// sampling into its matrix, so a bitmap decoded at half size is drawn twice as large.
		currentScale = scale/productionWidth;
		update(layoutParams);
	}
	
	public void showImage(int id) {
		swiper.setCurrentItem(id);
	}

	public void update(RelativeLayout.LayoutParams layoutParams) {
		// With x = 100, currentScale = 2 and a parent leftMargin of 10, the left margin becomes
		// 210 pixels.
		this.layoutParams.leftMargin = (int) (x * currentScale)
				+ layoutParams.leftMargin;
		this.layoutParams.topMargin = (int) (y * currentScale)
				+ layoutParams.topMargin;
		this.layoutParams.width = (int) (width * currentScale);
		this.layoutParams.height = (int) (height * currentScale);
		setLayoutParams(this.layoutParams);

		if (images != null)
			if (images.length > 0)
				for (int i = 0, l = images.length; i < l; i++) {
					if (images[i] != null)
					if (images[i].getDrawable() != null) {
						imagesMatrix[i].reset();
						// Width 768 at scale 2 gives 1536 pixels. A bitmap 300 wide with sampling
						// 2 draws 300 × 2 × 2 = 1200 pixels wide, so leftSpace is (1536 − 1200) /
						// 2 = 168.
						imagesMatrix[i].postScale(currentScale * imagesSampling[i], currentScale * imagesSampling[i]);
						
						// center the scaled image inside the element
						float leftSpace = ((width * currentScale) - ((float)images[i].getDrawable()
								.getIntrinsicWidth() * imagesSampling[i] * currentScale))/2f;
						float topSpace = ((height * currentScale) - ((float)images[i].getDrawable()
								.getIntrinsicHeight() * imagesSampling[i] * currentScale))/2f;
						
						imagesMatrix[i].postTranslate(leftSpace, topSpace);
						images[i].setImageMatrix(imagesMatrix[i]);
					}
				}
	}

	/**
	 * Detaches drawable callbacks and drops every view reference. Afterwards addImage ignores
	 * these slots and isImageEmpty reports them empty.
	 */
	public void clear() {
		if (images != null) {
			for (int i = 0, l = images.length; i < l; i++) {
				if (images[i] != null) {
					if (images[i].getDrawable() != null) {
						images[i].getDrawable().setCallback(null);
						images[i].setImageBitmap(null);
					}
					images[i] = null;
				}
			}
		}
	}

	public int getIndex() {
		return this.index;
	}
	
	public int getPageIdx() {
		return this.pageIdx;
	}
	
	private class SwiperAdapter extends PagerAdapter {

		int capacity;
		
		public SwiperAdapter(int capacity) {
			this.capacity = capacity;
		}
		
		@Override
		public int getCount() {
			return capacity;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page key is the ImageView itself, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView( (ImageView)object );
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A nulled slot is not added to the pager, and null is returned as its key.
			if (images[position] != null)
				container.addView(images[position], 0);
			return images[position];
		}
	}

	public void setParentPage(int pageId) {
		setTag(R.id.page_id, pageId);
	}

	public int getParentPage() {
		// Unboxing throws if setParentPage was never called, because the tag is then null.
		return (Integer) getTag(R.id.page_id);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drawable callbacks hold a reference to their view, so they are cleared when the element
		// leaves the window.
		unbindDrawables(this);
	}
	
	/**
	 * Walks the view tree depth-first, clearing image and background callbacks. Each visited
	 * ViewGroup except a Gallery then has its children removed.
	 */
	private void unbindDrawables(View view) {
    	if (view instanceof ImageView) {
    		ImageView imageView = (ImageView)view;
    		if (imageView.getDrawable() != null)
                imageView.getDrawable().setCallback(null);
    	}
    	if (view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    	}
    	if (view instanceof ViewGroup) {
    		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    			unbindDrawables(((ViewGroup) view).getChildAt(i));
    		}
    		// Children of a Gallery are not removed
    		if (!(view instanceof Gallery))
    			((ViewGroup) view).removeAllViews();
    	}
    }
	
	public interface OnSwipeGalleryEvents {
		public void onClick(int swipeGalleryIndex);
		public boolean onTouchDown(int swipeGalleryIndex, float x, float y);
	}
}
