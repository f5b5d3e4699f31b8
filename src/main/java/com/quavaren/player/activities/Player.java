/*
 * Reads the launch extras and parses the edition on a worker thread through
 * FrontEnd.getAndParseEditionXML into per-page links, interactive data, page paths and the page
 * size. Back on the main thread it builds a page map in which each page leads to the next, starts
 * statistics and shows the first page. Showing a page clears the previous page's element views and
 * audio, adds link and interactive element views placed with pageLayout, and fetches the page
 * image and element resources on worker threads that post their results through mainHandler. Taps
 * on links run their actions and horizontal swipes turn pages, while some actions end the activity
 * with a result code for its caller. Static members hold the shown Player, its picture elements
 * and their animation steps, so that PictureAnimation can read and drive the pictures of the page
 * shown.
 */
package com.quavaren.player.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavaren.player.advanced.PictureAnimation;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.elements.AudioElement;
import com.quavaren.player.elements.CompositeElement;
import com.quavaren.player.elements.LinkElement;
import com.quavaren.player.elements.PhotoGalleryElement;
import com.quavaren.player.elements.PicElement;
import com.quavaren.player.elements.PolyLinkElement;
import com.quavaren.player.elements.RectLinkElement;
import com.quavaren.player.elements.ShapeLinkElement;
import com.quavaren.player.elements.SwipeGalleryElement;
import com.quavaren.player.elements.TextBoxElement;
import com.quavaren.player.elements.VideoElement;
import com.quavaren.player.elements.YouTubeElement;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Link;
import com.quavaren.player.objects.Links;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.objects.PageMap;
import com.quavaren.player.objects.StatVars;
import com.quavaren.player.parcels.PhotoGalleryParceable;
import com.quavaren.player.parcels.TextSearchParceable;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.Statistics;
import com.zennevel.reader.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reading activity: shows the pages of one edition with their links and elements.
 */
public class Player extends Activity implements View.OnTouchListener {

	private static final String TAG = "ZenneVel5";

	/**
	 * Elements of the edition being read, by page.
	 */
	public static Interactive interactive;

	/**
	 * Cleared in onCreate when offline mode is asked for or no network is found, and cleared again
	 * after parsing if FrontEnd lowered its own flag. Being static, it keeps the last player's
	 * state for other classes.
	 */
	public static boolean deviceIsOnline = true;

	/**
	 * Set when the player ends, so that its worker threads stop.
	 */
	public static boolean terminateThreadsProxy = false;

	/**
	 * Video and audio are downloaded, so that download all makes the editions whole for offline
	 * reading.
	 */
	private static final int VIDEO_SOURCE = Constants.VIDEO_DOWNLOAD;
	/**
	 * Both sources are fixed to download, so videoSourceIsDownload and audioSourceIsDownload
	 * always return true and mediaSource fetches files through FileManipulator.downloadLargeFile
	 * rather than streaming a URL.
	 */
	private static final int AUDIO_SOURCE = Constants.AUDIO_DOWNLOAD;

	/**
	 * Page size of the edition in production units, as its XML gives it.
	 */
	private static final Misc.OutInt pageWidth = new Misc.OutInt();
	/**
	 * Both values are filled in place by the parser in openEdition. pageLayout divides by both and
	 * the picture bridge divides by the width, so they must be set before any page or picture is
	 * placed.
	 */
	private static final Misc.OutInt pageHeight = new Misc.OutInt();

	/* Activity parameters (FrontEnd.launchPublication) */
	private int pageId;
	private String project;
	private String edition;
	private int editionId;
	private int allPages;
	private String editionTitle;
	private String editionXML;
	private int uniqueId;
	private int versionId;
	private boolean free;
	private boolean appLogin;
	private String appVersion;
	private int appCode;
	/**
	 * Goes into the statistics user agent, next to the app name and appCode.
	 */
	private String userId;
	private int allCount;
	private boolean autoOpened;
	private int notifications;
	private boolean firestorm;
	/**
	 * When set, the player starts as offline and the parser is told to read the cached dump
	 * instead of fetching the edition.
	 */
	private boolean offlineMode;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it from worker threads run on
	 * the UI thread. The static bridge reaches it through shown.
	 */
	private Handler mainHandler;
	/**
	 * The root view and touch target. The page image, the links and the elements are its children,
	 * and its size is the area that pageLayout fits the page into.
	 */
	private RelativeLayout stage;
	private ImageView pageView;
	private Links links;
	/**
	 * Filled by the parser. paths[0] is the base that page image paths and link icon paths are
	 * appended to.
	 */
	private String[] paths = new String[2];
	/**
	 * Relative image path of each page, by 0-based page index, filled by the parser.
	 */
	private String[] pages;
	private String[] normalPages;
	/**
	 * Null until editionOpened succeeds. onTouch ignores touches while it is null.
	 */
	private PageMap pageMap;
	private StatVars statVars;
	private Statistics statistics;
	/**
	 * 1-based number of the page shown, set at the start of showPage. Worker threads compare
	 * against it so that results for a page already left are dropped.
	 */
	private int currentPage = PageMap.UNDEFINED;
	/**
	 * Set on ACTION_DOWN. ACTION_UP measures the gesture's length from this point.
	 */
	private PointF touchStart;
	private LinkElement touchedLink;
	/**
	 * Taken from TextSearch's result and handed back to it at the next search, together with
	 * lastSearchType.
	 */
	private String lastSearchText;
	private int lastSearchType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which this method calls further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// The page to open first, 1 when the extra is absent. showPage checks it against the
		// edition's range.
		pageId = intent.getIntExtra("paramPageId", 1);
		project = intent.getStringExtra("paramProject");
		edition = intent.getStringExtra("paramEdition");
		editionId = intent.getIntExtra("paramEditionId", 0);
		allPages = intent.getIntExtra("paramAllPages", 0);
		editionTitle = intent.getStringExtra("paramEditionTitle");
		editionXML = intent.getStringExtra("paramEditionXML");
		uniqueId = intent.getIntExtra("paramUniqueId", 0);
		versionId = intent.getIntExtra("paramVersionId", 0);
		free = intent.getBooleanExtra("paramFree", false);
		appLogin = intent.getBooleanExtra("paramAppLogin", false);
		appVersion = intent.getStringExtra("paramAppVersion");
		appCode = intent.getIntExtra("paramAppCode", 0);
		userId = intent.getStringExtra("paramId");
		allCount = intent.getIntExtra("paramAllCount", 0);
		autoOpened = intent.getBooleanExtra("paramAutoOpened", false);
		notifications = intent.getIntExtra("paramNotifications", Constants.NOTIFICATIONS_UNKNOWN);
		firestorm = intent.getBooleanExtra("paramFirestorm", false);
		offlineMode = intent.getBooleanExtra("paramOfflineMode", false);

		Log.d(TAG, "Player.Create[" + editionId + "," + pageId + "]");

		// Combines the network state with the requested offline mode. The parser may lower the
		// flag further after a failed download.
		deviceIsOnline = Common.areWeOnline(this) && !offlineMode;
		// Reset here because the previous player's onDestroy left it set.
		terminateThreadsProxy = false;

		mainHandler = new Handler();
		// Published before any page exists, so static bridge calls coming from PictureAnimation
		// reach this instance and its handler.
		shown = this;
		PictureAnimation.init();
		stage = new RelativeLayout(this);
		stage.setBackgroundColor(Color.BLACK);
		stage.setOnTouchListener(this);
		pageView = new ImageView(this);
		// FIT_XY stretches the bitmap to the layout from pageLayout, which already keeps the
		// page's aspect ratio.
		pageView.setScaleType(ImageView.ScaleType.FIT_XY);
		stage.addView(pageView);
		setContentView(stage);

