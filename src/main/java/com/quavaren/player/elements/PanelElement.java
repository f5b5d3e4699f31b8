/*
 * Draws a plain coloured rectangle on a page. It starts INVISIBLE with a factor of 1, is placed by
 * setScale() or update() relative to the parent's margins, and is shown by activate(). reset()
 * changes geometry and colour in place, but the new position only takes effect at the next
 * update().
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zennevel.reader.R;

public class PanelElement extends CompositeElement {

	private int x, y, width, height;
	
	private float currentScale;
	
	private View panel;
	
	private RelativeLayout.LayoutParams layoutParams;
	
	public PanelElement(Context context, int x, int y, int width, int height, int fillColor, int id) {
		super(context);
		
		this.x = x;
		this.y = y;
		this.height = height;
		this.width = width;
		
		this.setId(id);
		
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_element, this);
		
		panel = findViewById(R.id.viewPanel);
		// Color.BLACK means keep the layout's own background, so black itself can never be set
		// here.
		if (fillColor != Color.BLACK) panel.setBackgroundColor(fillColor);
		
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		currentScale = 1;
		
		setVisibility(INVISIBLE);
	}
	
	@Override
	public void setScale(float scale, RelativeLayout.LayoutParams layoutParams,
			int width) {
		// For example, scale 2048 over width 1024 gives a factor of 2.
		currentScale = scale / width;//loading fullscale
		update(layoutParams);
	}
	
	public void update(RelativeLayout.LayoutParams parentParams) {
		// Parent margins plus scaled offsets: x=50 at factor 2 with a parent margin of 0 gives
		// 100.
		layoutParams.leftMargin = parentParams.leftMargin + (int) (x * currentScale);
		layoutParams.topMargin = parentParams.topMargin + (int) (y * currentScale);
		layoutParams.width = (int) (width * currentScale);
		layoutParams.height = (int) (height * currentScale);
		
		setLayoutParams(layoutParams);
	}
	
	public void activate() {
		setVisibility(VISIBLE);
	}
	
	public void reset(int x, int y, int width, int height, int fillColor) {
		this.x = x;
		this.y = y;
		this.height = height;
		this.width = width;
		// Same black rule as the constructor, so passing black keeps the previous fill.
		if (fillColor != Color.BLACK) panel.setBackgroundColor(fillColor);
		invalidate();
	}
}
