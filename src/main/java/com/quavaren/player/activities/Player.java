package com.quavaren.player.activities;

import android.app.Activity;

import com.quavaren.player.advanced.PictureAnimation;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Links;
import com.quavaren.player.underthehood.Constants;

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

	// Picture bridge used by PictureAnimation

	public static void createPicAnimationSteps(List<PictureAnimation.PicAnimationStepParams> steps, int pageNumber, String type) {
	}

	public static void startPictureAnimation(int picId) {
	}

	public static boolean isPictureResourceLoaded(int picId) {
		return false;
	}

	public static void attachPicture(int pageNumber, int picId, String order) {
	}

	public static boolean isPictureAttached(int pageNumber, int picId) {
		return false;
	}

	public static void loadPictureResource(int pageNumber, int picId) {
	}

	public static void clearPicElementAnimations(int picId, boolean alone, boolean noheader) {
	}

	public static int getPictureIndex(int picId) {
		return -1;
	}

	public static int getPictureX(int picId) {
		return 0;
	}

	public static int getPictureY(int picId) {
		return 0;
	}

	public static int getPictureAlpha(int picId) {
		return 0;
	}

	public static void setPictureAlpha(int picId, int alpha) {
	}

	public static int getPictureZoom(int picId) {
		return 0;
	}

	public static int getPictureRotation(int picId) {
		return 0;
	}

	public static int getPageWidth() {
		return 0;
	}

	public static int getPageHeight() {
		return 0;
	}

	public static int getPictureOriginalX(int picId) {
		return 0;
	}

	public static int getPictureOriginalY(int picId) {
		return 0;
	}
}