		// The edition XML comes from the server or from the cache, so it is read off the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = openEdition();
				// The status is posted back because editionOpened changes views and starts
				// statistics on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						editionOpened(result);
					}
				});
			}
		}, "***Player.open").start();
	}

	/**
	 * Parses the edition with FrontEnd's parser; offline it reads the cached dump. Returns the
	 * parser's status, 0 when the edition can be shown.
	 */
	private int openEdition() {
		// Fresh containers, each sized to allPages, are created for every open. The parser fills
		// them in place through the references passed to it.
		links = new Links(allPages);
		interactive = new Interactive(allPages);
		pages = new String[allPages];
		normalPages = new String[allPages];
		statVars = new StatVars();
		// Free publications report status 1 to statistics, all others status 2; the parser sets
		// 1001 for an edition under review
		statVars.statusNumber = free ? Constants.STATUS_NUMBER_NORMAL : Constants.STATUS_NUMBER_TOKEN;

		// The parser works with FrontEnd's online flag
		FrontEnd.deviceIsOnline = deviceIsOnline;
		try {
			int result = FrontEnd.getAndParseEditionXML(editionId, editionXML, allPages, edition, project, links, paths,
					interactive, pages, normalPages, pageWidth, pageHeight, statVars, false, !deviceIsOnline);
			// A download that failed in the parser leaves the player offline
			deviceIsOnline = FrontEnd.deviceIsOnline;
			return result;
		} catch (Exception e) {
			String msg = "Player.openEdition.Error: " + Common.formatException(e);
			Log.e(TAG, msg);
			ErrorLog.add(msg);
			// Any exception, including one thrown inside the parser, counts as an XML error, so
			// editionOpened shows the no-publication message and exits.
			return Constants.PARSE_XML_ERROR;
		}
	}

	private void editionOpened(int result) {
		// The user may have left while parsing ran. In that case no views are built and no
		// statistics are started.
		if (isFinishing())
			return;

		if (result != Constants.PARSE_XML_OK) {
			Toast.makeText(this, R.string.no_publication, Toast.LENGTH_LONG).show();
			exitPublication();
			return;
		}

		// Pages follow one another; a page has no sub pages
		pageMap = new PageMap(allPages);
		// For allPages = 3 the linked numbers are (2, none) for page 1, (3, 1) for page 2 and
		// (none, 2) for page 3. UNDEFINED marks a missing neighbour, which showPage later rejects.
		for (int n = 1; n <= allPages; n++)
			pageMap.pages[n - 1] = pageMap.new PageData(PageMap.UNDEFINED, n < allPages ? n + 1 : PageMap.UNDEFINED,
					n > 1 ? n - 1 : PageMap.UNDEFINED, PageMap.UNDEFINED, PageMap.UNDEFINED,
					Constants.SUBPAGE_TRANSITION_DEFAULT, n, 0);
		pageMap.setMainPageCount(allPages);

		// The app name, appCode and userId in parentheses, followed by Common's device string for
		// the default display.
		String userAgentString = " (" + getResources().getString(R.string.app_name) + " " + appCode + " " + userId + ") "
				+ Common.getUserAgentString(this, getWindowManager().getDefaultDisplay());
		statistics = new Statistics(editionId, uniqueId, userAgentString, statVars, firestorm);
		// The publication open is recorded before the first page open, which showPage records
		// next.
		statistics.actionPublicationOpen();

		// pageId comes from the intent. If it lies outside 1..allPages, showPage returns at once
		// and the stage stays black until a swipe or link changes the page.
		showPage(pageId, Constants.STATS_PAGE_OPEN_UNDEFINED);
	}

	/**
	 * Shows page pageNumber (1-based) with its elements; source tells the statistics how it was
	 * opened. Numbers outside the edition, such as PageMap.UNDEFINED past the last page, are
	 * ignored.
	 */
	private void showPage(final int pageNumber, int source) {
		if (pageNumber < 1 || pageNumber > allPages)
			return;

		// Set before the image thread starts, so a late bitmap for an earlier page can be
		// recognised and dropped.
		currentPage = pageNumber;
		// The old page's elements are removed and its audio stopped before the new page's elements
		// are created.
		removePageElements();
		// Clears the previous page's image so that it doesn't show while the new one loads.
		pageView.setImageDrawable(null);
		pageView.setLayoutParams(pageLayout());
		createPageElements(pageNumber);
		// STATS_PAGE_OPEN_IGNORE lets a caller show a page without counting a page open.
		if (source != Constants.STATS_PAGE_OPEN_IGNORE)
			statistics.actionPageOpen(pageNumber, source);

		final String url = constructPageURL(paths[0], pages[pageNumber - 1], project, edition, firestorm);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A page downloaded before (download all) is taken from the cache
				final Bitmap bitmap = decodePage(FileManipulator.downloadPageResource(url, editionId, pageNumber, true));
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A quick run of page turns starts several threads. Only the bitmap of the
						// page still shown is set, and a null bitmap from a failed download or
						// decode leaves the page area empty.
						if (pageNumber == currentPage)
							pageView.setImageBitmap(bitmap);
					}
				});
			}
		}, "***Player.page").start();
	}

	/**
	 * The page scaled to fit the stage and centred; the page image and each element of the page
	 * get their own copy.
	 */
	private RelativeLayout.LayoutParams pageLayout() {
		// The smaller ratio fits the whole page. For a 1080x1920 stage and a 1000x1400 page, scale
		// = min(1.08, 1.371) = 1.08, so the size is 1080x1512 and the margins are 0 and (1920 -
		// 1512) / 2 = 204. Before the stage is laid out its size is 0, which gives a page of size
		// 0.
		float scale = Math.min((float) stage.getWidth() / pageWidth.get(), (float) stage.getHeight() / pageHeight.get());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (pageWidth.get() * scale), (int) (pageHeight.get() * scale));
		params.leftMargin = (stage.getWidth() - params.width) / 2;
		params.topMargin = (stage.getHeight() - params.height) / 2;
		return params;
	}

	/**
	 * Creates the views of the elements of page pageNumber, placed and scaled with the page. Every
	 * element kind of a page is created here.
	 */
	private void createPageElements(int pageNumber) {
		// Links and interactive data are stored by 0-based page index, while pageNumber is
		// 1-based.
		int pageIdx = pageNumber - 1;
		Links.Page page = links.page[pageIdx];

		// addLinkElement stores each link's position i within its own kind as the element's index
		// tag. linkOf later uses that tag with the type tag to find the Link again.
		if (page.rectLinks != null)
			for (int i = 0; i < page.rectLinks.length; i++) {
				Links.RectLink link = page.rectLinks[i];
				addLinkElement(new RectLinkElement(this, link.x, link.y, link.width, link.height, link.style, 0, i, pageIdx), link.id, i);
			}
		if (page.polyLinks != null)
			for (int i = 0; i < page.polyLinks.length; i++) {
				Links.PolyLink link = page.polyLinks[i];
				addLinkElement(new PolyLinkElement(this, link.points, link.style, 0, i, pageIdx), link.id, i);
			}
		if (page.shapeLinks != null)
			for (int i = 0; i < page.shapeLinks.length; i++) {
				Links.ShapeLink link = page.shapeLinks[i];
				addLinkElement(new ShapeLinkElement(this, link.x, link.y, link.rx, link.ry, link.style, 0, i, pageIdx), link.id, i);
			}
		// Interactive elements are added after the links, so they are drawn above them in the
		// stage's child order.
		createInteractiveElements(pageNumber);
	}

	/**
	 * Adds a link view to the stage; the icon the edition gives it (stored under the link's id)
	 * replaces the default one once it is loaded.
	 */
	private void addLinkElement(final LinkElement element, final int id, int index) {
		RelativeLayout.LayoutParams params = pageLayout();
		// The index tag is what linkOf reads back when the link is tapped.
		element.setTag(R.id.element_index, index);
		element.setScale(params.width, params, pageWidth.get());
		element.setVisibility(View.VISIBLE);
		stage.addView(element);

		final Links.LinkStyle style = element.getStyle();
		// The icon is fetched and decoded off the UI thread. A null decode keeps the element's
		// default icon, because nothing is posted in that case.
		if (style.icon.present && style.icon.path != null)
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap icon = BitmapFactory.decodeFile(FileManipulator.downloadOtherResource(paths[0] + style.icon.path,
							editionId, id, "link", versionId, false, new Misc.OutInt()));
					if (icon != null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								element.setIcon(icon);
							}
						});
				}
			}, "***Player.icon").start();
	}

	private void removePageElements() {
		// The steps go first, so that a step the stop cuts short performs none of its commands
		pictureSteps.clear();
		// Each picture's running animation is stopped before its view leaves the stage.
		for (PicElement pic : pictureElements)
			pic.stopAnimation(true);
		// Walks backward because removeViewAt shifts the children after it. Only children whose
		// descriptor tag is "PageElement" are removed, and pageView carries no such tag, so it
		// stays.
		for (int i = stage.getChildCount() - 1; i >= 0; i--)
			if ("PageElement".equals(stage.getChildAt(i).getTag(R.id.descriptor)))
				stage.removeViewAt(i);
		// Emptied after the views go, so the static bridge no longer finds this page's pictures.
		pictureElements.clear();
		// Stops any audio. With play false, playAudio releases the player even when playingAudio
		// is null, and does nothing when no player exists.
		playAudio(playingAudio, false);
	}

	/**
	 * The topmost link of the shown page at x, y (stage coordinates), or null.
	 */
	private LinkElement linkElementAt(float x, float y) {
		// Searches from the last child, which is drawn on top, so overlapping links resolve to the
		// topmost one. Only LinkElement children are tested.
		for (int i = stage.getChildCount() - 1; i >= 0; i--)
			if ((stage.getChildAt(i) instanceof LinkElement) && ((LinkElement) stage.getChildAt(i)).pointIsInside(x, y))
				return (LinkElement) stage.getChildAt(i);
		return null;
	}

	private Link linkOf(View element) {
		// Looks in the page shown using the element's index and type tags. Any type other than
		// RectLink or PolyLink is treated as a shape link.
		Links.Page page = links.page[currentPage - 1];
		int index = (Integer) element.getTag(R.id.element_index);
		String type = (String) element.getTag(R.id.element_type);
		if (type.equals("RectLink"))
			return page.rectLinks[index];
		else if (type.equals("PolyLink"))
			return page.polyLinks[index];
		return page.shapeLinks[index];
	}

	/**
	 * A tap on a link shows it active while the finger is down and performs its actions when it
	 * is lifted; a horizontal swipe turns the page.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Until editionOpened has built the page map, touches are ignored and not consumed.
		if (pageMap == null)
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStart = new PointF(event.getX(), event.getY());
			touchedLink = linkElementAt(event.getX(), event.getY());
			if (touchedLink != null)
				touchedLink.setStatus(Constants.LINK_STATUS_ACTIVE);
			break;
		case MotionEvent.ACTION_UP:
			PointF touchEnd = new PointF(event.getX(), event.getY());
			// The link goes back to normal whether the gesture turns out to be a tap or a swipe.
			if (touchedLink != null)
				touchedLink.setStatus(Constants.LINK_STATUS_NORMAL);
			// Movement beyond the system touch slop counts as a swipe, and then no link is
			// performed. For example, with a slop of 24 px a 30 px drag over a link turns the page
			// or does nothing, but never opens the link. Vertical swipes do nothing, and a
			// neighbour that showPage rejects leaves the page as it is.
			if (Common.distanceBetweenTwoPoints(touchStart.x, touchStart.y, touchEnd.x, touchEnd.y) > ViewConfiguration.get(this).getScaledTouchSlop()) {
				// A swipe to the left shows the next page, a swipe to the right the previous one
				if (Common.getSwipeAxis(touchStart, touchEnd) == Constants.SWIPE_HORIZONATAL)
					showPage(touchEnd.x < touchStart.x ? pageMap.getNext(currentPage) : pageMap.getPrev(currentPage),
							Constants.STATS_PAGE_OPEN_SWIPE);
			} else if (touchedLink != null)
				performLinkActions(linkOf(touchedLink));
			// Cleared so that a later ACTION_UP without its own ACTION_DOWN can't act on the old
			// link.
			touchedLink = null;
			break;
		}
		// Every event is consumed, ACTION_DOWN included, which is what keeps the rest of the
		// gesture coming to this listener.
		return true;
	}

	private void performLinkActions(Link link) {
		// The link is counted once, and then its actions run in their stored order.
		statistics.actionLink(link.getId());
		for (int i = 0; i < link.getActionsCount(); i++)
			performLinkAction(link.getAction(i), link.getValue(i));
	}

	/**
	 * The actions that address an element of the page (gallery, show object, popup, audio, text
	 * box) are performed by those elements.
	 */
	private void performLinkAction(int action, String value) {
		switch (action) {
		case Constants.LINK_ACTION_GO:
			// A value that is neither a keyword nor a positive number, such as "0" or "last",
			// matches no case and does nothing.
			switch (getGoAction(value)) {
			case Constants.ACTION_GO_NUMBER:
				// getGoAction returned ACTION_GO_NUMBER only when the trimmed value reads as a
				// positive number. showPage still rejects numbers beyond the last page.
				showPage(Integer.parseInt(value.trim()), Constants.STATS_PAGE_OPEN_LINK);
				break;
			// The main variants share the plain next and previous paths, since editionOpened marks
			// every page as a main page.
			case Constants.ACTION_GO_NEXT_MAIN:
			case Constants.ACTION_GO_NEXT:
				showPage(pageMap.getNext(currentPage), Constants.STATS_PAGE_OPEN_LINK);
				break;
			case Constants.ACTION_GO_PREV_MAIN:
			case Constants.ACTION_GO_PREV:
				showPage(pageMap.getPrev(currentPage), Constants.STATS_PAGE_OPEN_LINK);
				break;
			case Constants.ACTION_GO_MAIN:
				showPage(pageMap.getMainPageNumber(currentPage), Constants.STATS_PAGE_OPEN_LINK);
				break;
			}
			break;
		case Constants.LINK_ACTION_HTTP:
			// Web links open in the in-app Browser activity, which passes the value through
			// Common.serverUrl.
			Intent browser = new Intent(this, Browser.class);
			browser.putExtra("URL", value);
			startActivity(browser);
			break;
		case Constants.LINK_ACTION_EMAIL:
			// The chooser is titled with the address, and the message subject is the edition
			// title.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { value });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, editionTitle);
			startActivity(Intent.createChooser(emailIntent, value));
			break;
		case Constants.LINK_ACTION_OPEN_PUBLICATION:
			// The value is "id" or "id,page"; FrontEnd opens that publication
			String[] open = value.split(",");
			Intent result = new Intent();
			// For "42, 3" the result carries open 42 and page 3. An id that can't be read gives
			// -1, and a missing or unreadable page gives 1.
			result.putExtra("open", Common.strToIntDef(open[0].trim(), -1));
			result.putExtra("page", open.length > 1 ? Common.strToIntDef(open[1].trim(), 1) : 1);
			setResult(Constants.ACTIVITY_RESULT_OPEN_PUBLICATION, result);
			finish();
			break;
		case Constants.LINK_ACTION_EXIT_PUBLICATION:
			exitPublication();
			break;
		case Constants.LINK_ACTION_GALLERY:
		case Constants.LINK_ACTION_SHOW_OBJECT:
		case Constants.LINK_ACTION_LAYER_SHOW_OBJECT:
		case Constants.LINK_ACTION_POPUP:
		case Constants.LINK_ACTION_AUDIO:
		case Constants.LINK_ACTION_TEXTBOX:
			elementLinkAction(action, value);
			break;
		}
	}

	/**
	 * The value of a go link: a page number, or "next", "prev", "nextmain", "prevmain" or "main".
	 */
	static int getGoAction(String value) {
		// Keywords must match exactly, with case and without surrounding spaces, while numbers may
		// carry spaces. For example " 5 " is page 5, but " next" falls through to the number test.
		if (value.equals("next"))
			return Constants.ACTION_GO_NEXT;
		else if (value.equals("prev"))
			return Constants.ACTION_GO_PREV;
		else if (value.equals("nextmain"))
			return Constants.ACTION_GO_NEXT_MAIN;
		else if (value.equals("prevmain"))
			return Constants.ACTION_GO_PREV_MAIN;
		else if (value.equals("main"))
			return Constants.ACTION_GO_MAIN;
		return Common.strToIntDef(value.trim(), -1) > 0 ? Constants.ACTION_GO_NUMBER : Constants.ACTION_GO_UNKNOWN;
	}

	private void exitPublication() {
		Intent result = new Intent();
		result.putExtra("id", editionId);
		// setResult comes before finish, so the exit result and edition id reach the activity that
		// started the player for a result.
		setResult(Constants.ACTIVITY_RESULT_EXIT_PUBLICATION, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always leaves with the exit result and edition id, never the default cancelled
		// result.
		exitPublication();
	}

	/**
	 * Text search in TextSearch, which starts with the last text and type searched.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent search = new Intent(this, TextSearch.class);
		search.putExtra("editionId", editionId);
		search.putExtra("projectName", project);
		// TextSearch receives the edition name under the editionTitle key. The editionTitle field
		// itself goes only into e-mail subjects.
		search.putExtra("editionTitle", edition);
		search.putExtra("lastSearchText", lastSearchText);
		search.putExtra("lastSearchType", lastSearchType);
		startActivityForResult(search, Constants.ACTIVITY_TEXT_SEARCH);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A found text moves the player to its page and is remembered for the next search.
		if ((requestCode == Constants.ACTIVITY_TEXT_SEARCH) && (resultCode == RESULT_OK)) {
			TextSearchParceable found = data.getParcelableExtra("com.editiondigital.android.TextSearchResults");
			lastSearchText = found.getSearchText();
			lastSearchType = found.getSearchType();
			// The found page goes through showPage's range check, so an out-of-range id changes
			// nothing.
			showPage(found.getPageId(), Constants.STATS_PAGE_OPEN_UNDEFINED);
		}
		// Gallery results are read whatever the result code, because PhotoGalleryFull puts the
		// gallery id in the result code.
		if (requestCode == Constants.ACTIVITY_GALLERY_FULL)
			galleryResult(resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Set first, so worker threads that check it can stop.
		terminateThreadsProxy = true;
		// Stops picture animations and releases the audio player before the activity goes.
		removePageElements();
		// statistics is null when the edition failed to open or the activity closed before
		// editionOpened ran.
		if (statistics != null)
			statistics.terminate();
		super.onDestroy();
	}

	/**
	 * Pages are stored with a changed header (FileManipulator.manipulateFile_JPEG); the JPEG
	 * header is put back in memory for decoding. Returns null when there is no page.
	 */
	private static Bitmap decodePage(String path) {
		if (path == null)
			return null;
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			file.close();
			// Entries of -1 in the table leave the stored byte as it is. The loop stops at
			// whichever is shorter, the table or the file.
			for (int i = 0; (i < FileManipulator.HEADER_JPEG.length) && (i < data.length); i++)
				if (FileManipulator.HEADER_JPEG[i] != -1)
					data[i] = (byte) FileManipulator.HEADER_JPEG[i];
			// decodeByteArray returns null for data it can't decode, and showPage then sets that
			// null as the page image.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			String msg = "Player.decodePage.Error: " + Common.formatException(e);
			Log.e(TAG, msg);
			ErrorLog.add(msg);
			return null;
		}
	}

	// Interactive elements of the page shown: made from the page's Interactive data, their
	// resources fetched through FileManipulator, placed with their own setScale, removed with the page.

	private MediaPlayer mediaPlayer;
	/**
	 * mediaPlayer and playingAudio are set and cleared together in playAudio.
	 */
	private AudioElement playingAudio;

	private void createInteractiveElements(final int pageNumber) {
		// The page's data is read once. Each kind of element is created here on the UI thread and
		// filled by its own worker thread, which posts the result back.
		final Interactive.Page page = interactive.page[pageNumber - 1];
		// One OutInt is shared by this page's gallery, video image and textbox worker threads.
		final Misc.OutInt read = new Misc.OutInt();
		for (int i = 0; page.pictures != null && i < page.pictures.length; i++) {
			Interactive.Picture picture = page.pictures[i];
			// Any picture may be shown or hidden by a link's animation, so each one takes animations.
			PicElement pic = new PicElement(this, picture.x, picture.y, picture.width, picture.height, 1f, pageNumber, 0, i,
					picture.scrollable, picture.scrollbar, picture.scrollpos, true, picture.isMasked());
			// The picture id becomes the view id, which pageElement and getPictureIndex match on.
			pic.setId(picture.id);
			pic.setOnPicElementEventsListener(picEvents);
			pic.setDisplayDimensions(stage.getWidth(), stage.getHeight());
			// Added to pictureElements before it is placed, so its index there follows its order
			// on the page.
			pictureElements.add(pic);
			placeElement(pic, true);
			pic.setVisibile(picture.showOnCreate());
			// Loads on a worker thread, so the image arrives after this loop has finished.
			loadPictureResource(pageNumber, picture.id);
		}
		// One thread starts the page's show animations after all its pictures are registered. No
		// thread starts for a page without pictures.
		if (!page.isEmptyPictures()) new Thread(new Runnable() {
			public void run() {
				PictureAnimation.objGoAnim(false, false, PictureAnimation.PLAY_ALL, 0, "show", pageNumber, false, pageNumber, false, false, false);
			}
		}, "objGoAnim#" + pageNumber).start();
		for (int i = 0; page.photoGallery != null && i < page.photoGallery.length; i++) {
			final Interactive.PhotoGallery gallery = page.photoGallery[i];
			// A gallery without data gets no element at all.
			if (gallery.data == null) continue;
			final CompositeElement element;
			if (gallery.data.swipeenabled) {
				// The background is forced opaque by OR-ing 0xFF000000, and the time in seconds
				// becomes milliseconds: 2.5 becomes 2500.
				element = new SwipeGalleryElement(this, gallery.x, gallery.y, gallery.width, gallery.height, gallery.data.images.length,
						gallery.data.bgColor | 0xFF000000, (int) (gallery.data.time * 1000), true, 0, i, pageNumber - 1);
				((SwipeGalleryElement) element).setOnClickEventsListener(swipeGalleryEvents);
			} else {
				element = new PhotoGalleryElement(this, gallery.x, gallery.y, gallery.width, gallery.height, gallery.data.images.length,
						gallery.data.bgColor | 0xFF000000, (int) (gallery.data.time * 1000), gallery.data.showFullScreenButton, 0, i, pageNumber - 1);
				((PhotoGalleryElement) element).setOnPhotoGalleryEventsListener(photoGalleryEvents);
				// Only images whose mediaId names a video of this page are marked as media with
				// that video's id. The others stay plain images.
				for (int k = 0; k < gallery.data.images.length; k++) {
					int video = page.getIndexOf(Interactive.INTERACTIVE_VIDEO, gallery.data.images[k].mediaId);
					if (video == -1) continue;
					((PhotoGalleryElement) element).addMedia(k, page.videos[video].id);
					// The page's video element fetches the file.
					((PhotoGalleryElement) element).setMediaPath(videoSourceIsDownload()
							? FileManipulator.getLargeFileLocalName(editionId, page.videos[video].id, "video", versionId) : Common.serverUrl(page.videos[video].path));
				}
			}
			element.setId(gallery.id);
			element.setTag(gallery.id);
			element.setTag(R.id.page_id, pageNumber);
			// Placed at once, and placed again when its images are in.
			placeElement(element, true);
			new Thread(new Runnable() {
				public void run() {
					// All images are fetched before any is added, so the gallery starts with its
					// full set. An image that fails to load stays null in the array.
					final Bitmap[] images = new Bitmap[gallery.data.images.length];
					for (int k = 0; k < images.length; k++) {
						images[k] = BitmapFactory.decodeFile(FileManipulator.downloadPhotoGalleryResource(gallery.data.images[k].img,
								editionId, gallery.id, gallery.data.images[k].id, Constants.GALLERY_IMAGE_NORMAL, true, read));
					}
					mainHandler.post(new Runnable() {
						public void run() {
							for (int k = 0; k < images.length; k++) {
								if (element instanceof SwipeGalleryElement) ((SwipeGalleryElement) element).addImage(images[k], k, 1, false);
								else ((PhotoGalleryElement) element).addImage(images[k], k, 1, false);
							}
							if (element instanceof SwipeGalleryElement) ((SwipeGalleryElement) element).start();
							else ((PhotoGalleryElement) element).start();
							// Re-placed after its images are added and it has started.
							placeElement(element, false);
						}
					});
				}
			}, "galleryImages#" + gallery.id).start();
		}
		for (int i = 0; page.videos != null && i < page.videos.length; i++) {
			final Interactive.Video data = page.videos[i];
			final VideoElement video = new VideoElement(this, data.x, data.y, data.width, data.height, 0, i, data.id);
			video.setId(data.id);
			// The plain tag holds the page number.
			video.setTag(pageNumber);
			video.setOnVideoEventsListener(videoEvents);
			// addImage runs before the poster exists. setImage fills it in when the worker thread
			// posts.
			video.addImage();
			placeElement(video, true);
			new Thread(new Runnable() {
				public void run() {
					// The file is downloaded or streamed by mediaSource, and the poster is fetched
					// only when the data names one.
					final String path = mediaSource(data.path, data.id, "video", videoSourceIsDownload());
					final Bitmap image = data.image == null ? null
							: BitmapFactory.decodeFile(FileManipulator.downloadOtherResource(data.image, editionId, data.id, "video", versionId, false, read));
					mainHandler.post(new Runnable() {
						public void run() {
							video.setPath(path);
							video.setImage(image);
							placeElement(video, false);
							// Activated only after both its path and its poster are set.
							video.activate();
						}
					});
				}
			}, "video#" + data.id).start();
		}
		// YouTube elements fetch nothing here, so they are placed and activated at once on the UI
		// thread.
		for (int i = 0; page.youtubes != null && i < page.youtubes.length; i++) {
			Interactive.YouTube data = page.youtubes[i];
			YouTubeElement youTube = new YouTubeElement(this, data.x, data.y, data.width, data.height, 0, i, data.id, data.autoPlay, data.repeat);
			youTube.setId(data.id);
			youTube.setTag(pageNumber);
			youTube.setPath(data.path);
			youTube.setOnYouTubeEventsListener(youTubeEvents);
			placeElement(youTube, true);
			youTube.activate();
		}
		for (int i = 0; page.audios != null && i < page.audios.length; i++) {
			final Interactive.Audio data = page.audios[i];
			final AudioElement audio = new AudioElement(this, data.x, data.y, data.width, data.height, data.invisible, 0, i, data.id, data.repeat);
			audio.setId(data.id);
			audio.setTag(pageNumber);
			audio.setOnAudioEventsListener(audioEvents);
			placeElement(audio, true);
			new Thread(new Runnable() {
				public void run() {
					final String path = mediaSource(data.path, data.id, "audio", audioSourceIsDownload());
					mainHandler.post(new Runnable() {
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
			// 16: the body font size of textbox/style.css, unscaled
			final TextBoxElement textBox = new TextBoxElement(this, data.x, data.y, data.width, data.height, pageNumber, 0, i, data.settings, data.preload, 16, 1f, data.content);
			textBox.setId(data.id);
			textBox.setOnTextBoxElementEventsListener(textBoxEvents);
			placeElement(textBox, true);
			new Thread(new Runnable() {
				public void run() {
					// setFile runs on the worker thread. The element is activated on the UI thread
					// with the template and stylesheet read from assets.
					textBox.setFile(FileManipulator.downloadOtherResource(data.path, editionId, data.id, "textbox", versionId, false, read));
					mainHandler.post(new Runnable() {
						public void run() {
							// asset returns an empty string for a missing asset file, and the
							// textbox then activates without that template or style.
							textBox.activate(asset("textbox/template.html"), asset("textbox/style.css"));
						}
					});
				}
			}, "textbox#" + data.id).start();
		}
	}

	/**
	 * Places an element with the page, adding it to the stage first when asked to.
	 */
	private void placeElement(CompositeElement element, boolean add) {
		// Each call gets fresh params from pageLayout. When add is true, setScale runs after the
		// view is attached.
		RelativeLayout.LayoutParams params = pageLayout();
		if (add) stage.addView(element);
		element.setScale(params.width, params, pageWidth.get());
	}

	/**
	 * A video or audio file: downloaded (a copy already on disk is kept) or streamed from its URL.
	 */
	private String mediaSource(String url, int id, String type, boolean download) {
		// A streamed source goes through Common.serverUrl, the same treatment Browser gives to web
		// links.
		return download ? FileManipulator.downloadLargeFile(url, editionId, id, type, versionId, false, new Misc.OutInt()) : Common.serverUrl(url);
	}

	private String asset(String name) {
		try (java.util.Scanner scanner = new java.util.Scanner(getAssets().open(name), "UTF-8")) {
			// The \A delimiter makes next() return the whole stream as one token, and
			// try-with-resources closes the stream.
			return scanner.useDelimiter("\\A").next();
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The element of the page shown with that id; links have none.
	 */
	private View pageElement(int id) {
		// A linear search by view id, where the first match wins. Links have no id set here, so
		// they are not found this way.
		for (int i = 0; i < stage.getChildCount(); i++) {
			if (stage.getChildAt(i).getId() == id) return stage.getChildAt(i);
		}
		return null;
	}

	/**
	 * The link actions that address an element of the page shown; value is the element's id.
	 */
	private void elementLinkAction(int action, String value) {
		// A value that can't be read as a number becomes id 0.
		final int id = Common.strToIntDef(value, 0);
		View element = pageElement(id);
		// Nothing happens when the id names no element on the page shown.
		if (element == null) return;
		switch (action) {
			case Constants.LINK_ACTION_GALLERY:
				openGallery(id);
				break;
			case Constants.LINK_ACTION_SHOW_OBJECT:
			case Constants.LINK_ACTION_LAYER_SHOW_OBJECT:
				// A layer link hides its picture again when it is shown.
				animatePicture(id, 0, action == Constants.LINK_ACTION_LAYER_SHOW_OBJECT && element.getVisibility() == View.VISIBLE ? "hide" : "show");
				break;
			case Constants.LINK_ACTION_POPUP:
				// PicFull gets the local picture file name built from the edition id and the
				// picture id.
				startActivity(new Intent(this, PicFull.class).putExtra("id", id).putExtra("filePath", FileManipulator.constructPictureFileName(editionId, id)));
				break;
			case Constants.LINK_ACTION_AUDIO:
				// Works as a toggle: a tap on the element already playing stops it, and a tap on
				// any other element switches playback to that one.
				playAudio((AudioElement) element, element != playingAudio);
				break;
			case Constants.LINK_ACTION_TEXTBOX:
				((TextBoxElement) element).setVisibile(!((TextBoxElement) element).visible());
				break;
		}
	}

	private void playAudio(AudioElement audio, boolean play) {
		// The current player is released when play is false or a different element is asked to
		// play. Its element is then shown as stopped.
		if (mediaPlayer != null && (!play || audio != playingAudio)) {
			mediaPlayer.release();
			mediaPlayer = null;
			if (playingAudio != null) playingAudio.setStatus(false);
			playingAudio = null;
		}
		// An element whose path isn't set yet, because its download thread is still running, can't
		// be played.
		if (!play || audio.getPath() == null) return;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(audio.getPath());
			mediaPlayer.setLooping(audio.getLoop());
			// prepare runs synchronously, here on the calling thread.
			mediaPlayer.prepare();
			mediaPlayer.start();
			// The element is recorded as playing only after start succeeds.
			playingAudio = audio;
			audio.setStatus(true);
		} catch (IOException e) {
			Log.e(TAG, "Player.playAudio: " + Common.formatException(e));
			audio.setStatus(false);
		}
	}

	private void openGallery(int galleryId) {
		// Looks through the galleries of the page shown for the id, skipping any gallery without
		// data.
		for (Interactive.PhotoGallery gallery : interactive.page[currentPage - 1].photoGallery) {
			if (gallery.id != galleryId || gallery.data == null) continue;
			int n = gallery.data.images.length;
			// Four parallel arrays by image position, which PhotoGalleryParceable carries to the
			// full-screen gallery.
			String[] images = new String[n], thumbs = new String[n], bigs = new String[n];
			int[] ids = new int[n];
			for (int k = 0; k < n; k++) {
				images[k] = gallery.data.images[k].img;
				thumbs[k] = gallery.data.images[k].thumb;
				bigs[k] = gallery.data.images[k].big;
				ids[k] = gallery.data.images[k].id;
			}
			// The full-screen open is counted before the activity starts.
			statistics.actionGalleryFullScreen(galleryId);
			// Started for a result so that galleryResult can count the images chosen there.
			startActivityForResult(new Intent(this, PhotoGalleryFull.class).putExtra("com.editiondigital.android.PhotoGalleryElement",
					new PhotoGalleryParceable(images, thumbs, bigs, ids, editionId, galleryId, 0)), Constants.ACTIVITY_GALLERY_FULL);
		}
	}

	/**
	 * PhotoGalleryFull answers with the gallery id as result code and the images tapped, "position,time;" each.
	 */
	private void galleryResult(int galleryId, Intent data) {
		if (data == null || data.getStringExtra("Images") == null) return;
		// For "0,12;3,5;" the split gives "0,12" and "3,5", since split drops the trailing empty
		// piece. Images 0 and 3 are then counted, and an unreadable position counts as 0.
		for (String selected : data.getStringExtra("Images").split(";")) {
			statistics.actionGallerySelectImage(galleryId, Common.strToIntDef(selected.split(",")[0], 0));
		}
	}

	private void openVideo(String path, int id) {
		startActivity(new Intent(this, VideoFull.class).putExtra("path", path).putExtra("id", id).putExtra("editionId", editionId).putExtra("versionId", versionId));
	}

	/**
	 * Runs the show or hide animation of picture picId of the page shown, from step on.
	 */
	private void animatePicture(final int picId, final int step, final String type) {
		// currentPage is read when the thread runs, so a page turn in between sends the animation
		// to the new page.
		new Thread(new Runnable() {
			public void run() {
				PictureAnimation.objGoAnim(false, false, picId, step, type, currentPage, true, currentPage, false, false, false);
			}
		}, "objGoAnim#" + picId).start();
	}

	private final PicElement.OnPicElementEvents picEvents = new PicElement.OnPicElementEvents() {
		/**
		 * A picture's animation that ends in "goto=step,pic[,hide]" hands on to that picture.
		 */
		public void onAnimationEnd(int animId) {
			// Nothing happens when the picture is no longer on the page or its animation set no
			// goto.
			PicElement pic = picture(animId);
			if (pic != null && pic.animGoToAnim != null)
				animatePicture(pic.animGoToAnim[PicElement.GOTO_PIC], pic.animGoToAnim[PicElement.GOTO_STEP],
						pic.animGoToAnim[PicElement.GOTO_HIDE] == 1 ? "hide" : "show");
		}

		/**
		 * When a step ends, its "hide=ID" hides that picture and its "gotopage=N" shows page N.
		 */
		public void onAnimationStepEnd(int animId, int index) {
			// These are the steps recorded by createPicAnimationSteps. A step index outside them,
			// or a picture whose steps were cleared, does nothing.
			List<PictureAnimation.PicAnimationStepParams> steps = pictureSteps.get(animId);
			if (steps == null || index < 0 || index >= steps.size()) return;
			final PictureAnimation.PicAnimationStepParams step = steps.get(index);
			// A hide value that can't be read as a number targets picture 0.
			if (step.hide != null) animatePicture(Common.strToIntDef(step.hide.trim(), 0), 0, "hide");
			// The page change is posted, so it runs after the current callback returns.
			if (step.gotopage != null) mainHandler.post(new Runnable() {
				public void run() {
					performLinkAction(Constants.LINK_ACTION_GO, step.gotopage.trim());
				}
			});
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
			// swipeGalleryIndex is the gallery's position in the page's photoGallery array, which
			// the element was given as its index when it was created.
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
			// The element's url is passed on as the video id.
			startActivity(new Intent(Player.this, YouTubeFull.class).putExtra("videoId", url).putExtra("autoPlay", autoPlay).putExtra("repeat", repeat));
		}
	};

	private final AudioElement.OnAudioEvents audioEvents = new AudioElement.OnAudioEvents() {
		public void onPlayClick(int id, int page, String path, boolean status, boolean loop) {
			// status is the state asked for: true plays this element and false stops playback.
			playAudio((AudioElement) pageElement(id), status);
		}
	};

	private final TextBoxElement.OnTextBoxElementEvents textBoxEvents = new TextBoxElement.OnTextBoxElementEvents() {
		public void onLink(String link) {
			// Links inside a text box open in the in-app Browser, like web links.
			performLinkAction(Constants.LINK_ACTION_HTTP, link);
		}
	};

	public static void sleepNow(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the caller can see it. The sleep then ends early
			// without throwing.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The action attribute of a link carries the number of a Constants.LINK_ACTION_*; anything
	 * else is LINK_ACTION_NONE.
	 */
	public static int getActionType(String action) {
		try {
			// Spaces are trimmed before parsing. For example, " 3 " gives 3 if 3 lies between NONE
			// and EXIT_PUBLICATION, while "abc" or a number outside that range gives NONE.
			int type = Integer.parseInt(action.trim());
			if ((type >= Constants.LINK_ACTION_NONE) && (type <= Constants.LINK_ACTION_EXIT_PUBLICATION))
				return type;
		} catch (NumberFormatException e) {
			// not a number
		}
		return Constants.LINK_ACTION_NONE;
	}

	/**
	 * The style of a link that the edition does not style: the colours of its action (go and
	 * gallery green, web and e-mail blue, the others orange); active, the fill takes the border's
	 * alpha.
	 */
	public static Links.LinkStyle composeLinkStyle(int action) {
		int fill, fillAlpha, border, borderAlpha;
		// Only go, gallery, e-mail and web actions get their own colour set. Every other value,
		// NONE included, takes the NONE set.
		switch (action) {
		case Constants.LINK_ACTION_GO:
			fill = Constants.FILL_LINK_ACTION_GO;
			fillAlpha = Constants.FILL_LINK_ACTION_GO_ALPHA;
			border = Constants.BORDER_LINK_ACTION_GO;
			borderAlpha = Constants.BORDER_LINK_ACTION_GO_ALPHA;
			break;
		case Constants.LINK_ACTION_GALLERY:
			fill = Constants.FILL_LINK_ACTION_GALLERY;
			fillAlpha = Constants.FILL_LINK_ACTION_GALLERY_ALPHA;
			border = Constants.BORDER_LINK_ACTION_GALLERY;
			borderAlpha = Constants.BORDER_LINK_ACTION_GALLERY_ALPHA;
			break;
		case Constants.LINK_ACTION_EMAIL:
			fill = Constants.FILL_LINK_ACTION_EMAIL;
			fillAlpha = Constants.FILL_LINK_ACTION_EMAIL_ALPHA;
			border = Constants.BORDER_LINK_ACTION_EMAIL;
			borderAlpha = Constants.BORDER_LINK_ACTION_EMAIL_ALPHA;
			break;
		case Constants.LINK_ACTION_HTTP:
			fill = Constants.FILL_LINK_ACTION_HTTP;
			fillAlpha = Constants.FILL_LINK_ACTION_HTTP_ALPHA;
			border = Constants.BORDER_LINK_ACTION_HTTP;
			borderAlpha = Constants.BORDER_LINK_ACTION_HTTP_ALPHA;
			break;
		default:
			fill = Constants.FILL_LINK_ACTION_NONE;
			fillAlpha = Constants.FILL_LINK_ACTION_NONE_ALPHA;
			border = Constants.BORDER_LINK_ACTION_NONE;
			borderAlpha = Constants.BORDER_LINK_ACTION_NONE_ALPHA;
			break;
		}

		Links.LinkStyle style = new Links.LinkStyle();
		style.normal.fillColor = fill;
		// Alphas are stored as Java's signed bytes, so values above 127 wrap: 200 is stored as
		// -56.
		style.normal.fillAlpha = (byte) fillAlpha;
		style.normal.borderColor = border;
		style.normal.borderAlpha = (byte) borderAlpha;
		style.normal.borderWidth = Constants.BORDER_LINK_WIDTH;
		style.active.fillColor = fill;
		style.active.fillAlpha = (byte) borderAlpha;
		style.active.borderColor = border;
		style.active.borderAlpha = (byte) borderAlpha;
		style.active.borderWidth = Constants.BORDER_LINK_WIDTH;
		style.radius = Constants.BORDER_LINK_CURVE_RADIUS;
		return style;
	}

	/**
	 * The URL of a page: page (relative, from the edition XML) after xmlUrl, the base the parser
	 * returns, with the query the parser gives pictures: "&vn=" project unless present, then
	 * "&vpn=" edition.
	 */
	public static String constructPageURL(String xmlUrl, String page, String project, String edition, boolean firestorm) {
		// For page "p.jpg?n=1", project "news" and edition "7", the result is xmlUrl followed by
		// "p.jpg?n=1&vn=news&vpn=7". A page that already contains "&vn=" gets only "&vpn=7".
		return xmlUrl + page + (page.indexOf("&vn=") != -1 ? "" : "&vn=" + project) + "&vpn=" + edition;
	}

	public static boolean videoSourceIsDownload() {
		// Always true while VIDEO_SOURCE is VIDEO_DOWNLOAD.
		return VIDEO_SOURCE == Constants.VIDEO_DOWNLOAD;
	}

	public static boolean audioSourceIsDownload() {
		return AUDIO_SOURCE == Constants.AUDIO_DOWNLOAD;
	}

	// Picture bridge used by PictureAnimation. A picture's index is its place in pictureElements, the
	// pictures of the page shown; whatever changes views runs on the main thread, in call order.

	private static final List<PicElement> pictureElements = new ArrayList<PicElement>();

	/**
	 * The animation steps of each picture (by id) in the order PicElement numbers them.
	 */
	private static final Map<Integer, List<PictureAnimation.PicAnimationStepParams>> pictureSteps = new HashMap<Integer, List<PictureAnimation.PicAnimationStepParams>>();

	/**
	 * The Player showing the edition.
	 */
	private static Player shown;

	/**
	 * Null when no picture of the page shown has that id, for example after a page turn has
	 * emptied pictureElements.
	 */
	private static PicElement picture(int picId) {
		int index = getPictureIndex(picId);
		return index == -1 ? null : pictureElements.get(index);
	}

	/**
	 * Builds each step into an AnimatorSet of the picture's position (stage units, x and y as
	 * offsets from its original place unless a formula names them), alpha, zoom, rotation and the
	 * mask of a masked picture, and records the values it starts and ends with. A goto moves the
	 * timeline: "goto=step" (or the picture's own id) loops from that step, or skips ahead to it;
	 * "goto=step,pic[,hide]" ends this animation and hands on to picture pic.
	 */
	public static void createPicAnimationSteps(List<PictureAnimation.PicAnimationStepParams> steps, int pageNumber, final String type) {
		// The caller's list is copied before posting, so later changes to it don't reach the
		// runnable. The first step's pictureId names the picture.
		final List<PictureAnimation.PicAnimationStepParams> list = new ArrayList<PictureAnimation.PicAnimationStepParams>(steps);
		shown.mainHandler.post(new Runnable() {
			public void run() {
				final PicElement pic = picture(list.get(0).pictureId);
				if (pic == null) return;
				pic.setAnimDummy(false);
				// The running values start from the picture's end values recorded at index 0.
				PicElement.AnimStepValues now = pic.getAnimStepEndValues(0);
				int x = now.x, y = now.y, alpha = now.alpha, zoom = now.zoom, rotation = now.rotation, maskx = now.maskx, masky = now.masky;
				RelativeLayout.LayoutParams stageParams = shown.pageLayout();
				// Converts page units to stage pixels as pageLayout does, for example 1080 / 1000
				// = 1.08.
				final float scale = (float) stageParams.width / pageWidth.get();
				boolean first = true;
				List<PictureAnimation.PicAnimationStepParams> added = new ArrayList<PictureAnimation.PicAnimationStepParams>();
				List<AnimatorSet> copies = new ArrayList<AnimatorSet>();
				// Stays -1 until a step carries a goto.
				int goToStep = -1;
				for (PictureAnimation.PicAnimationStepParams s : list) {
					// Empty steps are left out, and so are the steps before the target of a
					// forward goto. For example, a goto to step 5 placed on step 2 skips steps 3
					// and 4.
					if (s.empty || s.stepIdx < goToStep) continue;
					// Integer.MAX_VALUE marks an attribute the step doesn't set. Set values are
					// applied before the from values are taken. With FLAG_OFFSET_YES the value is
					// an offset from the original position, so xset 20 on a picture at x 100 gives
					// 120.
					if (s.xset != Integer.MAX_VALUE) x = s.xset + (s.flagXset == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalX() : 0);
					if (s.yset != Integer.MAX_VALUE) y = s.yset + (s.flagYset == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalY() : 0);
					if (s.alphaset != Integer.MAX_VALUE) alpha = s.alphaset;
					if (s.zoomset != Integer.MAX_VALUE) zoom = s.zoomset;
					if (s.rotateset != Integer.MAX_VALUE) rotation = s.rotateset;
					if (s.xmaskset != Integer.MAX_VALUE) maskx = s.xmaskset;
					if (s.ymaskset != Integer.MAX_VALUE) masky = s.ymaskset;
					// A from value defaults to the running value, so a step without one continues
					// from where the previous step ended.
					int x0 = s.xfrom == Integer.MAX_VALUE ? x : s.xfrom + (s.flagXfrom == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalX() : 0);
					int y0 = s.yfrom == Integer.MAX_VALUE ? y : s.yfrom + (s.flagYfrom == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalY() : 0);
					int alpha0 = s.alphafrom == Integer.MAX_VALUE ? alpha : s.alphafrom;
					int zoom0 = s.zoomfrom == Integer.MAX_VALUE ? zoom : s.zoomfrom;
					int rotation0 = s.rotatefrom == Integer.MAX_VALUE ? rotation : s.rotatefrom;
					int maskx0 = s.xmaskfrom == Integer.MAX_VALUE ? maskx : s.xmaskfrom;
					int masky0 = s.ymaskfrom == Integer.MAX_VALUE ? masky : s.ymaskfrom;
					// The to values become the new running values and so the starting point of the
					// next step.
					if (s.xto != Integer.MAX_VALUE) x = s.xto + (s.flagXto == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalX() : 0);
					if (s.yto != Integer.MAX_VALUE) y = s.yto + (s.flagYto == PictureAnimation.FLAG_OFFSET_YES ? pic.getOriginalY() : 0);
					if (s.alphato != Integer.MAX_VALUE) alpha = s.alphato;
					if (s.zoomto != Integer.MAX_VALUE) zoom = s.zoomto;
					if (s.rotateto != Integer.MAX_VALUE) rotation = s.rotateto;
					if (s.xmaskto != Integer.MAX_VALUE) maskx = s.xmaskto;
					if (s.ymaskto != Integer.MAX_VALUE) masky = s.ymaskto;
					List<Animator> animators = new ArrayList<Animator>();
					// Page units become stage pixels: with leftMargin 0 and scale 1.08, x 100 ends
					// at 108 px.
					animators.add(ObjectAnimator.ofFloat(pic, "x", stageParams.leftMargin + x0 * scale, stageParams.leftMargin + x * scale));
					animators.add(ObjectAnimator.ofFloat(pic, "y", stageParams.topMargin + y0 * scale, stageParams.topMargin + y * scale));
					// Alpha and zoom are percentages, so alpha 50 becomes 0.5 and zoom 150 becomes
					// a scale of 1.5.
					animators.add(ObjectAnimator.ofFloat(pic, "alpha", alpha0 / 100f, alpha / 100f));
					animators.add(ObjectAnimator.ofFloat(pic, "scaleX", zoom0 / 100f, zoom / 100f));
					animators.add(ObjectAnimator.ofFloat(pic, "scaleY", zoom0 / 100f, zoom / 100f));
					animators.add(ObjectAnimator.ofFloat(pic, "rotation", rotation0, rotation));
					if (pic.getMask() != null) {
						// The mask window moves from the step's start to its end; the picture is shifted
						// against it, so that it stays in place
						ValueAnimator mask = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("x", maskx0, maskx),
								PropertyValuesHolder.ofInt("y", masky0, masky));
						mask.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(ValueAnimator animation) {
								int mx = (Integer) animation.getAnimatedValue("x"), my = (Integer) animation.getAnimatedValue("y");
								pic.setMaskPosition(mx, my);
								pic.updateMaskPosition();
								pic.getImageView().setX(-mx * scale);
								pic.getImageView().setY(-my * scale);
							}
						});
						animators.add(mask);
					}
					AnimatorSet set = new AnimatorSet();
					set.playTogether(animators);
					// Duration and delay are passed as milliseconds, the unit Animator uses.
					set.setDuration(s.duration);
					set.setStartDelay(s.delay);
					// Any interpolator value other than linear, accelerate or
					// accelerate-decelerate gets decelerate.
					set.setInterpolator(s.interpolator == PictureAnimation.INTERPOLATOR_LINEAR ? new LinearInterpolator()
							: s.interpolator == PictureAnimation.INTERPOLATOR_ACCELERATE ? new AccelerateInterpolator()
							: s.interpolator == PictureAnimation.INTERPOLATOR_ACCELERATE_DECELERATE ? new AccelerateDecelerateInterpolator()
							: new DecelerateInterpolator());
					// moveontop raises the picture above the other stage children when the step
					// starts.
					if (s.moveontop) set.addListener(new AnimatorListenerAdapter() {
						public void onAnimationStart(Animator animation) {
							pic.bringToFront();
						}
					});
					// A clone is kept before the set is handed to the picture, so a loop can
					// replay this step with its own animator.
					copies.add(set.clone());
					// Only the first step kept records the animation's start parameters.
					if (first) pic.setAnimStartParams(x0, x, y0, y, zoom0, alpha0, rotation0, 0, 0, s.delay, scale);
					first = false;
					pic.addAnimStep(set, s.stepIdx);
					added.add(s);
					pic.addAnimStepStartValues(x0, y0, alpha0, zoom0, rotation0, maskx0, masky0, true, 0, 0);
					// visibleset -1 means unset: the picture then ends visible for a show
					// animation and hidden for a hide. A value of 1 makes it visible, and any
					// other value hides it.
					pic.addAnimStepEndValues(x, y, alpha, zoom, rotation, maskx, masky, s.visibleset == -1 ? !type.equals("hide") : s.visibleset == 1, 0, 0);
					// A run command is kept under its step; nothing names what it performs
					if (s.runs != null) pic.addAnimRun(s.stepIdx, s.runs.toString());
					if (s.goToStep == -1) continue;
					goToStep = s.goToStep;
					// A goToPic of 0 or less, or this picture's own id, keeps the goto within this
					// animation.
					if (s.goToPic <= 0 || s.goToPic == pic.getId()) {
						// A step ahead is skipped to
						if (goToStep > s.stepIdx) continue;
						// A goto back to the same or an earlier step turns the kept steps from its
						// target on into a loop. For example, steps 0-3 with goto=1 on step 3 loop
						// steps 1, 2 and 3.
						pic.createLoopAnimation(s.goToStep);
						for (int i = 0; i < added.size(); i++)
							if (added.get(i).stepIdx >= s.goToStep) pic.addAnimLoopStep(copies.get(i));
						pic.setAnimLoop(s.goToStep);
					} else
						pic.setGoToAnim(s.goToPic, s.goToStep, s.goToHide);
					// After any goto that isn't a forward skip, the remaining steps are dropped.
					break;
				}
				// Replaces any steps recorded earlier for this picture.
				pictureSteps.put(pic.getId(), added);
			}
		});
	}

	public static void startPictureAnimation(final int picId) {
		shown.mainHandler.post(new Runnable() {
			public void run() {
				// Does nothing if the picture left the page before the post ran.
				if (picture(picId) != null) picture(picId).doAnimate();
			}
		});
	}

	public static boolean isPictureResourceLoaded(int picId) {
		// Read on the calling thread, without posting.
		return picture(picId) != null && picture(picId).imageLoaded();
	}

	public static void attachPicture(int pageNumber, final int picId, String order) {
		shown.mainHandler.post(new Runnable() {
			public void run() {
				// Only a picture without a parent is attached, so repeated calls add it once.
				if (picture(picId) != null && picture(picId).getParent() == null) shown.placeElement(picture(picId), true);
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
		// The data is looked up on the caller's thread, in the given page, before the download
		// thread starts.
		final Interactive.Picture data = interactive.page[pageNumber - 1].pictures[interactive.page[pageNumber - 1].getIndexofPicture(picId)];
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = BitmapFactory.decodeFile(FileManipulator.downloadPictureResource(data.path, shown.editionId, picId, true, new Misc.OutInt()));
				shown.mainHandler.post(new Runnable() {
					public void run() {
						PicElement pic = picture(picId);
						// A picture removed by a page turn, or a failed decode, leaves nothing to
						// update.
						if (pic == null || bitmap == null) return;
						pic.setImage(bitmap);
						// Re-placed after its bitmap is set.
						shown.placeElement(pic, false);
					}
				});
			}
		}, "loadPictureResource#" + picId).start();
	}

	public static void clearPicElementAnimations(final int picId, boolean alone, boolean noheader) {
		shown.mainHandler.post(new Runnable() {
			public void run() {
				if (picture(picId) == null) return;
				// The steps go first, so that a step the stop cuts short performs none of its commands
				pictureSteps.remove(picId);
				// Stopping, clearing and resetting, in this order, leave the picture with no
				// animation to run.
				picture(picId).stopAnimation(true);
				picture(picId).clearPicAnimations(true, false);
				picture(picId).resetAnimParams();
			}
		});
	}

	/**
	 * A linear search by view id. The index stays valid only until the next page change empties
	 * pictureElements.
	 */
	public static int getPictureIndex(int picId) {
		for (int i = 0; i < pictureElements.size(); i++) {
			if (pictureElements.get(i).getId() == picId) return i;
		}
		return -1;
	}

	public static int getPictureX(int picIndex) {
		// Takes an index from getPictureIndex and reads the element directly, without posting to
		// the main thread.
		return pictureElements.get(picIndex).getCurrentX();
	}

	public static int getPictureY(int picIndex) {
		return pictureElements.get(picIndex).getCurrentY();
	}

	public static int getPictureAlpha(int picIndex) {
		return pictureElements.get(picIndex).getCurrentAlpha();
	}

	/**
	 * Unlike the getters, which read at once, the alpha setter posts its change to the main
	 * thread.
	 */
	public static void setPictureAlpha(final int picIndex, final int alpha) {
		shown.mainHandler.post(new Runnable() {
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
		return pageWidth.get();
	}

	public static int getPageHeight() {
		return pageHeight.get();
	}

	/**
	 * The original position in page units, which is the base that FLAG_OFFSET_YES values are added
	 * to in createPicAnimationSteps.
	 */
	public static int getPictureOriginalX(int picIndex) {
		return pictureElements.get(picIndex).getOriginalX();
	}

	public static int getPictureOriginalY(int picIndex) {
		return pictureElements.get(picIndex).getOriginalY();
	}
}
