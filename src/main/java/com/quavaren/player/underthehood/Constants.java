/*
 * Holds the app's fixed values: request URLs built from PACKAGE_ID and Specific.PROJECT_ID, cache
 * file names, local folder paths, and numeric codes for loading, login, parsing, links, purchase
 * status, activities and display options. Nothing here runs logic beyond string concatenation when
 * the class initialises. Any String made only from literals and PACKAGE_ID is a compile-time
 * constant that Java copies into each class reading it, so changing one needs those classes
 * recompiled. Several groups reuse the same small numbers with different meanings, so compare a
 * value only against constants from its own group.
 */
package com.quavaren.player.underthehood;

import com.quavaren.player.specific.Specific;

public class Constants {

	/**
	 * Base dependences: project ID is stored in Specific class
	 */

    // we advise that you don't change this constants
    
	public static final String PROJECT_ID = Specific.PROJECT_ID;
	/**
	 * Besides the pk query parameter in every server URL below, this value names the SQLite
	 * database in DatabaseHandler, so changing it makes the app open a new, empty database file.
	 */
	public static final String PACKAGE_ID = "skinmagzlogin";
	/**
	 * Forms the folder name in PACKAGE_ROOT, giving "/com.editiondigital.android.zennevel.v2/".
	 */
	public static final String PACKAGE_IDENT = "com.editiondigital.android";
	
    // ROOT PATHS
    public static final String ROOT_URL = "https://cdn.magazine-portal.example/";
    /**
     * Both are the same string as ROOT_URL, so gallery and video requests go to the same host
     * until they get their own values.
     */
    public static final String GALLERY_URL = ROOT_URL;
    public static final String VIDEO_URL = ROOT_URL;
    
    /**
     * Traced with the values above, the query reads pk=skinmagzlogin&id= followed by
     * Specific.PROJECT_ID, then &type=android&os=android; only the id part depends on another
     * class.
     */
    public static final String PACKAGE_NEXUS_URL = "https://nexus.digital-publisher.example/rest/getFireFolioDigitalContent.php?pk="+PACKAGE_ID+"&id="+PROJECT_ID+"&type=android&os=android";
    /**
     * Carries only the pk parameter, with no project id, unlike the content URL above it.
     */
    public static final String PACKAGE_NEXUS_SYNC_URL = "https://nexus.digital-publisher.example/rest/syncFolioDigitalContent.php?pk="+PACKAGE_ID;
    
	public static final String PACKAGE_URL = ROOT_URL + "requests/publications_list_xml.asp?pk=" + PACKAGE_ID + "&type=android";
	public static final String APP_AUTH_URL = "https://www.magazine-portal.example/requests/publications_list_xml.php?pk=" + PACKAGE_ID;
	/**
	 * A relative path whose query ends in "i=", so an icon id is appended straight after it.
	 */
	public static final String HTML_REQUEST_ICON = "/requests/linkicon.asp?i=";
	
	// FILENAMES
	public static final String PACKAGE_XML_FILE = "package.dump";
	/**
	 * Cache file names: one for the package list, one for a publication's data.
	 */
	public static final String PUBLICATION_XML_FILE = "data.dump";
	
	// XML TAGS
	public static final String INXML = "inxml";
	
	/**
	 * Kept as float so dividing a byte count gives a fractional size, e.g. 3670016 / MEGA = 3.5;
	 * all three are powers of two and exact in float.
	 */
	public static final float KILO = 1024f;
	public static final float MEGA = 1024f * 1024f;
	public static final float GIGA = 1024f * 1024f * 1024f;
    
    // INITIAL LOAD
    public static final int CACHE_INTERVAL = 60 * 60 * 1000; // one hour in milliseconds
    
