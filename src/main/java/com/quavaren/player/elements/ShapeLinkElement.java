/*
 * Draws an oval link region on a page, with fill, border and an optional icon on its outline, and
 * tests touches against it. x and y are the centre, and width and height are the half-extents, all
 * in production units with offsetX added to x. setScale converts them to a pixel bounding
 * rectangle, rescales the stroke width and icon, and applies the given layout params. Until then
 * the scale is 0 and the oval is empty. setStatus swaps between the style's normal and active
 * colours, and onDraw paints the cached oval.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavaren.player.objects.Links;
import com.zennevel.reader.R;

public class ShapeLinkElement extends LinkElement {

	private static final String TAG = "ZenneVel5";
	private float scale;
	private final Paint paintBorder;
	private final Paint paintFill;
	private float x;
	private float y;
	private int width;
	private int height;
	/**
	 * Pixel bounding box of the oval relative to this view; once scaled it is twice width across
	 * and twice height tall.
	 */
	private RectF currentRect;
	private Links.LinkStyle style;
	private Bitmap icon;
	private Matrix matrix;
	/**
	 * Icon centre in production units, fixed at construction.
	 */
	private PointF iconPos;
	private int index;
	private int pageIdx;
	private byte status;
	
	public ShapeLinkElement(Context context, float x, float y,
			int width, int height, Links.LinkStyle style, int offsetX, int index, int pageIdx) {
		super(context);

		this.scale = 0;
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
		
		this.x = x + offsetX;
		this.y = y;
		this.width = width;
		this.height = height;
		
		this.setTag(R.id.element_type, "ShapeLink");
		this.setTag(R.id.descriptor, "PageElement");
		
		// The scale is 0 here, so this rectangle stays empty until setScale runs.
		this.currentRect = this.getCurrentRect();
		
		this.style = style;
		
		if (this.style.icon.present) {
			this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.link_blue);
			this.matrix = new Matrix();
			
			//get icon position on the ellipse at angle 5*PI/4
			double radian = 3.9269908169872414;
			// width and height serve as the ellipse's radii around the offset centre, so the point
			// lies on the oval's outline.
			float	iconX = (float) (width * Math.cos(radian)) + this.x,
					iconY = (float) (height * Math.sin(radian)) + this.y;
			this.iconPos = new PointF(iconX, iconY);
		}

		this.index = index;
		this.pageIdx = pageIdx;
		
		// Starts at 1 to match the normal paints set above, so an early setStatus(1) does nothing.
		this.status = 1;
	}

	private RectF getCurrentRect() {
		// Each edge is the centre minus or plus the half-extent, times the ratio; e.g. centre x
		// 100, width 40 and ratio 0.5 give left 30 and right 70.
		return new RectF(
				this.x * this.scale - this.width * this.scale,
				this.y * this.scale - this.height * this.scale,
				this.x * this.scale + this.width * this.scale,
				this.y * this.scale + this.height * this.scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The fill and the border share one rectangle, so the stroke sits on the fill's edge; the
		// icon is drawn on top.
		canvas.drawOval(this.currentRect, this.paintFill);
		canvas.drawOval(this.currentRect, this.paintBorder);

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
				// Half the unscaled icon size is subtracted before scaling, which centres the
				// scaled icon on iconPos; e.g. iconPos (60, 60), a 48×48 icon and ratio 0.5 give a
				// translation of (18, 18).
				this.matrix.reset();
				this.matrix.postScale(this.scale, this.scale);
				this.matrix.postTranslate(
						(this.iconPos.x - this.icon.getWidth() / 2.0f) * this.scale,
						(this.iconPos.y - this.icon.getHeight() / 2.0f) * this.scale);
			}
		}
		
		super.setLayoutParams(params);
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
	public void setStatus(byte status) {
		// Repeating the current status returns early; values other than 1 and 2 are stored but
		// keep the current colours.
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
	public Links.LinkStyle getStyle() {
		return this.style;
	}

	@Override
	public boolean pointIsInside(float x, float y) {
		// The touch point is shifted by the layout margins and tested against the oval's bounding
		// rectangle, not the oval itself; an unattached view reports false.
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
