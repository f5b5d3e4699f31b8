package com.quavaren.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavaren.player.advanced.PictureAnimation;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.elements.LinkElement;
import com.quavaren.player.elements.PolyLinkElement;
import com.quavaren.player.elements.RectLinkElement;
import com.quavaren.player.elements.ShapeLinkElement;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Link;
import com.quavaren.player.objects.Links;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.objects.PageMap;
import com.quavaren.player.objects.StatVars;
import com.quavaren.player.parcels.TextSearchParceable;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.Statistics;
import com.zennevel.reader.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * The reading activity: shows the pages of one edition with their links and elements.
 */
public class Player extends Activity implements View.OnTouchListener {

	private static final String TAG = "ZenneVel5";

	/**
	 * Elements of the edition being read, by page.
	 */
	public static Interactive interactive;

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
	private static final int AUDIO_SOURCE = Constants.AUDIO_DOWNLOAD;

	/**
	 * Page size of the edition in production units, as its XML gives it.
	 */
	private static final Misc.OutInt pageWidth = new Misc.OutInt();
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
	private String userId;
	private int allCount;
	private boolean autoOpened;
	private int notifications;
	private boolean firestorm;
	private boolean offlineMode;

	private Handler mainHandler;
	private RelativeLayout stage;
	private ImageView pageView;
	private Links links;
	private String[] paths = new String[2];
	private String[] pages;
	private String[] normalPages;
	private PageMap pageMap;
	private StatVars statVars;
	private Statistics statistics;
	private int currentPage = PageMap.UNDEFINED;
	private PointF touchStart;
	private LinkElement touchedLink;
	private String lastSearchText;
	private int lastSearchType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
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

		deviceIsOnline = Common.areWeOnline(this) && !offlineMode;
		terminateThreadsProxy = false;

		mainHandler = new Handler();
		stage = new RelativeLayout(this);
		stage.setBackgroundColor(Color.BLACK);
		stage.setOnTouchListener(this);
		pageView = new ImageView(this);
		pageView.setScaleType(ImageView.ScaleType.FIT_XY);
		stage.addView(pageView);
		setContentView(stage);

