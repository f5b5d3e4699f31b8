/*
 * Draws a closed polygon link region on a page as an Android view, with fill, stroke and an
 * optional icon, and answers whether a touch point falls inside it. The constructor keeps the
 * vertices in production units, with offsetX added to x, and picks an icon anchor vertex when the
 * style has an icon. setScale must run before the shape appears. It converts the vertices to
 * pixels, rebuilds the path, stroke width and icon matrix, and records vertices in the parent's
 * coordinates for hit testing. setStatus swaps the paints between the style's normal and active
 * colours, and onDraw paints the cached path.
 */
package com.quavaren.player.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.objects.Links;
import com.zennevel.reader.R;

public class PolyLinkElement extends LinkElement {

	private static final String TAG = "ZenneVel5";
	
	/**
	 * Vertices in production units with offsetX already added to x; they are never changed after
	 * construction.
	 */
	private PointF points[];
	/**
	 * Vertices in view pixels, equal to points times the scale ratio; before the first setScale
	 * they hold the unscaled points.
	 */
	private PointF currentPoints[];
	/**
	 * Vertices in the parent's coordinates (pixels plus layout margins), read only by
	 * pointIsInside; they are all (0, 0) until setScale runs.
	 */
	private PointF actualPoints[];
	private Path path;
	/**
	 * Pixels per production unit; it is 0 until the first setScale, so any real ratio differs from
	 * it.
	 */
	private float scale;
	private final Paint paintBorder;
	private final Paint paintFill;
	private Links.LinkStyle style;
	private Bitmap icon;
	private Matrix matrix;
	private PointF iconPos;
	private int index;
	private int pageIdx;
	/**
	 * 1 selects the normal style and 2 the active one; other values keep the current colours and
	 * use the normal border width.
	 */
	private byte status;

	public PolyLinkElement(Context context, PointF points[], Links.LinkStyle style, int offsetX, int index, int pageIdx) {
		super(context);
		
		this.path = new Path();
		this.scale = 0;
		this.paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		
        this.setVisibility(false);
		
		paintBorder.setColor(style.normal.borderColor);
		// The alpha is set after the colour because setColor also replaces the alpha.
		paintBorder.setAlpha(style.normal.borderAlpha);
		// This is the unscaled width for now; setScale replaces it with the scaled width.
		paintBorder.setStrokeWidth(style.normal.borderWidth);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeJoin(Paint.Join.ROUND);
		paintBorder.setStrokeCap(Paint.Cap.ROUND);

		paintFill.setColor(style.normal.fillColor);
		paintFill.setAlpha(style.normal.fillAlpha);
		paintFill.setStyle(Paint.Style.FILL);
		
		// The points array must be non-empty, because element 0 is read when the path and the icon
		// anchor are built.
		this.points = new PointF[points.length];
		for (int i = 0, j=points.length; i < j; i++)
			this.points[i] = new PointF(points[i].x + offsetX, points[i].y);
		this.scale = 0;
		this.setTag(R.id.element_type, "PolyLink");
		this.setTag(R.id.descriptor, "PageElement");
		
		//initialize pixel points
		this.currentPoints = new PointF[this.points.length];
		this.actualPoints = new PointF[this.points.length];
		
		int i, j;
		for (i = 0, j=this.points.length; i < j; i++) {
			this.currentPoints[i] = new PointF(this.points[i].x, this.points[i].y);
			this.actualPoints[i] = new PointF();
		}
		
		this.style = style;
		
		if (this.style.icon.present) {
			this.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.link_blue);
			this.matrix = new Matrix();
			
			//get top-left corner of the bounding box
			float minX = this.currentPoints[0].x, minY = this.currentPoints[0].y;
			// The loop reuses j from the loop above, so it runs over every point.
			for (i = 1; i < j; i++) {
				if (this.currentPoints[i].x < minX)
					minX = this.currentPoints[i].x;
				if (this.currentPoints[i].y < minY)
					minY = this.currentPoints[i].y;
			}
			
			//among points find closest to that corner
			this.iconPos = new PointF();
			double distance, minDistance = 100000;
			float vecX, vecY;
			// The strict < keeps the earliest of equally close vertices; e.g. for (0,10), (10,0),
			// (10,10) the corner is (0,0), the first two are both 10 away, so (0,10) becomes the
			// anchor.
			for (i = 0; i < j; i++) {
				vecX = this.currentPoints[i].x - minX;
				vecY = this.currentPoints[i].y - minY;
				distance = Math.sqrt(vecX * vecX + vecY * vecY);
				if (distance < minDistance) {
					this.iconPos.set(this.currentPoints[i].x, this.currentPoints[i].y);
					minDistance = distance;
				}
			}
		}
		
		this.index = index;
		this.pageIdx = pageIdx;
		
		// This matches the normal paints set above, so setStatus(1) right after construction
		// returns early.
		this.status = 1;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The fill is drawn first and the border second, so the stroke sits on top; the icon is
		// drawn last, over both.
		canvas.drawPath(this.path, this.paintFill);
		canvas.drawPath(this.path, this.paintBorder);
		if (this.style.icon.present)
			canvas.drawBitmap(this.icon, this.matrix, new Paint());
	}
	
	@Override
	public void setScale(float scale, RelativeLayout.LayoutParams params, int productionWidth) {
		int i, j;
		
		j = this.points.length;
		
		// scale / productionWidth is pixels per production unit, e.g. 768 / 1024 = 0.75. Path,
		// border width and icon matrix are rebuilt only when this ratio changes, and the path is
		// built nowhere else. The scale starts at 0, so the first call builds them.
		if (this.scale != scale / productionWidth) {
			this.scale = scale / productionWidth;
			// The border width depends on the new ratio, so it is refreshed here.
			this.setBorderWidth();

			for (i = 0; i < j; i++) {
				this.currentPoints[i].x = this.points[i].x * this.scale;
				this.currentPoints[i].y = this.points[i].y * this.scale;
			}
			
			// The vertices are joined in array order and closed back to the first one.
			this.path.reset();
			this.path.moveTo(this.currentPoints[0].x, this.currentPoints[0].y);
			for (i = 1; i < j; i++)
				this.path.lineTo(this.currentPoints[i].x, this.currentPoints[i].y);
			this.path.close();
			
			if (this.style.icon.present) {
				// The bitmap is scaled by the ratio and then moved so its centre lands on the
				// anchor; e.g. anchor (200, 100), ratio 0.5 and a 48×48 icon give a translation of
				// (88, 38).
				this.matrix.reset();
				this.matrix.postScale(this.scale, this.scale);
				this.matrix.postTranslate(
						this.iconPos.x * this.scale - this.icon.getWidth() * this.scale / 2,
						this.iconPos.y * this.scale - this.icon.getHeight() * this.scale / 2);
			}
		}
		
		// The margins can change without a change of scale, so the hit-test vertices are refreshed
		// on every call.
		super.setLayoutParams(params);
		for (i = 0; i < j; i++) {
			this.actualPoints[i].x = this.currentPoints[i].x + params.leftMargin;
			this.actualPoints[i].y = this.currentPoints[i].y + params.topMargin;
		}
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
		// Repeating the current status returns before any paint change or redraw.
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
		// The test uses parent-space vertices, so touch coordinates must be in the parent's frame
		// and setScale must already have run.
		return Common.pointInsidePolygon(x, y, this.actualPoints);
	}

	private void setBorderWidth() {
		switch (this.status) {
		case 1:
			// The stroke is the style width times the ratio, truncated by the byte cast; e.g. 3 ×
			// 0.75 = 2.25 gives a 2-pixel stroke.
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
