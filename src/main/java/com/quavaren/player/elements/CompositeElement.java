/*
 * Base for RelativeLayout page elements; each subclass must rescale itself from a page scale,
 * parent layout params and width.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class CompositeElement extends RelativeLayout {

	public CompositeElement(Context context) {
		super(context);
	}
	
	abstract public void setScale(float scale, RelativeLayout.LayoutParams layoutParams, int width);

}
