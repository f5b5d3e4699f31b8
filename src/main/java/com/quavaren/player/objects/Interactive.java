/*
 * Models the interactive content of a set of pages. The model has one Page per page, and each Page
 * keeps arrays of photo galleries, pictures, videos, YouTube clips, audios and text boxes. Each
 * Page also has an entry map that turns a (type, id) pair into an index. Pages are created by the
 * constructor, but every content array stays null until its allocate method runs, and the length
 * getters read the arrays directly. Page numbers from callers are 1-based over the 0-based page
 * array. A separate ordered map records ids by file path through md5Add and md5Find.
 */
package com.quavaren.player.objects;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Interactive {

    /**
     * Indexed from 0, while pageContainPictures takes a 1-based page number, so page 1 is page[0].
     */
    public Page[] page;
    /**
     * Numeric kind codes for interactive objects: 1 to 7 for the kinds, with 99 set apart as the
     * invalid marker.
     */
    public static final int INTERACTIVE_INVALID = 99;
    public static final int INTERACTIVE_PHOTO_GALLERY = 1;
    public static final int INTERACTIVE_PICTURE = 2;
    public static final int INTERACTIVE_VIDEO = 3;
    public static final int INTERACTIVE_YOUTUBE = 4;
    public static final int INTERACTIVE_AUDIO = 5;
    public static final int INTERACTIVE_SWIPE_GALLERY = 6;
    public static final int INTERACTIVE_TEXTBOX = 7;

    /**
     * Keyed by file path with an id as the value; LinkedHashMap keeps insertion order.
     */
    private LinkedHashMap<String, Integer> md5;


    /**
     * Creates every Page up front so page[i] is never null. A size of 0 gives an empty model, and
     * a negative size throws NegativeArraySizeException.
     */
    public Interactive(int size) {
        this.page = new Page[size];
        for (int i = 0; i < size; i++) {
            this.page[i] = new Page();
        }
        // Ten is only the starting capacity; the map grows past it.
        md5 = new LinkedHashMap<String, Integer>(10);
    }

    /**
     * Scans pages in order and returns at the first one whose animatedPictures counter is above 0.
     * With no pages, or all counters at 0, the result is false.
     */
    public boolean containsAnimations() {
        for (int i = 0; i < page.length; i++) {
            if (page[i].animatedPictures > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * pageN 1 checks page[0]; a pageN of 0 or above the page count throws
     * ArrayIndexOutOfBoundsException. Pictures that were never allocated count as none.
     */
    public boolean pageContainPictures(int pageN) {
        return !page[pageN - 1].isEmptyPictures();
    }

    //------------------------------------------------------------------------
    // Model
    //
    public class Page {
        /**
         * Slot positions in cachedLengths for the non-swipe and swipe gallery counts.
         */
        private static final int PHOTO = 0;
        private static final int SWIPE = 1;

        public EntryMap[] map;
        public PhotoGallery[] photoGallery;
        public Picture[] pictures;
        public Audio[] audios;
        public Video[] videos;
        public YouTube[] youtubes;
        public TextBox[] textboxes;
        /**
         * -1 marks a count not yet computed. Once a slot is set, neither getter recomputes it, so
         * fill photoGallery and each swipeenabled flag before the first call.
         */
        public int[] cachedLengths = new int[]{-1, -1};

        public boolean hasPreloadedPictures;
        /**
         * containsAnimations treats any value above 0 as an animated page.
         */
        public int animatedPictures = 0;

        // Map containing PictureID;
        private List<Integer> picturesMap = new ArrayList<Integer>();


        //----[Entry Map]--------------------------------------------------------------------------
        public void allocateEntryMap(int size) {
            // Slots start null and nothing here fills them; getIndexOf reads map[i].type on every
            // slot it reaches, so each entry must be set before a lookup.
            this.map = new EntryMap[size];
        }

        //----[checks]------------------------------------------------------------------------------
        public boolean atLeastOneNotEmpty() {
            // ORs the seven emptiness checks, each of which tolerates a null array, so a page with
            // nothing allocated returns false; evaluation stops at the first non-empty kind.
            return (!isEmptyPhotoGallery() || !isEmptyPictures() || !isEmptyVideos() || !isEmptyYouTubes()
                    || !isEmptyAudios() || !isEmptySwipeGallery() || !isEmptyTextboxes());
        }

        //----[PhotoGallery]-----------------------------------------------------------------------
        public void allocatePhotoGallery(int size) {
            // Each new PhotoGallery starts with data null, which the swipe count treats as not
            // swipe-enabled.
            this.photoGallery = new PhotoGallery[size];
            for (int i = 0; i < size; i++) {
                this.photoGallery[i] = new PhotoGallery();
            }
        }

        /**
         * Counts swipe and non-swipe galleries together; throws NullPointerException if
         * photoGallery was never allocated.
         */
        public int getPhotoGalleryTotalLength() {
            return this.photoGallery.length;
        }

        /**
         * Derived as total minus swipe count: with 5 galleries of which 2 have swipeenabled, it
         * caches and returns 3. It calls getSwipeGalleryLength, so both slots are filled after the
         * first call.
         */
        public int getPhotoGalleryLength() {
            if (cachedLengths[PHOTO] == -1) {
                cachedLengths[PHOTO] = (this.photoGallery.length - getSwipeGalleryLength());
            }
            return cachedLengths[PHOTO];
        }

        /**
         * Counts galleries that are non-null, have data and have swipeenabled set; null entries or
         * null data count as non-swipe. The result goes into cachedLengths[SWIPE] and is reused
         * afterwards.
         */
        public int getSwipeGalleryLength() {
            int result;
            if (cachedLengths[SWIPE] == -1) {
                result = 0;
                for (int i = 0; i < this.photoGallery.length; i++) {
                    if (this.photoGallery[i] != null && this.photoGallery[i].data != null && this.photoGallery[i].data.swipeenabled) {
                        result++;
                    }
                }
                cachedLengths[SWIPE] = result;
            } else {
                result = cachedLengths[SWIPE];
            }
            return result;
        }

        /**
         * The null test runs first so the length getters, which read photoGallery.length, never
         * see a null array; a page whose galleries are all swipe-enabled counts as empty here.
         */
        public boolean isEmptyPhotoGallery() {
            return (this.photoGallery == null || this.getPhotoGalleryLength() == 0);
        }

        /**
         * Same null guard; true when no gallery has swipeenabled set.
         */
        public boolean isEmptySwipeGallery() {
            return (this.photoGallery == null || this.getSwipeGalleryLength() == 0);
        }

        //----[Pictures]---------------------------------------------------------------------------
        public void allocatePictures(int size) {
            // Replaces any earlier pictures array with size new Picture objects; picturesMap is
            // left as it was.
            this.pictures = new Picture[size];
            for (int i = 0; i < size; i++) {
                this.pictures[i] = new Picture();
            }

        }

        /**
         * No null guard; isEmptyPictures is the null-tolerant check to call first.
         */
        public int getPicturesLength() {
            return pictures.length;
        }

        public boolean isEmptyPictures() {
            return (this.pictures == null || this.pictures.length == 0);
        }

        /**
         * True only when index is below the array length and that slot is non-null. A negative
         * index still throws, as does a pictures array never allocated.
         */
        public boolean checkPicture(int index) {
            boolean result = false;
            if (index < pictures.length) {
                if (this.pictures[index] != null) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Appends without a duplicate check, so list positions follow insertion order.
         */
        public void addToPicturesMap(int pictureId) {
            picturesMap.add(pictureId);
        }

        /**
         * The int is boxed, so List.indexOf compares by value and returns the first matching
         * position or -1. Example: after adding 40 then 12, asking for 12 returns 1.
         */
        public int getIndexofPicture(int pictureId) {
            return picturesMap.indexOf(pictureId);
        }

        //----[Videos]-----------------------------------------------------------------------------
        public void allocateVideos(int size) {
            this.videos = new Video[size];
            for (int i = 0; i < size; i++) {
                this.videos[i] = new Video();
            }

        }

        /**
         * No null guard; call only after allocateVideos.
         */
        public int getVideosLength() {
            return videos.length;
        }

        /**
         * An array allocated with size 0 also counts as empty.
         */
        public boolean isEmptyVideos() {
            return (this.videos == null || this.videos.length == 0);
        }

        //------[YouTubes]----------------------------------------------------------------------------
        public void allocateYouTubes(int size) {
            this.youtubes = new YouTube[size];
            for (int i = 0; i < size; i++) {
                this.youtubes[i] = new YouTube();
            }

        }

        public boolean isEmptyYouTubes() {
            return (this.youtubes == null || this.youtubes.length == 0);
        }

        //------[Audios]--------------------------------------------------------------------------------
        public void allocateAudios(int size) {
            this.audios = new Audio[size];
            for (int i = 0; i < size; i++) {
                this.audios[i] = new Audio();
            }

        }

        public boolean isEmptyAudios() {
            return (this.audios == null || this.audios.length == 0);
        }

        //------[Textboxes]--------------------------------------------------------------------------------
        public void allocateTextboxes(int size) {
            this.textboxes = new TextBox[size];
            for (int i = 0; i < size; i++) {
                this.textboxes[i] = new TextBox();
            }

        }

        public boolean isEmptyTextboxes() {
            return (this.textboxes == null || this.textboxes.length == 0);
        }

        //----[getIndexOf of]------------------------------------------------------------------------
        public int getIndexOf(int referer, int refererId) {
            // Linear scan for the first entry whose type equals referer and id equals refererId,
            // returning its stored index. A null map or no match gives -1. Example: entries
            // (0,3,8) and (1,3,9) with referer 3 and refererId 9 return 1.
            for (int i = 0; map != null && i < map.length; i++) {
                if (((map[i].type == referer) && (map[i].id == refererId))) {
                    return map[i].index;
                }
            }
            return -1;
        }
    }

    /**
     * A repeated path replaces the earlier id but keeps its original place in iteration order.
     */
    public void md5Add(String filePath, int id) {
        md5.put(filePath, id);
    }

    /**
     * For a path never added, get returns null and unboxing it to int throws NullPointerException.
     */
    public int md5Find(String filePath) {
        return md5.get(filePath);
    }


    //------------------------------------------------------------------------
    // Utility data category
    //

    public static class SearchMap {
        public int type;
        public int id;

        public SearchMap(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /**
     * One entry-map row; index is what getIndexOf returns when both type and id match.
     */
    public static class EntryMap {
        public int index;
        public int type;
        public int id;

        public EntryMap(int index, int type, int id) {
            this.index = index;
            this.type = type;
            this.id = id;
        }
    }

    //---------------------------------------------------------------------
    // Interactive Model
    //

    public static class TextBox {
        public int x;
        public int y;
        public int width;
        public int height;
        public boolean statistics;
        public int id;
        public String devName;
        public String file;
        public String settings;
        public String content;
        public String path;
        public boolean preload;

    }

    public static class Audio {
        public int x;
        public int y;
        public int width;
        public int height;
        public String devName;
        public boolean statistics;
        public boolean autoplay;
        public boolean repeat;
        public boolean invisible;
        public boolean connect;
        public String path;
        public int id;

    }

    public static class YouTube {
        public int x;
        public int y;
        public String devName;
        public boolean statistics;
        public boolean autoPlay;
        public boolean repeat;
        public boolean connect;
        public int width;
        public int height;
        public String path;
        public String image;
        public int id;
    }

    public static class Video {
        public int x;
        public int y;
        public String devName;
        public boolean statistics;
        public boolean autoPlay;
        public boolean connect;
        public int width;
        public int height;
        public String path;
        public String image;
        public int id;
    }

    /**
     * The three checks below read animShow and animHide directly, so both must be non-null strings
     * before they are called.
     */
    public static class Picture {
        public int x;
        public int y;
        public int width;
        public int height;
        public boolean connect;
        public String path;
        public boolean preload;
        public int id;
        public String type;
        public boolean statistics;
        public boolean closeOnClick;
        public int xmlOrder;
        public String ontop;
        public String order;
        public String devName;
        public boolean attached;

        // scrolling
        public int scrollable;
        public int scrollbar;
        public String scrollpos;

        // animations
        public String animShow;
        public String animHide;

        public Point animationAnchor;

        /**
         * True only when the picture is not connected and animShow is empty: connect false with
         * animShow "" gives true, while any show animation gives false.
         */
        public boolean showOnCreate() {
            return (!connect && animShow.equals(""));
        }

        /**
         * False only when both animShow and animHide are empty; either one being set is enough.
         */
        public boolean haveAnimations() {
            return !(animShow.equals("") && animHide.equals(""));
        }

        /**
         * Matches "mask" anywhere inside animShow, not only as the whole value.
         */
        public boolean isMasked() {
            return animShow.contains("mask");
        }
    }


    public static class PhotoGallery {
        public int x;
        public int y;
        public int width;
        public int height;
        public boolean statistics;
        public int size;
        public int id;
        /**
         * Stays null until assigned; getSwipeGalleryLength skips galleries without it.
         */
        public PhotoGalleryData data;
        public String xmlPath;
        public String devName;
    }


    /**
     * An inner, non-static class, so each instance needs an enclosing Interactive to be created.
     */
    public class PhotoGalleryData {
        public int width;
        public int height;
        public int viewMode;
        public int transitionEffect;
        public float time;
        public boolean showThumbs;
        public String albumTitle;
        public String albumDesc;
        public int thumbDimension;
        public boolean showDescText;
        public boolean showNavigation;
        public boolean showFullScreenButton;
        public boolean swipeenabled;
        public boolean linksPresent;
        public int bgColor;
        public String template;
        public PhotoGalleryImages[] images;

        /**
         * Replaces images with size new entries, each an inner-class instance tied to the same
         * enclosing Interactive.
         */
        public void allocatePhotoGalleryImages(int size) {
            this.images = new PhotoGalleryImages[size];
            for (int i = 0; i < size; i++) {
                this.images[i] = new PhotoGalleryImages();
            }

        }
    }

    public class PhotoGalleryImages {
        public int mediaId;
        public String thumb;
        public String img;
        public String big;
        public int id;
        public String title;
        public String link;
        public String description;
    }
}
