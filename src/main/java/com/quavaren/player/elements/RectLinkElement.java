/*
 * Draws a rectangular link region on a page, with a plain fill, a round-cornered border and an
 * optional icon at its top-left corner, and tests touches against it. The constructor stores the
 * rectangle in production units, with offsetX added to x. setScale turns it into a pixel
 * rectangle, rescales the stroke width and icon, and applies the layout params it receives.
 * setStatus swaps between the style's normal and active colours, and onDraw paints the cached
 * rectangle. Until setScale runs, the scale is 0 and the rectangle is empty at the origin.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavaren.player.objects.Links;
import com.zennevel.reader.R;

public class RectLinkElement extends LinkElement {

	private static final String TAG = "ZenneVel5";
	/**
	 * Left edge in production units, offsetX included; y is the top edge.
	 */
	private float x;
	private float y;
	private int width;
	private int height;
	/**
	 * Pixel rectangle relative to this view, rebuilt only when the scale ratio changes.
	 */
	private RectF currentRect;
	/**
	 * Corner radius in production units, scaled at draw time.
	 */
	private byte radius;
	private float scale;
	private final Paint paintBorder;
	private final Paint paintFill;
	private Links.LinkStyle style;
	private Bitmap icon;
	private Matrix matrix;
	private int index;
	private int pageIdx;
	private byte status;
	
	public RectLinkElement(Context context, float x, float y,
			int width, int height, Links.LinkStyle style, int offsetX, int index, int pageIdx) {
		super(context);

		this.paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		this.setVisibility(false);
		
		paintBorder.setColor(style.normal.borderColor);
		// The alpha follows the colour because setColor also replaces the alpha.
		paintBorder.setAlpha(style.normal.borderAlpha);
		paintBorder.setStrokeWidth(style.normal.borderWidth);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeJoin(Paint.Join.ROUND);
		paintBorder.setStrokeCap(Paint.Cap.ROUND);

		paintFill.setColor(style.normal.fillColor);
		paintFill.setAlpha(style.normal.fillAlpha);
		paintFill.setStyle(Paint.Style.FILL);
		
		this.style = style;
		if (this.style.icon.present) {
			this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.link_blue);
			this.matrix = new Matrix();
		}
		this.x = x + offsetX;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scale = 0;
		
		this.radius = style.radius;
		
		this.setTag(R.id.element_type, "RectLink");
		this.setTag(R.id.descriptor, "PageElement");
		
		// The scale is still 0 here, so this is an empty rectangle at the origin until setScale
		// runs.
		this.currentRect = this.getCurrentRect();
		this.index = index;
		this.pageIdx = pageIdx;
		// Starts at 1 to match the normal paints set above, so an early setStatus(1) does nothing.
		this.status = 1;
	}

	private RectF getCurrentRect() {
		// Each edge is its production coordinate times the ratio; e.g. x 100, width 200 and ratio
		// 0.5 give left 50 and right 150.
		return new RectF(
				this.x * this.scale,
				this.y * this.scale,
				(this.x + this.width) * this.scale,
				(this.y + this.height) * this.scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The fill is a square-cornered rectangle; only the border uses the scaled corner radius.
		canvas.drawRect(this.currentRect, this.paintFill);
		canvas.drawRoundRect(this.currentRect, this.radius * this.scale, this.radius * this.scale, this.paintBorder);
		if (this.style.icon.present)
			canvas.drawBitmap(this.icon, this.matrix, new Paint());
	}
	
	@Override
	public void setScale(float scale, RelativeLayout.LayoutParams params, int productionWidth) {
		// Rect, border width and icon matrix are rebuilt only when pixels per production unit
		// change; the scale starts at 0, so the first call builds them. Layout params are applied
		// on every call.
		if (this.scale != scale / productionWidth) {
			this.scale = scale / productionWidth;
			this.currentRect = this.getCurrentRect();
			this.setBorderWidth();
			
			if (this.style.icon.present) {
				// The icon is scaled by the ratio and centred on the rectangle's top-left pixel
				// corner.
				this.matrix.reset();
				this.matrix.postScale(this.scale, this.scale);
				this.matrix.postTranslate(
						this.currentRect.left - this.icon.getWidth() * this.scale / 2,
						this.currentRect.top - this.icon.getHeight() * this.scale / 2);
			}
		}
		
		super.setLayoutParams(params);
	}
	
	public RectF getRect(float offsetX, float offsetY) {
		// currentRect is copied before the offset, so callers never move the cached rectangle.
		RectF rect = new RectF(this.currentRect);
		rect.offset(offsetX, offsetY);
		return rect;
	}
	
	//store index as view tag
	public void setTag(int index) {
		this.setTag(R.id.element_index, index);
    }
	
	/**
	 * false maps to GONE, so a hidden link takes no layout space.
	 */
	public void setVisibility(boolean visible) {
		if (visible)
			this.setVisibility(View.VISIBLE);
		else
			this.setVisibility(View.GONE);
	}

	//status 1 selects the normal style, 2 the active style
	@Override
	public void setStatus(byte status) {
		// Repeating the current status returns before any redraw; values other than 1 and 2 are
		// stored but keep the current colours.
		if (status == this.status)
			return;
		
		this.status = status;
		switch (status) {
		case 1:
			this.paintBorder.setColor(this.style.normal.borderColor);
			this.paintBorder.setAlpha(this.style.normal.borderAlpha);
			this.paintFill.setColor(this.style.normal.fillColor);
			this.paintFill.setAlpha(this.style.normal.fillAlpha);
			break;
		case 2:
			this.paintBorder.setColor(this.style.active.borderColor);
			this.paintBorder.setAlpha(this.style.active.borderAlpha);
			this.paintFill.setColor(this.style.active.fillColor);
			this.paintFill.setAlpha(this.style.active.fillAlpha);
			break;
		}
		
		this.setBorderWidth();
		this.invalidate();
	}

	@Override
	public void setIcon(Bitmap bmp) {
		this.icon = bmp;
		this.invalidate();
	}

	public int getIndex() {
		return this.index;
	}
	public int getPageIdx() {
		return this.pageIdx;
	}
	
	@Override
	public Links.LinkStyle getStyle() {
		return this.style;
	}

	@Override
	public boolean pointIsInside(float x, float y) {
		// An unattached view reports false. Otherwise the touch point is shifted into view
		// coordinates by the layout margins; e.g. a left margin of 40 and a touch x of 90 test x
		// 50.
		if (this.getParent() != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
			return this.getCurrentRect().contains(x - params.leftMargin, y - params.topMargin);
		}
		
		return false;
	}
	
	private void setBorderWidth() {
		switch (this.status) {
		case 1:
			// The stroke is the style width times the ratio, truncated by the byte cast; any
			// unknown status uses the normal width.
			this.paintBorder.setStrokeWidth((byte)(this.style.normal.borderWidth * this.scale));
			break;
		case 2:
			this.paintBorder.setStrokeWidth((byte)(this.style.active.borderWidth * this.scale));
			break;
		default:
			this.paintBorder.setStrokeWidth((byte)(this.style.normal.borderWidth * this.scale));
			break;
		}
	}
}
