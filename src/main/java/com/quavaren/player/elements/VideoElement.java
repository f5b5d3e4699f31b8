/*
 * Displays a video placeholder on a page: an inflated layout holding a thumbnail and a play button
 * centered over it, placed and sized from page coordinates times a scale factor. The element stays
 * hidden until activate is called. setScale and update recompute its layout params and the image
 * matrices of both images, and calling addImage and then setImage turns on thumbnail fitting. A
 * press inside the drawn play button reports the element id, its default tag and the stored path
 * to the OnVideoEvents listener. On detach it clears drawable callbacks and strips child views
 * from the whole subtree.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavaren.player.auxiliary.Common;
import com.zennevel.reader.R;

@SuppressWarnings("deprecation")

public class VideoElement extends CompositeElement
{
	private static final String TAG = "ZenneVel5";
	
	static Context context;
	
	String path;
	
	int id;
	
	int x;
	int y; 
	int height;
	int width;

	float currentScale;
	
	/**
	 * Static, so every instance shares it; update resets it before building each image matrix,
	 * first for the play button and then for the thumbnail.
	 */
	private static Matrix matrix = new Matrix();
	
	ImageView videoImage;
	int videoImageWidth;
	int videoImageHeight;
	
	int playMaskWidth;
	int playMaskHeight;
	
	/**
	 * Reused by each update; its margins place the element inside a RelativeLayout parent.
	 */
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	int index;
	
	ImageView playMask;
	
	public interface OnVideoEvents
	{	
		public void onShowFullScreenClick(int id, int selectedId, String url);
	}
	
	public OnVideoEvents onVideoEvents;
	
	/**
	 * x includes offsetX, so offsetX shifts the element horizontally in unscaled page units,
	 * before any scaling.
	 */
	public VideoElement(Context context, int pageX, int pageY, int width, int height, int offsetX, int index, int elementId) 
	{
		super(context);

		VideoElement.context = context;
		
		this.id = elementId;
		x = pageX + offsetX;
		y = pageY;
		this.height = height;
		this.width = width;
		this.index = index;
		
		setTag(R.id.element_type, "Video");
		setTag(R.id.descriptor, "PageElement");
		
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.video_element, this);
		
		playMask = (ImageView) findViewById(R.id.maskPlay);
		playMask.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Masking removes the pointer index bits, so only a first-finger press is handled.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) 
				{
	    			Rect r = new Rect();

	    			// The hit rectangle is the play drawable as drawn: the matrix translation
	    			// gives its top-left corner and the matrix scale stretches its size. With
	    			// translate 112, scale 1.5 and a 50-pixel-wide drawable, left is 112 and right
	    			// is 187.
	    			r.left = (int) Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MTRANS_X);
	    			r.top = (int) Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MTRANS_Y);
	    			r.right = r.left + (int) (playMask.getDrawable().getBounds().width() * Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MSCALE_X));
	    			r.bottom = r.top + (int) (playMask.getDrawable().getBounds().height() * Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MSCALE_Y));
	    			
	    			int curX = (int) event.getX();
	    			int curY = (int) event.getY();
	    			
	    			if (r.contains(curX, curY))
	    			{
	    				// Needs setOnVideoEventsListener to have been called and the view's
	    				// default tag to hold an Integer, since the tag is unboxed here.
	    				onVideoEvents.onShowFullScreenClick(getId(), (Integer) getTag(), path);
	    				return true;
	    			}
				}
				// Returning false for other actions and for presses outside the button leaves the
				// event to other handlers.
				return false;
			}
		});
		
    	// The unscaled play image size, used by update to center it.
    	playMaskWidth = playMask.getDrawable().getIntrinsicWidth();
    	playMaskHeight = playMask.getDrawable().getIntrinsicHeight();
    	
    	setVisibility(View.GONE);
	}
	
	public void activate()
	{
		setVisibility(View.VISIBLE);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	// Accepts the current scale
	@Override
	public void setScale(float numer, RelativeLayout.LayoutParams parentParams, int denom) 
	{
		// numer is a float, so this is floating-point division: numer 3 and denom 2 give 1.5.
		this.currentScale = numer/denom;
		
		update(parentParams);
	}
	
	public int getIndex()
	{
		return index;
	}
	
	// Updates the size and position of the element
	public void update(RelativeLayout.LayoutParams parentParams)
	{
		// Set the new size and position
		layoutParams.leftMargin = (int) (this.x * this.currentScale) + parentParams.leftMargin;
		// Like the left margin, the page position is scaled and the parent's margin is added: y
		// 100, scale 1.5 and a parent top margin of 20 give 170.
		layoutParams.topMargin = (int) (this.y * this.currentScale) + parentParams.topMargin;
		layoutParams.width = (int)(this.width * this.currentScale);
		layoutParams.height = (int)(this.height * this.currentScale);
		setLayoutParams(layoutParams);	
		
		// Adjust the play button image
		matrix.reset();
		// The play image is scaled and then shifted so its center meets the element's center.
		// Width 200, image width 50 and scale 1.5 give (300 - 75) / 2 = 112.5.
		matrix.postScale(this.currentScale, this.currentScale);
		float x = ((this.width * this.currentScale) - (this.playMaskWidth * this.currentScale)) / 2.0f;
		float y = ((this.height * this.currentScale) - (this.playMaskHeight * this.currentScale)) / 2.0f;
		matrix.postTranslate(x, y);
		playMask.setImageMatrix(matrix);
		
		// Adjust the video thumbnail image
		if (this.videoImage != null)
		{
			// Skipped until addImage has looked up the thumbnail view.
			matrix.reset();
			matrix.postScale(this.currentScale, this.currentScale);
			float scaleFactor = 0.0f;
			float xTrans = 0.0f;
			float yTrans = 0.0f;
			// An element wider than the bitmap stretches the bitmap to its width and centers it
			// vertically; otherwise the bitmap is fitted to the height and centered horizontally.
			// A 400 by 300 element with a 200 by 100 bitmap at scale 1 gives a factor of 2 and a
			// yTrans of (300 - 200) / 2 = 50.
			if (this.width > this.videoImageWidth)
			{
				scaleFactor = (float) this.width / (float) this.videoImageWidth;
				xTrans = 0.0f;
				yTrans = ((this.height * this.currentScale) - (this.videoImageHeight * this.currentScale * scaleFactor)) / 2.0f;
			}
			else
			{
				scaleFactor = (float) this.height / (float) this.videoImageHeight;
				xTrans = ((this.width * this.currentScale) - (this.videoImageWidth * this.currentScale * scaleFactor)) / 2.0f;
				yTrans = 0.0f;
			}
			// Applied after currentScale, so the total scale is currentScale times scaleFactor.
			matrix.postScale(scaleFactor, scaleFactor);
			matrix.postTranslate(xTrans, yTrans);
			videoImage.setImageMatrix(matrix);
		}
	}
	
	public void setOnVideoEventsListener(OnVideoEvents videoEvents) 
	{
		onVideoEvents = videoEvents;
	}
	
	public void setParentPage(int pageID)
	{
		this.setTag(R.id.page_id, pageID);
	}
	
	public int getParentPage()
	{
		// setParentPage must run first, because the tag is unboxed to int.
		return (Integer) this.getTag(R.id.page_id);
	}

	public void addImage()
	{
		// Until this runs videoImage is null, so update and setImage leave the thumbnail alone.
		this.videoImage = (ImageView) findViewById(R.id.videoImage);
		this.videoImage.setVisibility(View.VISIBLE);
	}
	
	public void setImage(Bitmap videoThumbBitmap) 
	{
		// A null bitmap or a missing thumbnail view changes nothing; the stored bitmap size drives
		// fitting on the next update.
		if (this.videoImage != null && videoThumbBitmap != null)
		{
			this.videoImage.setImageBitmap(videoThumbBitmap);
			this.videoImageWidth = videoThumbBitmap.getWidth();
			this.videoImageHeight = videoThumbBitmap.getHeight();
		}
	}
	
	@Override
    protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();

	    // Afterwards the inflated children are removed, so the play button and thumbnail are no
	    // longer in this view.
	    unbindDrawables(this);
	}
	
	private void unbindDrawables(View view)
	{
	    // Clearing a drawable's callback drops its reference back to the view.
	    if (view instanceof ImageView)
	    {
	    	ImageView tempView = (ImageView) view;
	    	if (tempView.getDrawable() != null)
	    	{
	    		tempView.getDrawable().setCallback(null);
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
	        
	        // Gallery is an AdapterView, whose removeAllViews throws, so its children are only
	        // unbound.
	        if (!(view instanceof Gallery))
	        {
	        	((ViewGroup) view).removeAllViews();
	        }
	    }
	}
}
