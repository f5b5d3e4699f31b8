package com.quavaren.player.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.quavaren.player.advanced.PictureAnimation;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.elements.AudioElement;
import com.quavaren.player.elements.CompositeElement;
import com.quavaren.player.elements.PhotoGalleryElement;
import com.quavaren.player.elements.PicElement;
import com.quavaren.player.elements.SwipeGalleryElement;
import com.quavaren.player.elements.TextBoxElement;
import com.quavaren.player.elements.VideoElement;
import com.quavaren.player.elements.YouTubeElement;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.parcels.PhotoGalleryParceable;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Links;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.FileManipulator;
import com.zennevel.reader.R;

import java.io.IOException;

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

	// Interactive elements of the page shown (J21-J25): made from the page's Interactive data, their
	// resources fetched through FileManipulator, placed with their own setScale, removed with the page.

	final List<View> elementViews = new ArrayList<View>();
	MediaPlayer mediaPlayer;
	AudioElement playingAudio;

	void createPageElements(final int pageNumber) {
		final Interactive.Page page = interactive.page[pageNumber - 1];
		final Misc.OutInt read = new Misc.OutInt();
		for (int i = 0; page.pictures != null && i < page.pictures.length; i++) {
			Interactive.Picture picture = page.pictures[i];
			// Any picture may be shown or hidden by a link's animation, so each one takes animations.
			PicElement pic = new PicElement(this, picture.x, picture.y, picture.width, picture.height, 1f, pageNumber, 0, i,
					picture.scrollable, picture.scrollbar, picture.scrollpos, true, picture.isMasked());
			pic.setId(picture.id);
			pic.setOnPicElementEventsListener(picEvents);
			pic.setDisplayDimensions(stage.getWidth(), stage.getHeight());
			pictureElements.add(pic);
			placeElement(pic);
			pic.setVisibile(picture.showOnCreate());
			loadPictureResource(pageNumber, picture.id);
		}
		if (!page.isEmptyPictures()) new Thread(new Runnable() {
			public void run() {
				PictureAnimation.objGoAnim(false, false, PictureAnimation.PLAY_ALL, 0, "show", pageNumber, false, pageNumber, false, false, false);
			}
		}, "objGoAnim#" + pageNumber).start();
		for (int i = 0; page.photoGallery != null && i < page.photoGallery.length; i++) {
			final Interactive.PhotoGallery gallery = page.photoGallery[i];
			if (gallery.data == null) continue;
			final CompositeElement element;
			if (gallery.data.swipeenabled) {
				element = new SwipeGalleryElement(this, gallery.x, gallery.y, gallery.width, gallery.height, gallery.data.images.length,
						gallery.data.bgColor | 0xFF000000, (int) (gallery.data.time * 1000), true, 0, i, pageNumber - 1);
				((SwipeGalleryElement) element).setOnClickEventsListener(swipeGalleryEvents);
			} else {
				element = new PhotoGalleryElement(this, gallery.x, gallery.y, gallery.width, gallery.height, gallery.data.images.length,
						gallery.data.bgColor | 0xFF000000, (int) (gallery.data.time * 1000), gallery.data.showFullScreenButton, 0, i, pageNumber - 1);
				((PhotoGalleryElement) element).setOnPhotoGalleryEventsListener(photoGalleryEvents);
				for (int k = 0; k < gallery.data.images.length; k++) {
					if (gallery.data.images[k].mediaId != 0) ((PhotoGalleryElement) element).addMedia(k, gallery.data.images[k].mediaId);
				}
			}
			element.setId(gallery.id);
			element.setTag(gallery.id);
			element.setTag(R.id.page_id, pageNumber);
			placeElement(element);
			new Thread(new Runnable() {
				public void run() {
					final Bitmap[] images = new Bitmap[gallery.data.images.length];
					String media = null;
					for (int k = 0; k < images.length; k++) {
						images[k] = BitmapFactory.decodeFile(FileManipulator.downloadPhotoGalleryResource(gallery.data.images[k].img,
								editionId, gallery.id, gallery.data.images[k].id, 2, true, read));
						int video = page.getIndexOf(Interactive.INTERACTIVE_VIDEO, gallery.data.images[k].mediaId);
						if (video != -1) media = mediaSource(page.videos[video].path, page.videos[video].id, "video", videoSourceIsDownload());
					}
					final String mediaPath = media;
					stageHandler.post(new Runnable() {
						public void run() {
							if (element instanceof PhotoGalleryElement) ((PhotoGalleryElement) element).setMediaPath(mediaPath);
							for (int k = 0; k < images.length; k++) {
								if (element instanceof SwipeGalleryElement) ((SwipeGalleryElement) element).addImage(images[k], k, 1, false);
								else ((PhotoGalleryElement) element).addImage(images[k], k, 1, false);
							}
							if (element instanceof SwipeGalleryElement) ((SwipeGalleryElement) element).start();
							else ((PhotoGalleryElement) element).start();
							element.setScale(stageWidth, stageParams, pageWidth);
						}
					});
				}
			}, "galleryImages#" + gallery.id).start();
		}
		for (int i = 0; page.videos != null && i < page.videos.length; i++) {
			final Interactive.Video data = page.videos[i];
			final VideoElement video = new VideoElement(this, data.x, data.y, data.width, data.height, 0, i, data.id);
			video.setId(data.id);
			video.setTag(pageNumber);
			video.setOnVideoEventsListener(videoEvents);
			video.addImage();
			placeElement(video);
			new Thread(new Runnable() {
				public void run() {
					final String path = mediaSource(data.path, data.id, "video", videoSourceIsDownload());
					final Bitmap image = data.image == null ? null
							: BitmapFactory.decodeFile(FileManipulator.downloadOtherResource(data.image, editionId, data.id, "video", versionId, false, read));
					stageHandler.post(new Runnable() {
						public void run() {
							video.setPath(path);
							video.setImage(image);
							video.setScale(stageWidth, stageParams, pageWidth);
							video.activate();
						}
					});
				}
			}, "video#" + data.id).start();
		}
		for (int i = 0; page.youtubes != null && i < page.youtubes.length; i++) {
			Interactive.YouTube data = page.youtubes[i];
			YouTubeElement youTube = new YouTubeElement(this, data.x, data.y, data.width, data.height, 0, i, data.id, data.autoPlay, data.repeat);
			youTube.setId(data.id);
			youTube.setTag(pageNumber);
			youTube.setPath(data.path);
			youTube.setOnYouTubeEventsListener(youTubeEvents);
			placeElement(youTube);
			youTube.activate();
		}
		for (int i = 0; page.audios != null && i < page.audios.length; i++) {
			final Interactive.Audio data = page.audios[i];
			final AudioElement audio = new AudioElement(this, data.x, data.y, data.width, data.height, data.invisible, 0, i, data.id, data.repeat);
			audio.setId(data.id);
			audio.setTag(pageNumber);
			audio.setOnAudioEventsListener(audioEvents);
			placeElement(audio);
			new Thread(new Runnable() {
				public void run() {
					final String path = mediaSource(data.path, data.id, "audio", audioSourceIsDownload());
					stageHandler.post(new Runnable() {
						public void run() {
							audio.setPath(path);
							audio.activate();
						}
					});
				}
			}, "audio#" + data.id).start();
		}
		for (int i = 0; page.textboxes != null && i < page.textboxes.length; i++) {
			final Interactive.TextBox data = page.textboxes[i];
			final TextBoxElement textBox = new TextBoxElement(this, data.x, data.y, data.width, data.height, pageNumber, 0, i, data.settings, data.preload, 16, 1f, data.content);
			textBox.setId(data.id);
			textBox.setOnTextBoxElementEventsListener(textBoxEvents);
			placeElement(textBox);
			new Thread(new Runnable() {
				public void run() {
					textBox.setFile(FileManipulator.downloadOtherResource(data.path, editionId, data.id, "textbox", versionId, false, read));
					stageHandler.post(new Runnable() {
						public void run() {
							textBox.activate(asset("textbox/template.html"), asset("textbox/style.css"));
						}
					});
				}
			}, "textbox#" + data.id).start();
		}
	}

	private void placeElement(CompositeElement element) {
		elementViews.add(element);
		stage.addView(element);
		element.setScale(stageWidth, stageParams, pageWidth);
	}

	void removePageElements() {
		for (View element : elementViews) stage.removeView(element);
		elementViews.clear();
		pictureElements.clear();
		playAudio(playingAudio, false);
	}

	/**
	 * A video or audio file: downloaded (a copy already on disk is kept) or streamed from its URL.
	 */
	private static String mediaSource(String url, int id, String type, boolean download) {
		return download ? FileManipulator.downloadLargeFile(url, editionId, id, type, versionId, false, new Misc.OutInt()) : Common.serverUrl(url);
	}

	private String asset(String name) {
		try (java.util.Scanner scanner = new java.util.Scanner(getAssets().open(name), "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		} catch (IOException e) {
			return "";
		}
	}

	private View pageElement(int id) {
		for (View element : elementViews) {
			if (element.getId() == id) return element;
		}
		return null;
	}

	/**
	 * The link actions that address an element of the page shown; value is the element's id.
	 */
	void elementLinkAction(int action, String value, final int pageNumber) {
		final int id = Common.strToIntDef(value, 0);
		View element = pageElement(id);
		if (element == null) return;
		switch (action) {
			case Constants.LINK_ACTION_GALLERY:
				openGallery(id);
				break;
			case Constants.LINK_ACTION_SHOW_OBJECT:
			case Constants.LINK_ACTION_LAYER_SHOW_OBJECT:
				// A layer link hides its picture again when it is shown.
				final String type = action == Constants.LINK_ACTION_LAYER_SHOW_OBJECT && element.getVisibility() == View.VISIBLE ? "hide" : "show";
				new Thread(new Runnable() {
					public void run() {
						PictureAnimation.objGoAnim(false, false, id, 0, type, pageNumber, true, pageNumber, false, false, false);
					}
				}, "objGoAnim#" + id).start();
				break;
			case Constants.LINK_ACTION_POPUP:
				startActivity(new Intent(this, PicFull.class).putExtra("id", id).putExtra("filePath", FileManipulator.constructPictureFileName(editionId, id)));
				break;
			case Constants.LINK_ACTION_AUDIO:
				playAudio((AudioElement) element, element != playingAudio);
				break;
			case Constants.LINK_ACTION_TEXTBOX:
				((TextBoxElement) element).setVisibile(!((TextBoxElement) element).visible());
				break;
		}
	}

	void playAudio(AudioElement audio, boolean play) {
		if (mediaPlayer != null && (!play || audio != playingAudio)) {
			mediaPlayer.release();
			mediaPlayer = null;
			if (playingAudio != null) playingAudio.setStatus(false);
			playingAudio = null;
		}
		if (!play || audio.getPath() == null) return;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(audio.getPath());
			mediaPlayer.setLooping(audio.getLoop());
			mediaPlayer.prepare();
			mediaPlayer.start();
			playingAudio = audio;
			audio.setStatus(true);
		} catch (IOException e) {
			Log.e("EditionPlayer5", "Player.playAudio: " + Common.formatException(e));
			audio.setStatus(false);
		}
	}

	void openGallery(int galleryId) {
		for (Interactive.PhotoGallery gallery : interactive.page[currentPage - 1].photoGallery) {
			if (gallery.id != galleryId || gallery.data == null) continue;
			int n = gallery.data.images.length;
			String[] images = new String[n], thumbs = new String[n], bigs = new String[n];
			int[] ids = new int[n];
			for (int k = 0; k < n; k++) {
				images[k] = gallery.data.images[k].img;
				thumbs[k] = gallery.data.images[k].thumb;
				bigs[k] = gallery.data.images[k].big;
				ids[k] = gallery.data.images[k].id;
			}
			statistics.actionGalleryFullScreen(galleryId);
			startActivityForResult(new Intent(this, PhotoGalleryFull.class).putExtra("com.editiondigital.android.PhotoGalleryElement",
					new PhotoGalleryParceable(images, thumbs, bigs, ids, editionId, galleryId, 0)), Constants.ACTIVITY_GALLERY_FULL);
		}
	}

	/**
	 * PhotoGalleryFull answers with the gallery id as result code and the images tapped, "position,time;" each.
	 */
	void galleryResult(int galleryId, Intent data) {
		if (data == null || data.getStringExtra("Images") == null) return;
		for (String selected : data.getStringExtra("Images").split(";")) {
			statistics.actionGallerySelectImage(galleryId, Common.strToIntDef(selected.split(",")[0], 0));
		}
	}

	void openVideo(String path, int id) {
		startActivity(new Intent(this, VideoFull.class).putExtra("path", path).putExtra("id", id).putExtra("editionId", editionId).putExtra("versionId", versionId));
	}

	private final PicElement.OnPicElementEvents picEvents = new PicElement.OnPicElementEvents() {
		public void onAnimationEnd(int animId) {
		}

		public void onAnimationStepEnd(int animId, int index) {
		}

		public void onScrollableImageClick(int animId, float x, float y) {
		}
	};

	private final PhotoGalleryElement.OnPhotoGalleryEvents photoGalleryEvents = new PhotoGalleryElement.OnPhotoGalleryEvents() {
		public void onShowFullScreenClick(int id, int page) {
			openGallery(id);
		}

		public void onLinkClick(int pageId, int albId, int img) {
		}

		public void onClick(int pageId, int albId, int type, float x, float y) {
		}

		public void onPlayFullScreenClick(int id, int page, String mediaURL) {
			openVideo(mediaURL, id);
		}

		public void onImageChange(int id, int image) {
		}
	};

	private final SwipeGalleryElement.OnSwipeGalleryEvents swipeGalleryEvents = new SwipeGalleryElement.OnSwipeGalleryEvents() {
		public void onClick(int swipeGalleryIndex) {
			openGallery(interactive.page[currentPage - 1].photoGallery[swipeGalleryIndex].id);
		}

		public boolean onTouchDown(int swipeGalleryIndex, float x, float y) {
			return false;
		}
	};

	private final VideoElement.OnVideoEvents videoEvents = new VideoElement.OnVideoEvents() {
		public void onShowFullScreenClick(int id, int selectedId, String url) {
			openVideo(url, id);
		}
	};

	private final YouTubeElement.OnYouTubeEvents youTubeEvents = new YouTubeElement.OnYouTubeEvents() {
		public void onShowFullScreenClick(int id, int selectedId, String url, boolean autoPlay, boolean repeat) {
			startActivity(new Intent(Player.this, YouTubeFull.class).putExtra("videoId", url).putExtra("autoPlay", autoPlay).putExtra("repeat", repeat));
		}
	};

	private final AudioElement.OnAudioEvents audioEvents = new AudioElement.OnAudioEvents() {
		public void onPlayClick(int id, int page, String path, boolean status, boolean loop) {
			playAudio((AudioElement) pageElement(id), status);
		}
	};

	private final TextBoxElement.OnTextBoxElementEvents textBoxEvents = new TextBoxElement.OnTextBoxElementEvents() {
		public void onLink(String link) {
			startActivity(new Intent(Player.this, Browser.class).putExtra("URL", link));
		}
	};

	// Picture bridge used by PictureAnimation. A picture's index is its place in pictureElements, the
	// pictures of the page shown; whatever changes views runs on the main thread, in call order.

	static final List<PicElement> pictureElements = new ArrayList<PicElement>();
	static Handler stageHandler;
	static RelativeLayout stage;
	static RelativeLayout.LayoutParams stageParams;
	static int stageWidth, pageWidth, pageHeight, editionId, versionId, currentPage;
	static com.quavaren.player.underthehood.Statistics statistics;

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