    /**
     * Negative codes are local outcomes, 0 is success, and the 2xx values use the same numbers as
     * TOKEN_ERROR_INVALID, TOKEN_ALREADY_USED and TOKEN_ERROR_TO_MANY_IP, so a code from either
     * group compares equal to its counterpart.
     */
    public static final int INIT_LOAD_OFFLINE = -2;
    public static final int INIT_LOAD_TERMINATED = -1;
    public static final int INIT_LOAD_OK = +0;
    public static final int INIT_LOAD_INVALID_TOKEN = +203; // invalid token check    
    public static final int INIT_LOAD_TOKEN_ALREADY_USED = +206; // token already used
    public static final int INIT_LOAD_MAX_IP_ERROR = +209; // max IP error
    
    /**
     * -666 sits apart from -1 and -2, so this generic error never matches the offline or
     * terminated case.
     */
    public static final int INIT_LOAD_ERROR = -666;
    public static final int INIT_LOAD_TOKEN_ERROR = +299;
    
    public static final int INIT_LOAD_IMAGE_EMPTY = 800000;

	// AUTHENTICATION CODES
	public static final int AUTH_UNKNOWN = -1;
	/**
	 * Success is 0, failures run 1 to 6 with no gaps, and -1 stays outside that range for a result
	 * not yet known.
	 */
	public static final int AUTH_OK = 0;
	public static final int AUTH_INVALID_INPUT = 1;
	public static final int AUTH_NO_ACCESS = 2;
	public static final int AUTH_ERROR = 3;
	public static final int AUTH_INVALID_PASSWORD = 4;
	public static final int AUTH_OFFLINE = 5;
	public static final int AUTH_EMPTY_PACKAGE = 6;
	
	// APPLICATION TYPES
	public static final int APP_TYPE_STANDARD = 1;
	/**
	 * Types start at 1, so a default int of 0 matches none of them.
	 */
	public static final int APP_TYPE_INITIAL_LOGIN = 2;
	public static final int APP_TYPE_HYBRID_NEWSSTAND = 3;
	public static final int APP_TYPE_CREDENTIALS_BURNED_IN = 4;
	
	// INLINE BROWSER
	public static final String URL_LINKS_DEFAULT_TRAILING_PARAM_VALUE = "3";
	/**
	 * Name and value of the trailing link parameter; written as name=value they read edpi=3.
	 */
	public static final String URL_LINKS_DEFAULT_TRAILING_PARAM = "edpi";
	
	// PARSER
	public static final int PARSE_PACKAGE_OK = 0;
	/**
	 * Package results are 0 or negative, while XML failures use 900000 and 900001; both OK codes
	 * are 0, so success compares equal across the two groups.
	 */
	public static final int PARSE_PACKAGE_EMPTY = -1;
	public static final int PARSE_PACKAGE_ERROR = -2;
	public static final int PARSE_PACKAGE_MISSING = -3;
	
	public static final int PARSE_XML_OK = 0;
	public static final int PARSE_XML_ERROR = 900000;
	public static final int PARSE_XML_MISSING = 900001;
	
	// NEW PARSER TAGS
	public static final String TAG_PICTURE = "Picture";
	/**
	 * Matched against XML element names, which are case-sensitive, so the spelling and capitals
	 * must match the data exactly.
	 */
	public static final String TAG_RECT_LINK = "RectLink";
	public static final String TAG_POLY_LINK = "PolyLink";
	public static final String TAG_SHAPE_LINK = "ShapeLink";
	public static final String TAG_AUDIO = "Audio";
	public static final String TAG_VIDEO = "Video";
	public static final String TAG_YOUTUBE = "YouTube";
	public static final String TAG_TEXT_BOX = "TextBox";
	public static final String TAG_PHOTO_GALLERY = "PhotoGallery";
	public static final String TAG_SWIPE_GALLERY = "SwipeGallery";
	public static final String TAG_PAGE_ELEMENT = "PageElement";
	public static final String TAG_SUBPAGE_ARROW = "SubPageArrow";
    
	// TOKENS
	public static final int TOKEN_ALREADY_USED = 206;
	/**
	 * Keep these in step with the INIT_LOAD token codes, which use the same 203, 206 and 209.
	 */
	public static final int TOKEN_ERROR_INVALID = 203;
	public static final int TOKEN_ERROR_TO_MANY_IP = 209;
	
