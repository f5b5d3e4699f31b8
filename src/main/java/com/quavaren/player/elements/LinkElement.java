/*
 * Contract for single-View link hotspots: callers hit-test points, rescale them with the page,
 * read their link style and push a status byte or an icon bitmap into them.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavaren.player.objects.Links;

public abstract class LinkElement extends View{

	public LinkElement(Context context) {
		super(context);
	}
	
	abstract public boolean pointIsInside(float x, float y);
	
	abstract public void setScale(float scale, RelativeLayout.LayoutParams layoutParams, int width);
	
	abstract public Links.LinkStyle getStyle();
	
	abstract public void setStatus(byte status);
	
	abstract public void setIcon(Bitmap icon);
}