		// The edition XML comes from the server or from the cache, so it is read off the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = openEdition();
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
			return Constants.PARSE_XML_ERROR;
		}
	}

	private void editionOpened(int result) {
		if (isFinishing())
			return;

		if (result != Constants.PARSE_XML_OK) {
			Toast.makeText(this, R.string.no_publication, Toast.LENGTH_LONG).show();
			exitPublication();
			return;
		}

		// Pages follow one another; a page has no sub pages
		pageMap = new PageMap(allPages);
		for (int n = 1; n <= allPages; n++)
			pageMap.pages[n - 1] = pageMap.new PageData(PageMap.UNDEFINED, n < allPages ? n + 1 : PageMap.UNDEFINED,
					n > 1 ? n - 1 : PageMap.UNDEFINED, PageMap.UNDEFINED, PageMap.UNDEFINED,
					Constants.SUBPAGE_TRANSITION_DEFAULT, n, 0);
		pageMap.setMainPageCount(allPages);

		String userAgentString = " (" + getResources().getString(R.string.app_name) + " " + appCode + " " + userId + ") "
				+ Common.getUserAgentString(this, getWindowManager().getDefaultDisplay());
		statistics = new Statistics(editionId, uniqueId, userAgentString, statVars, firestorm);
		statistics.actionPublicationOpen();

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

		currentPage = pageNumber;
		removePageElements();
		pageView.setImageDrawable(null);
		pageView.setLayoutParams(pageLayout());
		createPageElements(pageNumber);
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
		int pageIdx = pageNumber - 1;
		Links.Page page = links.page[pageIdx];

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
	}

	/**
	 * Adds a link view to the stage; the icon the edition gives it (stored under the link's id)
	 * replaces the default one once it is loaded.
	 */
	private void addLinkElement(final LinkElement element, final int id, int index) {
		RelativeLayout.LayoutParams params = pageLayout();
		element.setTag(R.id.element_index, index);
		element.setScale(params.width, params, pageWidth.get());
		element.setVisibility(View.VISIBLE);
		stage.addView(element);

		final Links.LinkStyle style = element.getStyle();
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
		for (int i = stage.getChildCount() - 1; i >= 0; i--)
			if ("PageElement".equals(stage.getChildAt(i).getTag(R.id.descriptor)))
				stage.removeViewAt(i);
	}

	/**
	 * The topmost link of the shown page at x, y (stage coordinates), or null.
	 */
	private LinkElement linkElementAt(float x, float y) {
		for (int i = stage.getChildCount() - 1; i >= 0; i--)
			if ((stage.getChildAt(i) instanceof LinkElement) && ((LinkElement) stage.getChildAt(i)).pointIsInside(x, y))
				return (LinkElement) stage.getChildAt(i);
		return null;
	}

	private Link linkOf(View element) {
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
			if (touchedLink != null)
				touchedLink.setStatus(Constants.LINK_STATUS_NORMAL);
			if (Common.distanceBetweenTwoPoints(touchStart.x, touchStart.y, touchEnd.x, touchEnd.y) > ViewConfiguration.get(this).getScaledTouchSlop()) {
				// A swipe to the left shows the next page, a swipe to the right the previous one
				if (Common.getSwipeAxis(touchStart, touchEnd) == Constants.SWIPE_HORIZONATAL)
					showPage(touchEnd.x < touchStart.x ? pageMap.getNext(currentPage) : pageMap.getPrev(currentPage),
							Constants.STATS_PAGE_OPEN_SWIPE);
			} else if (touchedLink != null)
				performLinkActions(linkOf(touchedLink));
			touchedLink = null;
			break;
		}
		return true;
	}

	private void performLinkActions(Link link) {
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
			switch (getGoAction(value)) {
			case Constants.ACTION_GO_NUMBER:
				showPage(Integer.parseInt(value.trim()), Constants.STATS_PAGE_OPEN_LINK);
				break;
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
			Intent browser = new Intent(this, Browser.class);
			browser.putExtra("URL", value);
			startActivity(browser);
			break;
		case Constants.LINK_ACTION_EMAIL:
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
			result.putExtra("open", Common.strToIntDef(open[0].trim(), -1));
			result.putExtra("page", open.length > 1 ? Common.strToIntDef(open[1].trim(), 1) : 1);
			setResult(Constants.ACTIVITY_RESULT_OPEN_PUBLICATION, result);
			finish();
			break;
		case Constants.LINK_ACTION_EXIT_PUBLICATION:
			exitPublication();
			break;
		}
	}

	/**
	 * The value of a go link: a page number, or "next", "prev", "nextmain", "prevmain" or "main".
	 */
	static int getGoAction(String value) {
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
		setResult(Constants.ACTIVITY_RESULT_EXIT_PUBLICATION, result);
		finish();
	}

	@Override
	public void onBackPressed() {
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
		search.putExtra("editionTitle", edition);
		search.putExtra("lastSearchText", lastSearchText);
		search.putExtra("lastSearchType", lastSearchType);
		startActivityForResult(search, Constants.ACTIVITY_TEXT_SEARCH);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == Constants.ACTIVITY_TEXT_SEARCH) && (resultCode == RESULT_OK)) {
			TextSearchParceable found = data.getParcelableExtra("com.editiondigital.android.TextSearchResults");
			lastSearchText = found.getSearchText();
			lastSearchType = found.getSearchType();
			showPage(found.getPageId(), Constants.STATS_PAGE_OPEN_UNDEFINED);
		}
	}

	@Override
	protected void onDestroy() {
		terminateThreadsProxy = true;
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
			for (int i = 0; (i < FileManipulator.HEADER_JPEG.length) && (i < data.length); i++)
				if (FileManipulator.HEADER_JPEG[i] != -1)
					data[i] = (byte) FileManipulator.HEADER_JPEG[i];
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			String msg = "Player.decodePage.Error: " + Common.formatException(e);
			Log.e(TAG, msg);
			ErrorLog.add(msg);
			return null;
		}
	}

	public static void sleepNow(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The action attribute of a link carries the number of a Constants.LINK_ACTION_*; anything
	 * else is LINK_ACTION_NONE.
	 */
	public static int getActionType(String action) {
		try {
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
		return xmlUrl + page + (page.indexOf("&vn=") != -1 ? "" : "&vn=" + project) + "&vpn=" + edition;
	}

	public static boolean videoSourceIsDownload() {
		return VIDEO_SOURCE == Constants.VIDEO_DOWNLOAD;
	}

	public static boolean audioSourceIsDownload() {
		return AUDIO_SOURCE == Constants.AUDIO_DOWNLOAD;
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
		return pageWidth.get();
	}

	public static int getPageHeight() {
		return pageHeight.get();
	}

	public static int getPictureOriginalX(int picId) {
		return 0;
	}

	public static int getPictureOriginalY(int picId) {
		return 0;
	}
}