    public static final String YOUTUBE_REQUEST = "http://www.youtube.com/watch?v=";
    /**
     * The #YouTubeId# marker must be replaced by a video id before this string is a usable
     * address.
     */
    public static final String YOUTUBE_THUMB_REQUEST = "http://i.ytimg.com/vi/#YouTubeId#/hqdefault.jpg";
	
	// CONTANTS
	public static final String DEBUG_TAG = "MagPlayer5";
	public static final String EMPTY = "";
	
	/**
	 * A single U+FEFF char, which decoding UTF-8 text leaves at the start when the file begins
	 * with a byte order mark.
	 */
	public static final String UTF8_BOM = "\uFEFF";

	
	public static final String TRAIL_INIT_LOAD = "init";
	public static final String TRAIL_PUBLICATION = "pblc";
	public static final String TRAIL_PACKAGE = "pckg";
	
	public static final String CATEGORY_DEFAULT = "";
	public static final String CATEGORY_URL_PARAM = "&cat=";
	
    // FOLDER STRUCTURE
	public static final String PACKAGE_ROOT = "/" + PACKAGE_IDENT + ".zennevel.v2/";
	/**
	 * Holds only the folder suffix with no slashes; the two roots below extend PACKAGE_ROOT and
	 * keep its leading and trailing slash, so a file name can be appended directly.
	 */
	public static final String delete_PACKAGE_FOLDER = "zennevel.v2";
	public static final String delete_MISC_ROOT = PACKAGE_ROOT + "misc/";
	public static final String delete_STATS_ROOT = PACKAGE_ROOT + "stats/";
	
	// HEADER TYPES
	public static final int HEADER_DISABLED = -1;
	/**
	 * -1 disables the header; 0 and 1 only choose whether it is visible at start. The toolbar
	 * codes below follow the same scheme.
	 */
	public static final int HEADER_HIDE_ON_START = 0;
	public static final int HEADER_SHOW_ON_START = 1;
	
	// TOOL BAR TYPES
	public static final int TOOLBAR_DISABLED = -1;
	public static final int TOOLBAR_HIDE_ON_START = 0;
	public static final int TOOLBAR_SHOW_ON_START = 1;
	
	// PRELOAD PAGES TYPES
	public static final int PRELOAD_PAGES = 3;
	
	// OBJECT TYPES
	public static final int LINK_TYPE_RECT = 1;
	/**
	 * Numbered in the same order as the RectLink, PolyLink and ShapeLink tags.
	 */
	public static final int LINK_TYPE_POLY = 2;
	public static final int LINK_TYPE_SHAPE = 3;
	
	// LINK STATES
	public static final byte LINK_STATUS_NORMAL = 1;
	/**
	 * Declared as byte, so they fit a byte field without a cast.
	 */
	public static final byte LINK_STATUS_ACTIVE = 2;
	public static final byte LINK_STATUS_ROLLOVER = 3; 
	
	// TRANSPARENT COLOR
	public static final int TRANSPARENT_COLOR = 0xFF000000;
	
	// LINK ACTIONS
	public static final int LINK_ACTION_NONE = 0;
	/**
	 * Actions run 0 to 11 with no gaps.
	 */
	public static final int LINK_ACTION_GO = 1;
	public static final int LINK_ACTION_HTTP = 2;
	public static final int LINK_ACTION_EMAIL = 3;
	public static final int LINK_ACTION_GALLERY = 4;
	public static final int LINK_ACTION_SHOW_OBJECT = 5;
	public static final int LINK_ACTION_LAYER_SHOW_OBJECT = 6;
	public static final int LINK_ACTION_POPUP = 7;
	public static final int LINK_ACTION_AUDIO = 8;
	public static final int LINK_ACTION_TEXTBOX = 9;
	public static final int LINK_ACTION_OPEN_PUBLICATION = 10;
	public static final int LINK_ACTION_EXIT_PUBLICATION = 11;

	// LINK BORDER
	public static final int BORDER_LINK_CURVE_RADIUS = 5;
	public static final int BORDER_LINK_WIDTH = 5;
	
