package com.quavaren.player.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.quavaren.player.advanced.PictureAnimation;
import com.quavaren.player.elements.PicElement;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Links;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.FileManipulator;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading activity: shows the pages of one edition with their links and elements.
 */
public class Player extends Activity {

	/**
	 * Elements of the edition being read, by page.
	 */
	public static Interactive interactive;

	public static boolean deviceIsOnline = true;

	/**
	 * Set when the player ends, so that its worker threads stop.
	 */
	public static boolean terminateThreadsProxy = false;

	public static void sleepNow(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The action attribute of a link carries the number of a Constants.LINK_ACTION_*.
	 */
	public static int getActionType(String action) {
		try {
			return Integer.parseInt(action.trim());
		} catch (NumberFormatException e) {
			return Constants.LINK_ACTION_NONE;
		}
	}

	public static Links.LinkStyle composeLinkStyle(int action) {
		return new Links.LinkStyle();
	}

	public static String constructPageURL(String xmlUrl, String page, String project, String edition, boolean firestorm) {
		return page;
	}

	public static boolean videoSourceIsDownload() {
		return true;
	}

	public static boolean audioSourceIsDownload() {
		return true;
	}

	// Picture bridge used by PictureAnimation. A picture's index is its place in pictureElements, the
	// pictures of the page shown; whatever changes views runs on the main thread, in call order.

	static final List<PicElement> pictureElements = new ArrayList<PicElement>();
	static Handler stageHandler;
	static RelativeLayout stage;
	static RelativeLayout.LayoutParams stageParams;
	static int stageWidth, pageWidth, pageHeight, editionId;

	private static PicElement picture(int picId) {
		int index = getPictureIndex(picId);
		return index == -1 ? null : pictureElements.get(index);
	}

	/**
	 * Builds each step into an AnimatorSet of the picture's position (stage units, x and y as
	 * offsets from its original place unless a formula names them), alpha, zoom and rotation, and
	 * records the values it starts and ends with.
	 */
	public static void createPicAnimationSteps(List<PictureAnimation.PicAnimationStepParams> steps, int pageNumber, final String type) {
		final List<PictureAnimation.PicAnimationStepParams> list = new ArrayList<PictureAnimation.PicAnimationStepParams>(steps);
		stageHandler.post(new Runnable() {
			public void run() {
				PicElement pic = picture(list.get(0).pictureId);
				if (pic == null) return;
				pic.setAnimDummy(false);
				PicElement.AnimStepValues now = pic.getAnimStepEndValues(0);
				int x = now.x, y = now.y, alpha = now.alpha, zoom = now.zoom, rotation = now.rotation;
				float scale = (float) stageWidth / pageWidth;
				boolean first = true;
				for (PictureAnimation.PicAnimationStepParams s : list) {
					if (s.empty) continue;
					if (s.xset != Integer.MAX_VALUE) x = s.xset + (s.flagXset == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalX() : 0);
					if (s.yset != Integer.MAX_VALUE) y = s.yset + (s.flagYset == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalY() : 0);
					if (s.alphaset != Integer.MAX_VALUE) alpha = s.alphaset;
					if (s.zoomset != Integer.MAX_VALUE) zoom = s.zoomset;
					if (s.rotateset != Integer.MAX_VALUE) rotation = s.rotateset;
					int x0 = s.xfrom == Integer.MAX_VALUE ? x : s.xfrom + (s.flagXfrom == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalX() : 0);
					int y0 = s.yfrom == Integer.MAX_VALUE ? y : s.yfrom + (s.flagYfrom == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalY() : 0);
					int alpha0 = s.alphafrom == Integer.MAX_VALUE ? alpha : s.alphafrom;
					int zoom0 = s.zoomfrom == Integer.MAX_VALUE ? zoom : s.zoomfrom;
					int rotation0 = s.rotatefrom == Integer.MAX_VALUE ? rotation : s.rotatefrom;
					if (s.xto != Integer.MAX_VALUE) x = s.xto + (s.flagXto == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalX() : 0);
					if (s.yto != Integer.MAX_VALUE) y = s.yto + (s.flagYto == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalY() : 0);
					if (s.alphato != Integer.MAX_VALUE) alpha = s.alphato;
					if (s.zoomto != Integer.MAX_VALUE) zoom = s.zoomto;
					if (s.rotateto != Integer.MAX_VALUE) rotation = s.rotateto;
					AnimatorSet set = new AnimatorSet();
					set.playTogether(ObjectAnimator.ofFloat(pic, "x", stageParams.leftMargin + x0 * scale, stageParams.leftMargin + x * scale),
							ObjectAnimator.ofFloat(pic, "y", stageParams.topMargin + y0 * scale, stageParams.topMargin + y * scale),
							ObjectAnimator.ofFloat(pic, "alpha", alpha0 / 100f, alpha / 100f),
							ObjectAnimator.ofFloat(pic, "scaleX", zoom0 / 100f, zoom / 100f),
							ObjectAnimator.ofFloat(pic, "scaleY", zoom0 / 100f, zoom / 100f),
							ObjectAnimator.ofFloat(pic, "rotation", rotation0, rotation));
					set.setDuration(s.duration);
					set.setStartDelay(s.delay);
					set.setInterpolator(s.interpolator == PictureAnimation.INTERPOLATOR_LINEAR ? new LinearInterpolator()
							: s.interpolator == PictureAnimation.INTERPOLATOR_ACCELERATE ? new AccelerateInterpolator()
							: s.interpolator == PictureAnimation.INTERPOLATOR_ACCELERATE_DECELERATE ? new AccelerateDecelerateInterpolator()
							: new DecelerateInterpolator());
					if (first) pic.setAnimStartParams(x0, x, y0, y, zoom0, alpha0, rotation0, 0, 0, s.delay, scale);
					first = false;
					pic.addAnimStep(set, s.stepIdx);
					pic.addAnimStepStartValues(x0, y0, alpha0, zoom0, rotation0, 0, 0, true, 0, 0);
					pic.addAnimStepEndValues(x, y, alpha, zoom, rotation, 0, 0, s.visibleset == -1 ? !type.equals("hide") : s.visibleset == 1, 0, 0);
				}
			}
		});
	}

	public static void startPictureAnimation(final int picId) {
		stageHandler.post(new Runnable() {
			public void run() {
				if (picture(picId) != null) picture(picId).doAnimate();
			}
		});
	}

	public static boolean isPictureResourceLoaded(int picId) {
		return picture(picId) != null && picture(picId).imageLoaded();
	}

	public static void attachPicture(int pageNumber, final int picId, String order) {
		stageHandler.post(new Runnable() {
			public void run() {
				if (picture(picId) != null && picture(picId).getParent() == null) stage.addView(picture(picId));
			}
		});
	}

	public static boolean isPictureAttached(int pageNumber, int picId) {
		return picture(picId) != null && picture(picId).getParent() != null;
	}

	/**
	 * Fetches the picture through FileManipulator (a copy already on disk is kept) and shows it.
	 */
	public static void loadPictureResource(int pageNumber, final int picId) {
		final Interactive.Picture data = interactive.page[pageNumber - 1].pictures[interactive.page[pageNumber - 1].getIndexofPicture(picId)];
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = BitmapFactory.decodeFile(FileManipulator.downloadPictureResource(data.path, editionId, picId, true, new Misc.OutInt()));
				stageHandler.post(new Runnable() {
					public void run() {
						PicElement pic = picture(picId);
						if (pic == null || bitmap == null) return;
						pic.setImage(bitmap);
						pic.setScale(stageWidth, stageParams, pageWidth);
					}
				});
			}
		}, "loadPictureResource#" + picId).start();
	}

	public static void clearPicElementAnimations(final int picId, boolean alone, boolean noheader) {
		stageHandler.post(new Runnable() {
			public void run() {
				if (picture(picId) == null) return;
				picture(picId).stopAnimation(true);
				picture(picId).clearPicAnimations(true, false);
			}
		});
	}

	public static int getPictureIndex(int picId) {
		for (int i = 0; i < pictureElements.size(); i++) {
			if (pictureElements.get(i).getId() == picId) return i;
		}
		return -1;
	}

	public static int getPictureX(int picIndex) {
		return pictureElements.get(picIndex).getCurrentX();
	}

	public static int getPictureY(int picIndex) {
		return pictureElements.get(picIndex).getCurrentY();
	}

	public static int getPictureAlpha(int picIndex) {
		return pictureElements.get(picIndex).getCurrentAlpha();
	}

	public static void setPictureAlpha(final int picIndex, final int alpha) {
		stageHandler.post(new Runnable() {
			public void run() {
				pictureElements.get(picIndex).updateAlpha(alpha);
			}
		});
	}

	public static int getPictureZoom(int picIndex) {
		return pictureElements.get(picIndex).getCurrentZoom();
	}

	public static int getPictureRotation(int picIndex) {
		return pictureElements.get(picIndex).getCurrentRotation();
	}

	public static int getPageWidth() {
		return pageWidth;
	}

	public static int getPageHeight() {
		return pageHeight;
	}

	public static int getPictureOriginalX(int picIndex) {
		return pictureElements.get(picIndex).getOriginalX();
	}

	public static int getPictureOriginalY(int picIndex) {
		return pictureElements.get(picIndex).getOriginalY();
	}
}
