/*
 * Displays a slideshow of image slots on a page using a ViewFlipperEx. The constructor inflates
 * one placeholder per slot (image, link button, play mask), addImage() and addMedia() fill slots,
 * and start() adds the placeholders to the flipper, auto-flipping when there is more than one slot
 * and a positive interval. setScale()/update() place the element and rebuild static matrices that
 * centre and scale every image, play mask and button. Button presses, image touches, play-mask
 * touches and flip ends are reported through OnPhotoGalleryEvents, which must be set before any of
 * them fires. clear() and detachment release the drawables.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.views.ViewFlipperEx;
import com.zennevel.reader.R;

public class PhotoGalleryElement extends CompositeElement{
	
	private static final String TAG = "ZenneVel5";
	
	RelativeLayout header;
	Gallery gallery;
	
	ViewFlipperEx flipper;
	ViewGroup[] imagePlaceholders;
	ImageView[] images;
	ImageView[] buttonLink;
	ImageView[] playMasks;
	
	int playMaskWidth, playMaskHeight;
	
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams layoutParamsButtonFull = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams layoutParamsButtonLink = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * flipping is true only when start() found more than one slot and a positive interval;
	 * showImage() uses it to decide whether to resume.
	 */
	boolean flipping, showLinkButton=false, singleImage=false;
	
	private boolean linkButtonsPresent;
	/**
	 * Captured from the first visible link button; every link button is then sized from it.
	 */
	private int widthLinkButton=0, heightLinkButton;
	
	int x, y, width, height, index, pageIdx, interval;
	
	String path;
	float currentScale;
	
	/**
	 * These matrices are static and shared by all galleries; update() resets them and assigns them
	 * to the image views on each call.
	 */
	private static Matrix matrix = new Matrix();
	private static Matrix scalingMatrix = new Matrix();
	private static Matrix playMatrix = new Matrix();
	
	ImageView buttonFullScreen;
	private int widthFullScreenButton, heightFullScreenButton;
	
	public OnPhotoGalleryEvents onPhotoGalleryEvents;
	
	/**
	 * Per-slot downsampling factor, so update() can draw a bitmap loaded at reduced size at full
	 * size.
	 */
	int[] imagesSampling;
	boolean[] imagesLink;
	
	public int capacity;
	
	//animation listener
	private Animation.AnimationListener flipAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs when each incoming fade ends and reports the child index now shown.
			onPhotoGalleryEvents.onImageChange(getId(), flipper.getDisplayedChild());
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
		
	};
	
	//listeners
	private OnTouchListener playMaskTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				ImageView playMask = (ImageView) v;
				Rect cRect = new Rect();
				cRect.left = (int) (Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MTRANS_X));
				cRect.top = (int) (Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MTRANS_Y));
				cRect.right = cRect.left + (int) (playMask.getDrawable().getBounds().width() * Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MSCALE_X));
				cRect.bottom = cRect.top + (int) (playMask.getDrawable().getBounds().height() * Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MSCALE_Y));
				// The hit rectangle comes from the mask's image matrix. The touch is consumed only
				// inside it and only once a media path is set, reporting the mask id (the media id
				// from addMedia()) and the keyless view tag as the page.
				if (cRect.contains((int) event.getX(), (int) event.getY()) && path != null) {
					onPhotoGalleryEvents.onPlayFullScreenClick(v.getId(), (Integer) getTag(), path);
					return true;
				}
			}
			return false;
		}
	};
	
	public PhotoGalleryElement(Context context, int posX, int posY, int posWidth, int posHeight,int capacity, int bkgColor, int interval, boolean fullScreen, int elementX, int index, int pageIdx) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.photo_gallery_element, this);
	    
	    // Color.BLACK keeps the layout's own background.
	    if (bkgColor != Color.BLACK) setBackgroundColor(bkgColor);
	    
		flipper = (ViewFlipperEx) findViewById(R.id.flipper);
		flipper.setAutoStart(false);
		flipper.setFlipInterval(interval);
		
		//animations
		flipper.setInAnimation(context, R.anim.fade_in);
		flipper.setOutAnimation(context, R.anim.fade_out);
		flipper.setAnimation(flipper.getInAnimation());
		this.interval = interval;
		// The flip listener is attached only for a non-zero interval, so galleries with interval 0
		// get no onImageChange callbacks.
		if (interval != 0) flipper.getInAnimation().setAnimationListener(flipAnimationListener);		
		
		this.capacity = capacity;
		//creates placeholders for image and button
		images = new ImageView[capacity];
		imagesSampling = new int[capacity];
		imagesLink = new boolean[capacity];
		
		buttonLink = new ImageView[capacity];
		imagePlaceholders = new ViewGroup[capacity];
		playMasks = new ImageView[capacity];
		
		// In each placeholder, child 0 is the image, child 1 the link button and child 2 the play
		// mask, as read here, in addImage() and in addMedia().
		for (int i=0;i<capacity;i++) {
			imagePlaceholders[i] = (ViewGroup) inflater.inflate(R.layout.photo_gallery_image, null);
			images[i] = (ImageView) imagePlaceholders[i].getChildAt(0);
		}
		
		// The mask size is read from slot 0, so capacity must be at least 1.
		playMaskWidth = ((ImageView) imagePlaceholders[0].getChildAt(2)).getDrawable().getIntrinsicWidth();
		playMaskHeight = ((ImageView) imagePlaceholders[0].getChildAt(2)).getDrawable().getIntrinsicHeight();
		
		x = posX + elementX;
		y = posY;
		height = posHeight;
		width = posWidth;
		this.index = index;
		this.pageIdx = pageIdx;
		
		setTag(R.id.element_type, "PhotoGallery");
		setTag(R.id.descriptor, "PageElement");
		
		// Zero until setScale() runs, so an earlier update() would size everything to zero.
		currentScale = 0;
		
		// The full-screen button reports the keyless view tag and the parent page. Its drawable
		// size is kept so update() can place it.
		if (fullScreen) {
			buttonFullScreen = (ImageView) findViewById(R.id.buttonPhotoGalleryFull);
			buttonFullScreen.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onPhotoGalleryEvents.onShowFullScreenClick((Integer) getTag(), getParentPage());
				}
			});
			buttonFullScreen.setVisibility(VISIBLE);
			widthFullScreenButton = buttonFullScreen.getDrawable().getIntrinsicWidth();
			heightFullScreenButton = buttonFullScreen.getDrawable().getIntrinsicHeight();
		}
		
		setVisibility(View.GONE);
	}
	
	public interface OnPhotoGalleryEvents {
        void onShowFullScreenClick(int id, int page);
        void onLinkClick(int pageId, int albId, int img);
        void onClick(int pageId, int albId, int type, float x, float y);
        void onPlayFullScreenClick(int id, int page, String mediaURL);
        void onImageChange(int id, int image);
    }
	
	public void setOnPhotoGalleryEventsListener(OnPhotoGalleryEvents onPhotoGalleryEvents) {
    	this.onPhotoGalleryEvents = onPhotoGalleryEvents;
    }	
	
	public void start() {
		singleImage = images.length == 1 ? true : false;
		// Placeholders are re-added in slot order, so a child index equals a slot position;
		// showImage() and onImageChange rely on this.
		flipper.removeAllViews();
		for(int i=0;i<images.length;i++) {
			flipper.addView(imagePlaceholders[i]);
		}
		// For example, three slots with interval 4000 flip, while one slot or interval 0 stays
		// still.
		flipping = singleImage || interval <= 0 ? false : true;
		if (flipping) flipper.startFlipping();
		setVisibility(View.VISIBLE);

	}
	
	public boolean isImageEmpty(int img) {
		// A slot emptied by a null bitmap or by clear() counts as empty, like one never filled.
		if (images[img] != null) {
			return (images[img].getDrawable() == null) ? true : false;
		}
		else
		{
			return true;
		}
	}
	
	public void addImage(Bitmap bitmap, int position, int sampling, boolean doLink) {
		// Out-of-range positions and slots already set to null are ignored, so a cleared slot
		// cannot be refilled.
		if (position >= images.length || images[position] == null) return;
		
		if (bitmap != null) {
			imagesSampling[position] = sampling;
			images[position].setImageBitmap(bitmap);
			// The position tag lets linkTouchListener report which image was touched.
			images[position].setTag(Integer.valueOf(position));
			imagesLink[position]=doLink;
			// The link button appears only when the image links and showLinkButton is on. Its id
			// is set to the position, so its click reports the image index.
			if (imagesLink[position] && showLinkButton) {
				buttonLink[position] = (ImageView) imagePlaceholders[position].getChildAt(1);
				buttonLink[position].setVisibility(View.VISIBLE);
				if (!linkButtonsPresent) {
					widthLinkButton = buttonLink[position].getDrawable().getIntrinsicWidth();
					heightLinkButton = buttonLink[position].getDrawable().getIntrinsicHeight();
					linkButtonsPresent=true;
				}
				buttonLink[position].setId(position);
				buttonLink[position].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onPhotoGalleryEvents.onLinkClick(pageIdx,((Integer)getTag()),v.getId());
					}
				});
			}
			if (doLink){
				images[position].setOnTouchListener(linkTouchListener);
			}
		} else {
			// A missing bitmap drops the slot's view reference, but the placeholder stays and is
			// still added to the flipper.
			images[position] = null;
			imagesSampling[position] = sampling;
		}
	}
	
	private OnTouchListener linkTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only down events are reported, with the touched image's position. Coordinates are
			// the event position plus this element's left and top, so a touch at (10, 20) with the
			// element at (300, 100) reports (310, 120).
			if ((event.getAction() & MotionEvent.ACTION_MASK) !=  MotionEvent.ACTION_DOWN) return false;
			onPhotoGalleryEvents.onClick(pageIdx,((Integer)getTag()),((Integer)v.getTag()),getLeft()+event.getX(),getTop()+event.getY());
			return true;
		}
	};
	
	public void addMedia(int position, int id) {
			// There is no bounds check, so the position must be below capacity. The mask id
			// becomes the media id that a play touch reports.
			playMasks[position] = (ImageView) imagePlaceholders[position].getChildAt(2);
			playMasks[position].setOnTouchListener(playMaskTouchListener);
			playMasks[position].setId(id);
			playMasks[position].setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setScale(float scale,RelativeLayout.LayoutParams outerLayoutParams, int width) {
		// For example, scale 1536 over width 768 gives 2.
		currentScale = scale / width;//loading fullscale
		update(outerLayoutParams);
	}
	
	public void showImage(int image){
		// Flipping is stopped before the jump and restarted only when it was active.
		flipper.stopFlipping();
		flipper.setDisplayedChild(image);
		flipper.invalidate();
		if (flipping) flipper.startFlipping();
	}
	
	public void update(RelativeLayout.LayoutParams outerLayoutParams) {
		//set layout
		layoutParams.leftMargin = (int) (x * currentScale) + outerLayoutParams.leftMargin;
		layoutParams.topMargin = (int) (y * currentScale) + outerLayoutParams.topMargin;
		
		layoutParams.width = (int) (width * currentScale);
		layoutParams.height = (int) (height * currentScale);
		
		setLayoutParams(layoutParams);
		
		//set matrix
		matrix.reset();
		matrix.postScale(currentScale,currentScale, 0,0);
		
		if (images != null && images.length > 0) {
			// center using the first image that has a drawable
			for (int i=0;i<images.length;i++) {
				if (images[i] != null && images[i].getDrawable() != null) {
					float xOffset = (width * currentScale - images[i].getDrawable().getIntrinsicWidth() * imagesSampling[i] * currentScale) / 2;
					float yOffset = (height * currentScale - images[i].getDrawable().getIntrinsicHeight() * imagesSampling[i] * currentScale) / 2;
					matrix.postTranslate(xOffset,yOffset);
					break;
				}
			}
		}
		
		//apply playmask matrix
		playMatrix.reset();
		playMatrix.postScale(currentScale, currentScale);
		// Play masks are centred at page scale without any oversize fit, and every mask gets the
		// same matrix.
		float xOffset = (width * currentScale - playMaskWidth * currentScale) / 2;
		float yOffset = (height * currentScale - playMaskHeight * currentScale) / 2;
		
		playMatrix.postTranslate(xOffset, yOffset);
		for (int i=0;i<images.length;i++) {
			if (playMasks[i] != null) {
				playMasks[i].setImageMatrix(playMatrix);
			}
			//apply image matrix
			if (images[i] != null) {
				// Downsampled images get a copy of the base transform, scaled again by their
				// sampling factor about the origin; the others use the base transform directly.
				if (imagesSampling[i] != 1) {
					scalingMatrix.set(matrix);
					scalingMatrix.postScale(imagesSampling[i], imagesSampling[i], 0, 0);
					images[i].setImageMatrix(scalingMatrix);
				} else {
					images[i].setImageMatrix(matrix);
				}
			}
		}
		
		//reuse
		matrix.reset();
		matrix.postScale(currentScale,currentScale, 0,0);
		if (buttonFullScreen != null) {
			buttonFullScreen.setImageMatrix(matrix);
			//put button in edge
			layoutParamsButtonFull.leftMargin = (int) ((width - widthFullScreenButton) * currentScale);
			layoutParamsButtonFull.topMargin = 0;
			layoutParamsButtonFull.width = (int) (widthFullScreenButton * currentScale);
			layoutParamsButtonFull.height = (int) (heightFullScreenButton * currentScale);
			buttonFullScreen.setLayoutParams(layoutParamsButtonFull);
			}
		
		if (linkButtonsPresent) {
			// All link buttons share one layout params object, pinned top-left and sized at scale.
			layoutParamsButtonLink.leftMargin=0;
			layoutParamsButtonLink.topMargin=0;
			layoutParamsButtonLink.width = (int)(widthLinkButton * currentScale);
			layoutParamsButtonLink.height = (int)(heightLinkButton * currentScale);
				for (int i=0;i<buttonLink.length;i++) {
					if (buttonLink[i]!=null) {
						buttonLink[i].setImageMatrix(matrix);
						buttonLink[i].setLayoutParams(layoutParamsButtonLink);
					}
			}
		}
	}

	public void clear() {
		// Drops drawable callbacks and bitmaps, then nulls every slot. Afterwards addImage()
		// ignores all positions and isImageEmpty() reports true.
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) {
					if (images[i].getDrawable() != null) {
						images[i].getDrawable().setCallback(null);
						images[i].setImageBitmap(null);
					}
					images[i]=null;
				}
			}
		}
	}	
	
	public int getIndex() {
		return index;
	}
	
	public int getPageIdx() {
		return pageIdx;
	}
	
	public void setParentPage(int page){
		setTag(R.id.page_id, Integer.valueOf(page));
	}
	
	public int getParentPage() {
		// Fails when setParentPage() was never called, because a null tag cannot be unboxed.
		return (Integer) getTag(R.id.page_id);
	}

	public void setMediaPath(String mediaPath) {
		this.path = mediaPath;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detaching releases the drawables of the whole view tree through unbindDrawables().
		super.onDetachedFromWindow();
        unbindDrawables(this);
    }

    /**
     * Recursively clears drawable and background callbacks, then empties each ViewGroup. Gallery
     * is skipped because AdapterView subclasses reject removeAllViews().
     */
    private void unbindDrawables(View view)
    {
        if (view instanceof ImageView)
        {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null)
            {
                imageView.getDrawable().setCallback(null);
            }
        }
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            if (!(view instanceof Gallery)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
    
    /**
     * Delegates to the flipper's own detach handling.
     */
    public void detachFromWindow() {
    	flipper.detachFromWindow();
    }
}