	// LINK BORDER ACTION GO
	public static final int BORDER_LINK_ACTION_GO_ALPHA = 0x4C;
	/**
	 * Colour values carry no alpha byte; opacity is kept in the paired ALPHA constant, here 0x4C,
	 * which is 76 of 255, about 30 percent. GO and GALLERY share one colour, EMAIL and HTTP
	 * another.
	 */
	public static final int BORDER_LINK_ACTION_GO = 0x009900;
	
	// LINK BORDER ACTION GALLERY
	public static final int BORDER_LINK_ACTION_GALLERY_ALPHA = 0x4C;
	public static final int BORDER_LINK_ACTION_GALLERY = 0x009900;
	
	// LINK BORDER ACTION EMAIL
	public static final int BORDER_LINK_ACTION_EMAIL_ALPHA = 0x4C;
	public static final int BORDER_LINK_ACTION_EMAIL = 0x0066CC;
	
	// LINK BORDER ACTION HTTP
	public static final int BORDER_LINK_ACTION_HTTP_ALPHA = 0x4C;
	public static final int BORDER_LINK_ACTION_HTTP = 0x0066CC;
	
	// LINK BORDER ACTION NONE
	public static final int BORDER_LINK_ACTION_NONE_ALPHA = 0x7F;
	/**
	 * The NONE border uses 0x7F, 127 of 255, about half opacity, stronger than the 0x4C of the
	 * other borders.
	 */
	public static final int BORDER_LINK_ACTION_NONE = 0xFF9900;
	
	// LINK FILL ACTION GO
	public static final int FILL_LINK_ACTION_GO_ALPHA = 0x19;
	/**
	 * Fill alphas of 0x19, 25 of 255, about 10 percent, keep fills lighter than borders; the NONE
	 * fill uses 0x4C instead.
	 */
	public static final int FILL_LINK_ACTION_GO = 0x009900;
	
	// LINK FILL ACTION GALLERY
	public static final int FILL_LINK_ACTION_GALLERY_ALPHA = 0x19;
	public static final int FILL_LINK_ACTION_GALLERY = 0x009900;
	
	// LINK FILL ACTION EMAIL
	public static final int FILL_LINK_ACTION_EMAIL_ALPHA = 0x19;
	public static final int FILL_LINK_ACTION_EMAIL = 0x0066CC;
	
	// LINK FILL ACTION HTTP
	public static final int FILL_LINK_ACTION_HTTP_ALPHA = 0x19;
	public static final int FILL_LINK_ACTION_HTTP = 0x0066CC;
	
	// LINK FILL ACTION NONE
	public static final int FILL_LINK_ACTION_NONE_ALPHA = 0x4C;
	public static final int FILL_LINK_ACTION_NONE = 0xFF9900;
	
	// INTERPOLATOR
	public static final int INTERPOLATOR_DEFAULT = 1;
	/**
	 * DEFAULT and LINEAR are both 1, so a switch statement cannot list both as separate cases.
	 */
	public static final int INTERPOLATOR_LINEAR = 1;
	public static final int INTERPOLATOR_ACCELERATE = 2;
	public static final int INTERPOLATOR_DECELERATE = 3;
	public static final int INTERPOLATOR_ACCELERATE_DECELERATE = 4;
	public static final int INTERPOLATOR_ANTICIPATE = 5;
	public static final int INTERPOLATOR_OVERSHOT = 6;
	public static final int INTERPOLATOR_BOUNCE = 7;
	public static final int INTERPOLATOR_CYCLE = 8;
	public static final int INTERPOLATOR_ANTICIPATE_OVERSHOT = 9;
	

	/**
	 * There is no 0 value; anything other than 1 or -1 matches neither constant.
	 */
	public static final int SCROLLBAR_DISABLED = -1;
	public static final int SCROLLBAR_ENABLED = 1;
	
	// HIDE/SHOW
	public static final String HIDE = "hide";
	public static final String SHOW = "show";
	
