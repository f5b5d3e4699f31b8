/*
 * Shows a play/pause control for an audio item on a page. The constructor inflates the layout,
 * fits the play mask to the element and keeps the view GONE until activate(). setScale() turns a
 * page scale into a factor, and update() places the element and centres the mask with a static
 * matrix. A touch on the drawn play mask flips the playing flag and reports it through
 * OnAudioEvents; setStatus() swaps in a spinning pause mask. Hidden elements never appear and
 * ignore scaling and status changes.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavaren.player.auxiliary.Common;
import com.zennevel.reader.R;

public class AudioElement extends CompositeElement {
	
	private static final String TAG = "ZenneVel5";
	
	RelativeLayout.LayoutParams layoutParams;
	/**
	 * Page-to-screen factor set by setScale(). It is 0 until then, so an earlier update() would
	 * give a zero-size layout.
	 */
	float currentScale;
	/**
	 * Factor that shrinks the mask to fit the element. A 128x128 mask in a 64x96 element gives
	 * min(0.5, 0.75) = 0.5; it stays 1 when the mask already fits.
	 */
	float oversizeScale;
	String path;
	ImageView playMask, pauseMask;
	Animation animation;
	int playMaskWidth, playMaskHeight;
	boolean playing;
	int x, y, width, height, id, index;
	
	boolean loop;
	boolean hidden;
	
	static Context context;
	
	/**
	 * Static, so every instance shares it; update() resets it before building each element's
	 * transform.
	 */
	private static Matrix matrix = new Matrix();
	
	public OnAudioEvents onAudioEvents;
	
	public AudioElement(Context context, int pageX, int pageY, int width, int height, boolean hidden, int elementX, int index, int id, boolean loop){
		super(context);
		AudioElement.context=context;
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		oversizeScale = 1;
		this.id = id;
		// The horizontal position adds the page offset to the element's own offset, while y comes
		// from the page alone.
		x = pageX + elementX;
		y = pageY;
		this.height = height;
		this.width = width;
		this.hidden = hidden;
		this.index = index;
		this.loop = loop;
		setTag(R.id.element_type, "Audio");
		setTag(R.id.descriptor, "PageElement");
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audio_element, this);
		
		playing = false;
		playMask = (ImageView) findViewById(R.id.maskAudioPlay);
		playMask.setOnTouchListener(listenerTouch);
		
		// The drawable's intrinsic size drives both the oversize fit and the centring in update().
		playMaskWidth = playMask.getDrawable().getIntrinsicWidth();
		playMaskHeight = playMask.getDrawable().getIntrinsicHeight();
		
		if (playMaskWidth > this.width || playMaskHeight > this.height) {
			oversizeScale = Math.min((width * 1f) / playMaskWidth, (height * 1f)/ playMaskHeight);
		}
		
		setVisibility(View.GONE);
	}
	
	public void activate() {
		// Hidden elements stay GONE for good.
		if (!hidden) {
			setVisibility(View.VISIBLE);
		}
	}
	
	private OnTouchListener listenerTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the down event is examined; every other action returns false so it passes on.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				// The mask's on-screen rectangle is rebuilt from its image matrix translation and
				// scale, so touches on the empty area around the centred mask are not consumed.
				Rect cRect = new Rect();
				cRect.left = (int) (Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MTRANS_X));
				cRect.top = (int) (Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MTRANS_Y));
				cRect.right = cRect.left + (int) (playMask.getDrawable().getBounds().width() * Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MSCALE_X));
				cRect.bottom = cRect.top + (int) (playMask.getDrawable().getBounds().height() * Common.getMatrixValue(playMask.getImageMatrix(), Matrix.MSCALE_Y));
				if (cRect.contains((int) event.getX(), (int) event.getY())) {
					// The flag flips before the listener sees it, so the status argument carries
					// the new state. The keyless view tag is cast to Integer and sent as the page,
					// and onAudioEvents must be set before the first touch.
					playing = !playing;
					onAudioEvents.onPlayClick(AudioElement.this.getId(), (Integer) getTag(), path, playing, loop);
					return true;
				}
			}
			return false;
		}
	};
	
	public void setPath(String path) {
		this.path = path;
	}
	
	@Override
	public void setScale(float scale, RelativeLayout.LayoutParams layoutParams,
			int width) {
		if (hidden) return;
		
		// For example, scale 1536 over width 768 gives 2.0, doubling every coordinate.
		currentScale = scale / width;//loading fullscale
		update(layoutParams);
	}
	
	public int getIndex() {
		return index;
	}
	
	public void update(RelativeLayout.LayoutParams layoutParams) {
		if (hidden) return;
		
		// Scaled offsets are added to the parent's margins, so x=100 at factor 2 with a parent
		// leftMargin of 10 gives 210.
		this.layoutParams.leftMargin = (int) (x * currentScale) + layoutParams.leftMargin;
		this.layoutParams.topMargin = (int) (y * currentScale) + layoutParams.topMargin;
		this.layoutParams.width = (int) (width * currentScale);
		this.layoutParams.height = (int) (height * currentScale);
		
		setLayoutParams(this.layoutParams);
		
		matrix.reset();
		// The mask uses both factors. With a layout width of 200 and a drawn mask of 128*0.5*2 =
		// 128, the offset is (200-128)/2 = 36.
		matrix.postScale(currentScale * oversizeScale,currentScale * oversizeScale);
		// center the mask inside the element
		float xOffset = (this.layoutParams.width - playMaskWidth * oversizeScale * currentScale) / 2;
		float yOffset = (this.layoutParams.height - playMaskHeight * oversizeScale * currentScale) / 2;
		matrix.postTranslate(xOffset, yOffset);
		playMask.setImageMatrix(matrix);
		
		// pauseMask exists only after setStatus(true) has run once. A fresh 3-second rotation
		// replaces the old one and starts only while playing.
		if (pauseMask != null) {
			pauseMask.setImageMatrix(matrix);
			pauseMask.clearAnimation();
			animation = null;
			animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(3000);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setInterpolator(new LinearInterpolator());
			if (playing) pauseMask.startAnimation(animation);
		}
	}
	
	public void setOnAudioEventsListener(OnAudioEvents onAudioEvents) {
    	this.onAudioEvents = onAudioEvents;
    }
	
	public interface OnAudioEvents {
        void onPlayClick(int id, int page, String path, boolean status, boolean loop);
    }

	public void setParentPage(int page){
		setTag(R.id.page_id, Integer.valueOf(page));
	}
	
	/**
	 * Fails when setParentPage() was never called, because a null tag cannot be unboxed to int.
	 */
	public int getParentPage() {
		return (Integer) getTag(R.id.page_id);
	}
	
	/**
	 * true finds the pause mask on first use, copies the play mask's matrix, gives it the same
	 * touch handler and an endless rotation, then hides the play mask. false stops and hides the
	 * pause mask and shows the play mask again.
	 */
	public void setStatus(boolean playing) {
		if (hidden) return;
		
		this.playing = playing; 
		
		if (this.playing) {
			if (pauseMask == null) {
				pauseMask = (ImageView) findViewById(R.id.maskAudioPause);
				pauseMask.setImageMatrix(playMask.getImageMatrix());
				pauseMask.setOnTouchListener(listenerTouch);
				animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(3000);
				animation.setRepeatCount(Animation.INFINITE);
				animation.setInterpolator(new LinearInterpolator());
			}
			pauseMask.setVisibility(View.VISIBLE);
			pauseMask.startAnimation(animation);
			playMask.setVisibility(View.GONE);
		} else {
			if (pauseMask != null) {
				pauseMask.clearAnimation();
				pauseMask.setVisibility(View.GONE);
				pauseMask.invalidate();
			}
			playMask.setVisibility(View.VISIBLE);
		}
	}

	public String getPath() {
		return path;
	}
	
	public int getObjectId() {
		return id;
	}
	
	public boolean getLoop(){
		return loop;
	}

}
