/*
 * Shows one image file full screen and lets the user pan it with one finger, pinch-zoom it with
 * two, and double-tap to return to the starting view. onCreate decodes the file named by the
 * "filePath" extra, scales it to the screen width, centers it vertically, and stores that
 * placement in initialMatrix and its scale in initialZoom. onTouch then edits currentMatrix
 * against a savedMatrix snapshot taken when a gesture starts, and applies the result to the view
 * after every event. Zooming out below initialZoom snaps back to initialMatrix with an overshoot
 * animation. onDestroy detaches the drawables' callbacks.
 */
package com.quavaren.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quavaren.player.auxiliary.Common;
import com.zennevel.reader.R;

public class PicFull extends Activity implements View.OnTouchListener {
    
	private String fn;
	private int id;
	private ImageView imagePic;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_full);
		
		// fixed orientation setting: 1 = landscape, 2 = portrait, anything else follows the sensor
		int orient = -1;
		switch (orient){
		case 1 :
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 2 :
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default :
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		};
		
		Intent intent = getIntent();
		id = intent.getIntExtra("id", 0);
		String fn = intent.getStringExtra("filePath");
		
		// Close button
		Button buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// View the picture
		imagePic = (ImageView)findViewById(R.id.imageFullPic);
		
		Bitmap PictureBitmap = BitmapFactory.decodeFile(fn);
		imagePic.setImageBitmap(PictureBitmap);
		imagePic.setOnTouchListener(this);

		// fit the picture to the screen width and center it vertically
		float fPictureWidth = PictureBitmap != null ? PictureBitmap.getWidth() : 0;
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, so the width
		// falls to 0, the matrices stay at identity and initialZoom stays 0.
		if (fPictureWidth != 0){
			float fPictureHeight = PictureBitmap.getHeight();
			int iScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int iScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
			// Example: a 500x400 picture on a 1000x1600 screen gives scale 2 and a scaled height
			// of 800. The downward shift is (1600 - 800) / 2 = 400, so the picture spans the width
			// with equal gaps above and below.
			float fScreenScale = iScreenWidth / fPictureWidth;
			initialMatrix.reset();
			initialMatrix.postScale(fScreenScale, fScreenScale);
			initialMatrix.postTranslate(0F, (iScreenHeight - (fPictureHeight * fScreenScale)) / 2F);
			imagePic.setImageMatrix(initialMatrix);
			// currentMatrix starts equal to initialMatrix so the first drag or zoom builds on the
			// fitted placement rather than on identity.
			currentMatrix.set(initialMatrix);
			initialZoom = fScreenScale;
		}
	}

	// code to control gestures
	private static final String TAG = "PageViewer5";
	// these matrices will be used to move and zoom image
	Matrix currentMatrix = new Matrix();
	/**
	 * Snapshot of currentMatrix taken at the start of a drag or zoom; each move rebuilds
	 * currentMatrix from it, so offsets and scales are measured from the gesture start instead of
	 * piling up.
	 */
	Matrix savedMatrix = new Matrix();
	Matrix initialMatrix =  new Matrix();
	
	// we can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Set to DRAG on the first finger down and to ZOOM when a second finger lands at least
	 * MIN_ZOOM_DISTANCE away; any finger lifting resets it to NONE.
	 */
	int mode = NONE;
	
	// tap states
	static final int SINGLE_TAP = 1;
	static final int DOUBLE_TAP = 2;
	
	float initialZoom;

	// remember some things for zooming
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Finger spacing when the zoom began; ACTION_MOVE divides the current spacing by it, e.g.
	 * fingers moving from 100 px to 150 px apart scale the picture by 1.5 around their midpoint.
	 */
	double startDist = 1f;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		ImageView view = (ImageView)v;
		eventConsumed = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(currentMatrix);
			startPoint.set(event.getX(), event.getY());
			eventStartedAt = SystemClock.uptimeMillis();
			mode = DRAG;
			if (tap == SINGLE_TAP && SystemClock.uptimeMillis() - eventStartedAt > MAX_TAP_DELTA_TIME){
				tap = 0;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDist = getSpacing(event);
			// Fingers landing closer than 10 px do not start a zoom, which keeps startDist away
			// from values near zero that would turn small finger movements into huge scale ratios.
			if (startDist > MIN_ZOOM_DISTANCE)
			{
				savedMatrix.set(currentMatrix);
				getMidPoint(midPoint, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			motionEventOccuredAt = SystemClock.uptimeMillis();
			
	        if (mode == ZOOM){
				// The zoom read from currentMatrix by Common.getMatrixValue at index 0 is compared
				// with initialZoom; if the picture was shrunk below the fitted size, it is reset
				// to initialMatrix.
				float CurrentZoom = Common.getMatrixValue(currentMatrix, 0);
				if (CurrentZoom < initialZoom){
					currentMatrix.set(initialMatrix);
					// overshootZoom is the old zoom relative to the restored one, e.g. 1.0 / 2.0 =
					// 0.5, so the animation grows the view from half size back to full around the
					// last pinch midpoint over 300 ms, overshooting slightly before settling.
					float overshootZoom = CurrentZoom / Common.getMatrixValue(currentMatrix, 0);
					ScaleAnimation sa = new ScaleAnimation(overshootZoom, 1f, overshootZoom, 1f, midPoint.x, midPoint.y);
					sa.setDuration(300);
					sa.setInterpolator(new OvershootInterpolator(0.9f));
					view.setAnimation(sa);
				}
	        }else{
				float deltaX = startPoint.x- event.getX();
				float deltaY = startPoint.y- event.getY();
				
				// A lift within 400 ms of the down and within 25 px of the down point on both axes
				// counts as a tap; anything longer or farther is the end of a drag.
				if(motionEventOccuredAt - eventStartedAt < MAX_TAP_DELTA_TIME && Math.abs(deltaX)  <= MAX_TAP_RADIUS && Math.abs(deltaY) <= MAX_TAP_RADIUS) {
					tap = SINGLE_TAP;
					if (singleTapConsumer(view, startPoint.x, startPoint.y)){
						eventConsumed = true;
						singleTapOccuredAt = 0;
						tap = 0;
						mode = NONE;
					}
				  switch(tap) {
				  case 0:
					  singleTapOccuredAt = motionEventOccuredAt;
					  tap = SINGLE_TAP;
				    break;
				  case SINGLE_TAP:
					deltaX = prevTapPoint.x - event.getX();
					deltaY = prevTapPoint.y - event.getY();
					 
					// This tap counts as a double tap when it ends within 500 ms of the recorded
					// single tap and within 25 px of where the previous lift happened, and
					// doubleTapConsumer then resets the view. Otherwise it becomes the new
					// recorded single tap; before any tap singleTapOccuredAt is 0, so the first
					// tap falls through to that branch.
					if (motionEventOccuredAt - singleTapOccuredAt < WAIT_FOR_DOUBLE_TAP_TIME && Math.abs(deltaX)  <= MAX_TAP_RADIUS && Math.abs(deltaY) <= MAX_TAP_RADIUS){
						tap = DOUBLE_TAP;
						eventConsumed = doubleTapConsumer(view, startPoint.x, startPoint.y);
						tap = 0;
						mode = NONE;
						
					}else{
						singleTapOccuredAt = motionEventOccuredAt;
						tap = SINGLE_TAP;
						if (singleTapConsumer(view, startPoint.x, startPoint.y)){
							eventConsumed = true;
							singleTapOccuredAt = 0;
							tap = 0;
							mode = NONE;
						}
					}
				    break;
				  default:
					tap =0;
				    break;
				  }
				}
			}
	        // The lift position is stored after every up event, pointer-ups included, so the next
	        // tap is compared with the last place a finger left the screen.
	        prevTapPoint.set(event.getX(), event.getY());
	        mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG)
			{
				// The drag offset is measured from the down point and applied to the snapshot, so
				// the picture follows the finger exactly.
				currentMatrix.set(savedMatrix);
				currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			}
			else if (mode == ZOOM)
			{
				double newDist = getSpacing(event);
				if (newDist > MIN_ZOOM_DISTANCE)
				{
					currentMatrix.set(savedMatrix);
					float scale = (float)(newDist / startDist);
					getMidPoint(midPoint, event);
					currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		// The matrix is pushed to the view after every event, and returning true keeps the view
		// receiving the rest of the gesture.
		view.setImageMatrix(currentMatrix);
		return true;
	}

	/**
	 * Distance between the first two pointers; it reads pointer index 1, so it is only called
	 * while a second finger is down, on pointer down or on moves in ZOOM mode.
	 */
	private double getSpacing(MotionEvent event)
	{
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into the given point instead of allocating
	 * one, so midPoint is reused on every move event.
	 */
	private void getMidPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	private final static float MIN_ZOOM_DISTANCE = 10f;
	private final static float MAX_TAP_RADIUS = 25f;
	private final static long MAX_TAP_DELTA_TIME = 400L;
	private final static long WAIT_FOR_DOUBLE_TAP_TIME = 500L;

	long motionEventOccuredAt; // time of the last touch up event
	long singleTapOccuredAt; // time of the last single tap
	long eventStartedAt;
	int tap = 0; // shows state of tap counter
	long touchEventOccuredAt = 0;
	
	boolean eventConsumed;
	PointF prevTapPoint = new PointF();
	
	private boolean singleTapConsumer(View view, float x, float y){
		return false;
	};

	/**
	 * Returns the picture to the fitted placement from onCreate and reports the tap as consumed.
	 */
	private boolean doubleTapConsumer(View view, float x, float y){
		currentMatrix.set(initialMatrix);
		((ImageView)view).setImageMatrix(currentMatrix);
		return true;
	};

	/**
	 * Release references to images for memory cleanup; prevent memory leaks
	 */
	@Override protected void onDestroy(){
		super.onDestroy();
		unbindDrawables(imagePic);
	}

	/**
	 * Clears the drawable and background callbacks so the drawables no longer point back at the
	 * view, then recurses into child views. Gallery is left out of removeAllViews because
	 * AdapterView subclasses throw UnsupportedOperationException on it.
	 */
	private void unbindDrawables(View view){
		if (view instanceof ImageView){
			if (((ImageView)view).getDrawable() != null){
				((ImageView)view).getDrawable().setCallback(null);
			}
		}
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        if (!(view instanceof Gallery)){
	        	((ViewGroup) view).removeAllViews();
	        }
	    }
	}

}