	/**
	 * Both strings hold key=value settings separated by '#' and '$'; show starts at alpha 0 and
	 * ends at 100, hide ends at 0, each with time=0.2.
	 */
	public static final String DEFAULT_SHOW_ANIMATION = "alphaset=0#alphato=100$time=0.2"; 
	public static final String DEFAULT_HIDE_ANIMATION = "delay=0#alphato=0$time=0.2"; 
	public static final String DEFAULT_SCREEN_POSTION = "tl";
	
	// BROWSER
	public static final int SWIPE_VERTICAL = 1;
	public static final int SWIPE_HORIZONATAL = 2;
	
	// FRONTEND
	public static final int FRONTEND_VIEW_SPLASH = 0;
	public static final int FRONTEND_VIEW_GRID = 1;
	public static final int FRONTEND_VIEW_LIST = 2;
	public static final int FRONTEND_VIEW_LANDING_PAGE = 3;
	public static final int FRONTEND_VIEW_AUTHENTICATE = 4;
	public static final int FRONTEND_VIEW_SHOW_LOGIN = 5;
	
	public static final int PACKAGE_TYPE_PUBLIC = 0;
	public static final int PACKAGE_TYPE_NEXUS = 1;
	
	/**
	 * Starts and ends with '&' so it can sit between two existing query parameters.
	 */
	public static final String FORCE_RESPONSE_OK = "&ok=true&";
	public static final String PICTURE_ORDER_TOP = "top";
	public static final String PICTURE_ORDER_XML = "xml";
	
	// INTERNAL RETURN VALUES
	public static final int ACTION_GO_NUMBER = 0;
	/**
	 * Relative moves are 1 to 5, an absolute page number is 0, and -1 marks an action that was not
	 * recognised.
	 */
	public static final int ACTION_GO_NEXT_MAIN = 1;
	public static final int ACTION_GO_NEXT = 2;
	public static final int ACTION_GO_PREV_MAIN = 3;
	public static final int ACTION_GO_PREV = 4;
	public static final int ACTION_GO_MAIN = 5;
	public static final int ACTION_GO_UNKNOWN = -1;
	
	// PICTURE STATUS
	public static final int PICTURE_STATUS_VOID = 0;
	/**
	 * Ordered from no picture, through loading, to loaded.
	 */
	public static final int PICTURE_STATUS_LOADING = 1;
	public static final int PICTURE_STATUS_LOADED = 2;
	
	// THUMB TYPE
	public static final int GET_THUMB = 0x01;
	public static final int GET_CANVAS = 0x02;
	
	// PLAYER EVENTS
	public static final int EVENT_ON_EXIT_PUBLICATION = 0x01;
	
	// SCROLL OPTIONS
	public static final int SCROLL_DISABLED = -1;
	/**
	 * BOTH is 3, equal to HORIZONTAL | VERTICAL (1 | 2); LEGACY 0 and DISABLED -1 are separate
	 * modes.
	 */
	public static final int SCROLL_LEGACY = 0;
	public static final int SCROLL_HORIZONTAL = 1;
	public static final int SCROLL_VERTICAL = 2;
	public static final int SCROLL_BOTH = 3;
	
	// ACTIVITIES
	public static final int ACTIVITY_GALLERY_FULL = 0x01;
	/**
	 * Request codes stay small (1 to 7, then 10001 and 10002), apart from the ACTIVITY_RESULT
	 * codes in the 1000001 to 1000099 range.
	 */
	public static final int ACTIVITY_BROWSER = 0x02; 
	public static final int ACTIVITY_SEARCH = 0x03;
	public static final int ACTIVITY_PLAYER = 0x04;
	public static final int ACTIVITY_TEXT_SEARCH = 0x05;
	public static final int ACTIVITY_INFINITY = 0x06;
	public static final int ACTIVITY_NEWSSTAND_ACCOUNT = 0x07;
	
	public static final int ACTIVITY_PURCHASE_REQUEST = 10001;
	public static final int ACTIVITY_INSTALLER = 10002;
	
    // MIME TYPE
	public static final int MIME_TYPE_UNKNOWN = -1;
	public static final int MIME_TYPE_JPEG = 0x01;

	// GALLERY IMAGE VIEW MODE
	public static final int GALLERY_VIEW_MODE_MASK = 0x01;
	public static final int GALLERY_VIEW_MODE_ORIGINAL = 0x02;
	
