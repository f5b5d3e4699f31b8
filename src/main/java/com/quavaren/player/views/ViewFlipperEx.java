package com.quavaren.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper whose owner can detach it by hand, which stops its flipping.
 */
public class ViewFlipperEx extends ViewFlipper {

	public ViewFlipperEx(Context context) {
		super(context);
	}

	public ViewFlipperEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void detachFromWindow() {
		onDetachedFromWindow();
	}
}
