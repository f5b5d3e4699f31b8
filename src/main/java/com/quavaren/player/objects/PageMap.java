/*
 * Keeps navigation data for each page over a 0-based PageData array, addressed by 1-based page
 * numbers. The data covers next, previous, up, down, parent, sub-page transition, stage, titles
 * and flags. The constructor sizes the array but leaves every slot null, so each PageData must be
 * created and stored in pages before any accessor touches that page. setPageIdent also records a
 * reverse mapping from page ident to page number, read by pageIdentToId.
 */
package com.quavaren.player.objects;

import java.util.LinkedHashMap;

public class PageMap {
    /**
     * Filled only by setPageIdent; if one ident is set for two pages, it maps to the later one.
     */
    private LinkedHashMap<Integer, Integer> pageIdentMap;
    public PageData[] pages;
    /**
     * Sentinel -1, returned by the guarded getters and stored for a page with no parent or stage.
     */
    public static final int UNDEFINED = -1;
    public static final int NO_PAGE_ID = -1;
    private int mainPageCount;

    /**
     * Every slot in pages starts null.
     */
    public PageMap(int pageN) {
        pages = new PageData[pageN];
        pageIdentMap = new LinkedHashMap<Integer, Integer>(pageN);

    }


    /**
     * pageN 0 or below, or a null pages array, gives UNDEFINED; a pageN above the page count or an
     * empty slot still throws.
     */
    public int getNext(int pageN) {
        if (pageN > 0 && pages != null) {
            return pages[pageN - 1].next;
        } else {
            return UNDEFINED;
        }
    }

    public int getPrev(int pageN) {
        if (pageN > 0 && pages != null) {
            return pages[pageN - 1].prev;
        } else {
            return UNDEFINED;
        }
    }

    public int getUp(int pageN) {
        if (pageN > 0 && pages != null) {
            return pages[pageN - 1].up;
        } else {
            return UNDEFINED;
        }
    }

    public int getDown(int pageN) {
        if (pageN > 0 && pages != null) {
            return pages[pageN - 1].down;
        } else {
            return UNDEFINED;
        }
    }

    public int getSubPageTransition(int pageN) {
        if (pageN > 0 && pages != null) {
            return pages[pageN - 1].subPageTransition;
        } else {
            return UNDEFINED;
        }
    }


    /**
     * Unlike getNext there is no guard: pageN 0 throws ArrayIndexOutOfBoundsException.
     */
    public int getParent(int pageN) {
        return pages[pageN - 1].parent;
    }

    /**
     * True for any parent value other than -1.
     */
    public boolean haveParent(int pageN) {
        return pages[pageN - 1].parent != UNDEFINED;
    }


    public void setPrev(int pageN, int prev) {
        pages[pageN - 1].prev = prev;
    }

    public void setSubPageTransition(int pageN, int value) {
        pages[pageN - 1].subPageTransition = value;
    }


    public void setNext(int pageN, int next) {
        pages[pageN - 1].next = next;
    }

    public void setDown(int pageN, int down) {
        pages[pageN - 1].down = down;
    }

    public void setUp(int pageN, int up) {
        pages[pageN - 1].up = up;
    }

    public void setChildren(int pageN) {
        pages[pageN - 1].children = true;
    }

    public void unsetChildren(int pageN) {
        pages[pageN - 1].children = false;
    }

    /**
     * Nothing here clears hidden once it is set.
     */
    public void setHidden(int pageN) {
        pages[pageN - 1].hidden = true;
    }

    public void setSpreads(int pageN) {
        pages[pageN - 1].spreads = true;
    }

    public boolean haveChildren(int pageN) {
        return pages[pageN - 1].children;
    }

    public boolean isHidden(int pageN) {
        return pages[pageN - 1].hidden;
    }

    public void setStage(int pageN, int stage) {
        pages[pageN - 1].stage = stage;
    }

    public void setParent(int pageN, int parent) {
        pages[pageN - 1].parent = parent;
    }

    /**
     * Only -1 is guarded; pageN 0 still throws. A page whose stage was never set also returns -1,
     * from the PageData constructor.
     */
    public int getStage(int pageN) {
        if (pageN != UNDEFINED) {
            return pages[pageN - 1].stage;
        }
        return UNDEFINED;
    }

    public void setSwipeUpDisabled(int pageN, boolean value) {
        pages[pageN - 1].swipeUpDisabled = value;
    }


    public void setSwipeDownDisabled(int pageN, boolean value) {
        pages[pageN - 1].swipeDownDisabled = value;
    }


    public boolean swipeUpIsDisabled(int pageN) {
        return pages[pageN - 1].swipeUpDisabled;
    }

    public boolean swipeDownIsDisabled(int pageN) {
        return pages[pageN - 1].swipeDownDisabled;
    }


    /**
     * Writes the ident into the page and into the reverse map together, so pageIdentToId can find
     * the page afterwards.
     */
    public void setPageIdent(int pageN, int pageIdent) {
        this.pages[pageN - 1].pageIdent = pageIdent;
        pageIdentMap.put(pageIdent, pageN);
    }

    public void setPageTitle(int pageN, String title) {
        this.pages[pageN - 1].title = title;
    }

    /**
     * An ident never passed to setPageIdent makes get return null, and unboxing it throws
     * NullPointerException.
     */
    public int pageIdentToId(int pageIdent) {
        return pageIdentMap.get(pageIdent);
    }

    /**
     * Stored as given; nothing checks it against the length of pages.
     */
    public void setMainPageCount(int mainPageCount) {
        this.mainPageCount = mainPageCount;
    }

    public int getMainPageCount() {
        return mainPageCount;
    }

    public int getMainPageNumber(int pageN) {
        return pages[pageN - 1].actualPageNumber;
    }

    public int getsubPageIndex(int pageN) {
        return pages[pageN - 1].subPageIndex;
    }

    //----------------------------------------------------------
    // PageData Model
    //

    public class PageData {
        /**
         * Package-private fields, reached through PageMap's 1-based accessors.
         */
        int pageIdent;
        boolean swipeUpDisabled;
        boolean swipeDownDisabled;
        String title;
        int parent;
        int next;
        int prev;
        int up;
        int down;
        boolean children;
        boolean hidden;
        boolean spreads;
        int subPageTransition;
        int stage;
        int actualPageNumber;
        int subPageIndex;
        boolean layer;

        /**
         * Flags start false and stage at UNDEFINED; title stays null and pageIdent 0 until their
         * setters run.
         */
        public PageData(int parent, int next, int prev, int up, int down, int subPageTransition, int actualPageNumber, int subPageIndex) {
            this.parent = parent;
            this.next = next;
            this.prev = prev;
            this.up = up;
            this.down = down;
            this.children = false;
            this.hidden = false;
            this.spreads = false;
            this.subPageTransition = subPageTransition;
            this.stage = UNDEFINED;
            this.actualPageNumber = actualPageNumber;
            this.subPageIndex = subPageIndex;
            // Computed once: true when the page has a parent and transition code 2, e.g. parent 3
            // with transition 2. Later setParent or setSubPageTransition calls leave it unchanged.
            this.layer = this.parent != UNDEFINED && subPageTransition == 2;

        }

    }

    public boolean isLayer(int pageN) {
        return pages[pageN - 1].layer;
    }

}