	// GALLERY THUMBNAIL DIMENSIONS
	public static final int GALLERY_THUMB_DIMENSION_SMALL = 0x01;
	public static final int GALLERY_THUMB_DIMENSION_MEDIUM = 0x02;
	public static final int GALLERY_THUMB_DIMENSION_BIG = 0x03;
	
	public static final int LOW_RES_UPPER_LIMIT = 1000;
	
	// GALLERY IMAGE SIZES
	public static final int GALLERY_IMAGE_THUMB = 0x01;
	public static final int GALLERY_IMAGE_NORMAL = 0x02;
	public static final int GALLERY_IMAGE_BIG = 0x03;
	
    // NEW VERSION ACTIONS codes
	public static final int NEW_VERSION_ACTION_NONE = 0x00;
	public static final int NEW_VERSION_ACTION_INFO_ONLY = 0x01;
	public static final int NEW_VERSION_ACTION_MANDATORY = 0x02;
	public static final int NEW_VERSION_ACTION_CHOICE = 0x03;
	
	// INTERNAL VERSION result codes
	public static final int ACTIVITY_RESULT_UNDEFINED = 1000099;
	/**
	 * The result codes are split over two groups, yet together 1000001 to 1000006 stay distinct,
	 * with 1000099 for an undefined result.
	 */
	public static final int ACTIVITY_RESULT_CLEAR_CACHE = 1000001;
	public static final int ACTIVITY_RESULT_EXIT_PUBLICATION = 1000004;
	public static final int ACTIVITY_RESULT_UPDATE = 1000006;
	
	// INTERNAL APP result codes
	public static final int ACTIVITY_RESULT_DOWNLOAD = 1000002;
	public static final int ACTIVITY_RESULT_OPEN_PUBLICATION = 1000003;
	public static final int ACTIVITY_RESULT_NOTIFICATIONS = 1000005;
	
	// PACKAGE TYPES
	public static final int STATUS_NUMBER_REVIEW = 1001;
	/**
	 * REVIEW is 1001, well away from 1 and 2.
	 */
	public static final int STATUS_NUMBER_NORMAL = 1;
	public static final int STATUS_NUMBER_TOKEN = 2;

	/**
	 * Basic states are 0 to 3, purchases 100 and 101, and teaser 200, so a range check such as
	 * status >= STATUS_PURCHASED also matches STATUS_TEASER.
	 */
	public static final int STATUS_NOT_ALLOWED = +0;
	public static final int STATUS_FREE = +1;
	public static final int STATUS_LOCKED = +2;
	public static final int STATUS_PAYABLE = +3;
	public static final int STATUS_PURCHASED = +100;
	public static final int STATUS_PURCHASED_EXTERNAL = +101;
	public static final int STATUS_TEASER = +200;
	
	// AUDIO
	public static final int AUDIO_STREAM_ONLY = 0;
	/**
	 * Audio and video use the same 0 to 2 numbering for stream, download and embedded.
	 */
	public static final int AUDIO_DOWNLOAD = 1;
	public static final int AUDIO_EMBEDED = 2;
	
	// VIDEO
	public static final int VIDEO_STREAM_ONLY = 0;
	public static final int VIDEO_DOWNLOAD = 1;
	public static final int VIDEO_EMBEDED = 2;
	
	// PICTURE DATA
	public static final int DATA_SINGLE_CHOICE = 1;
	public static final int DATA_MULTY_CHOICE = 2;
	public static final int DATA_UNDEFINED = 0;
	public static final String DATA_SINGLE_CHOICE_PREFIX = "scdata";
	public static final String DATA_MULTY_CHOICE_PREFIX = "mcdata";
	public static final String DATA_SENDER_PREFIX = "DataCollectionSender";
	
	/**
	 * The download URL ends in '?', so its parameters are appended with no extra separator.
	 */
	public static final String TEXT_SEARCH_REQUEST = ROOT_URL + "editionFlashFiles/search.asp?sg=android";
	public static final String TEXT_SEARCH_DOWNLOAD = ROOT_URL + "requests/s_xml_ipad.asp?";
	
