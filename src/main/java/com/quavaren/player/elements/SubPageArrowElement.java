/*
 * Shows an arrow image near the top or bottom edge of a page area, scaled with the page and
 * animated while visible. The constructor fixes an unscaled position 10 units in from the left and
 * from the top or bottom edge. setScale and update turn that position into margins and a size
 * relative to the given layout params. Showing the arrow plays an initial animation, after which
 * onAnimationEnd keeps restarting a pulse until the arrow is hidden.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennevel.reader.R;

public class SubPageArrowElement extends ImageView {
	
	//shared matrix for image scaling
	private static Matrix matrix = new Matrix();
	final static long PULSE_DELAY = 1000;
	
	float currentScale;
	
	//internal pulse animations
	Animation initAnimation;
	Animation pulseAnimation;
	long pulseDelay = 400;
	/**
	 * Set when the arrow is hidden; it stops onAnimationEnd from scheduling another pulse.
	 */
	boolean canceled = false;
	
	/**
	 * Reused on every update instead of allocating new params.
	 */
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	boolean up_arrow;
	float width;
	float height;
	int x;
	int y;
	
	public SubPageArrowElement(Context context, boolean up_arrow, Bitmap bitmap, Rect area) {
		super(context);
		
		this.up_arrow = up_arrow;
		
		this.setTag(R.id.element_type, "SubPageArrow");
		this.setTag(R.id.descriptor, "PageElement");
		
		// Up arrows get id 1 and down arrows get id 2.
		if (up_arrow)
			this.setId(1);
		else this.setId(2);
		
		// A null bitmap leaves width and height at 0, which makes update skip the image matrix.
		if (bitmap != null) {
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}
		
		this.x = 10;
		// A down arrow's top sits 10 units plus its height above area.bottom; e.g. bottom 500 and
		// height 40 give y 450.
		if (this.up_arrow)
			this.y = 10;
		else this.y = area.bottom - 10 - (int)this.height;
		
		this.setImageBitmap(bitmap);
		this.setScaleType(ScaleType.MATRIX);
		this.setVisibility(View.INVISIBLE);
		
		this.initAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.subpage_arrow_inital);
		this.pulseAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.subpage_arrow_pulse);
	}
	
	public void setScale(float scale, RelativeLayout.LayoutParams params) {
		this.currentScale = scale;
		this.update(params);
	}
	
	public void update(RelativeLayout.LayoutParams params) {
		// Position and size are multiplied by the scale and truncated to int; e.g. scale 0.5, x 10
		// and leftMargin 20 give a margin of 25.
		this.layoutParams.leftMargin = (int)(this.x * this.currentScale) + params.leftMargin;
		this.layoutParams.topMargin = (int)(this.y * this.currentScale) + params.topMargin;
		this.layoutParams.width = (int)(this.width * this.currentScale);
		this.layoutParams.height = (int)(this.height * this.currentScale);
		this.setLayoutParams(this.layoutParams);
		
		if (this.height != 0) {
			this.matrix.reset();
			// The ratio of the truncated pixel size to the bitmap size makes the image fill the
			// view exactly; e.g. width 61 at scale 0.5 gives 30 pixels and hScale 30/61.
			float hScale = this.layoutParams.width / this.width;
			float vScale = this.layoutParams.height / this.height;
			this.matrix.postScale(hScale, vScale);
			this.setImageMatrix(this.matrix);
		}
	}
	
	public boolean visible() {
		return this.getVisibility() == View.VISIBLE;
	}
	
	public void setVisibility(boolean visible) {
		// Hiding sets canceled so the pulse chain stops, and clearAnimation drops any running
		// animation in either case.
		this.canceled = !visible;
		this.clearAnimation();
		this.invalidate();
		
		if (visible) {
			this.setVisibility(View.VISIBLE);
			this.startAnimation(this.initAnimation);
		} else {
			this.setVisibility(View.GONE);
		}
	}
	
	//handle pulse animation
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		
		//restart pulse animation after pulseDelay unless hidden; later pulses use PULSE_DELAY
		if (!this.canceled)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SubPageArrowElement.this.startAnimation(pulseAnimation);
					pulseDelay = PULSE_DELAY;
				}
			}, this.pulseDelay);
	}
}