	public static final String STATISTICS_URL = "https://stat.digital-publisher.example/app_stat/stat.android.php?st=";
	/**
	 * Both statistics URLs are the same string and end in "st=", so the value follows directly.
	 */
	public static final String STATISTICS_URL_POST = "https://stat.digital-publisher.example/app_stat/stat.android.php?st=";
	
	public static final int STATS_PAGE_OPEN_UNDEFINED = 0;
	/**
	 * 180 to 182 record how a page was opened; 0 is undefined and -1 marks an opening to skip.
	 */
	public static final int STATS_PAGE_OPEN_SWIPE = 180;
	public static final int STATS_PAGE_OPEN_TOOLBAR = 181;
	public static final int STATS_PAGE_OPEN_LINK = 182;
	public static final int STATS_PAGE_OPEN_IGNORE = -1;
	
	// PREFS
	public static final String PREFS_SAVE_PUSH_NOTIFICATION_KEY = "push";
	
	// PACKAGE AND VERSION INFORMATION RETURN VALUES
	public static final int NOTIFICATIONS_UNKNOWN = -1;
	/**
	 * This group and the one below both use 0 to 2 with different meanings, so 0 is UNAVAILABLE
	 * here but DISABLED there.
	 */
	public static final int NOTIFICATIONS_UNAVAILABLE = 0;
	public static final int NOTIFICATIONS_ALLOWED = 1;
	public static final int NOTIFICATIONS_DISALLOWED = 2;
	
	public static final int NOTIFICATIONS_DISABLED = 0;
	public static final int NOTIFICATIONS_USER_CONSENT_REQUIRED = 1;
	public static final int NOTIFICATIONS_FORCED = 2;
	
	public static final int SOURCE_TYPE_JPG = 0;
	public static final int SOURCE_TYPE_PDF = 1;
	public static final int SOURCE_TYPE_INFINITY = 2;
	
	// GALLERY TRANSITION EFFECT
	public static final int GALLERY_TRANSITION_EFFECT_PHOTO = 1;
	
	// INFINITY DEFINES
	public static final int ZOOM_TYPE_DEFAULT = 0;
	/**
	 * 0 is the default, -1 turns zoom off, and 1 and 2 pick the zoom source.
	 */
	public static final int ZOOM_TYPE_DISABLED = -1;
	public static final int ZOOM_TYPE_PDF = 1;
	public static final int ZOOM_TYPE_HD = 2;
	
	public static final int INITIAL_DOWNLOAD_NONE = 0;
	public static final int INITIAL_DOWNLOAD_MANDATORY = 1;
	public static final int INITIAL_DOWNLOAD_CHOICE = 2;

	public static final int DOWNLOAD_ALL_DISABLED = 0;
	public static final int DOWNLOAD_ALL_ENABLED = 1;
	public static final int DOWNLOAD_ALL_ALERT_USER = 2;
    
	// NEW SUBPAGE ARROW OPTIONS
	public static final int CUSTOM_RESOURCE_SUBPAGE_ARROW = 0x01;
	/**
	 * String options compared by value, unlike the integer resource flag above.
	 */
	public static final String SUBPAGE_ARROW_DEFAULT = "default";
	public static final String SUBPAGE_ARROW_NONE = "none";
	
	// NEW SUBPAGE TRANSITIONS
	public static final int SUBPAGE_TRANSITION_DEFAULT = 1;
	/**
	 * DEFAULT and SWIPE are both 1, so a switch statement cannot list both as separate cases.
	 */
	public static final int SUBPAGE_TRANSITION_SWIPE = 1;
	public static final int SUBPAGE_TRANSITION_FADE_IN = 2;
	
	// NEW ORIENTATIONS
	public static final int SCREEN_ORIENTATION_OFF = -1;
	/**
	 * -1 leaves orientation unset; 1 and 2 choose landscape or portrait.
	 */
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 1;
	public static final int SCREEN_ORIENTATION_PORTRAIT = 2;
	
}
