/*
 * Models clickable link areas per page and parses their style strings. A Links holds one Page per
 * page, each with optional arrays of rectangle, polygon and shape links. Each link keeps action
 * and value lists read by index, plus a list of related ids, exposed through the Link contract.
 * parseLinkStyle turns a comma-separated style string into a LinkStyle by dispatching each item on
 * its prefix to the normal, active, rollover, icon or radius settings. Anything not given keeps
 * the default.
 */
package com.quavaren.player.objects;

import android.graphics.PointF;

import java.util.List;

public class Links {

    /**
     * Prefixes that start each comma-separated item in a style string; parseLinkStyle matches them
     * with startsWith and parses the text after them.
     */
    public static final String STYLE_PARAM_NORMAL = "nlink_";
    public static final String STYLE_PARAM_ACTIVE = "nactive_";
    public static final String STYLE_PARAM_ROLLOVER = "nroll_";
    public static final String STYLE_PARAM_RADIUS = "nradius_";
    public static final String STYLE_PARAM_ICON = "nicon_";
    /**
     * One Page per page, indexed from 0.
     */
    public Page[] page;

    /**
     * Pages are created up front; their link arrays stay null until allocated, which isEmpty
     * relies on.
     */
    public Links(int size) {
        this.page = new Page[size];
        for (int i = 0; i < size; i++) {
            this.page[i] = new Page();
        }
    }

    public class Page {
        public RectLink[] rectLinks;
        public PolyLink[] polyLinks;
        public ShapeLink[] shapeLinks;

        /**
         * True only when no link array was allocated; an array allocated with size 0 makes the
         * page count as non-empty.
         */
        public boolean isEmpty() {
            return (rectLinks == null && polyLinks == null && shapeLinks == null);
        }

        /**
         * Replaces the array with size new RectLink objects whose lists and style are still null.
         */
        public void allocateRectLinks(int size) {
            this.rectLinks = new RectLink[size];
            for (int i = 0; i < size; i++) {
                this.rectLinks[i] = new RectLink();
            }

        }

        public void allocateShapeLinks(int size) {
            this.shapeLinks = new ShapeLink[size];
            for (int i = 0; i < size; i++) {
                this.shapeLinks[i] = new ShapeLink();
            }

        }

        public void allocatePolyLinks(int size) {
            this.polyLinks = new PolyLink[size];
            for (int i = 0; i < size; i++) {
                this.polyLinks[i] = new PolyLink();
            }

        }

        /**
         * These three length getters have no null guard and throw NullPointerException for an
         * unallocated array; check isEmpty or the validate methods first.
         */
        public int rectLinksLength() {
            return rectLinks.length;
        }

        public int polyLinksLength() {
            return polyLinks.length;
        }

        public int shapeLinksLength() {
            return shapeLinks.length;
        }

        /**
         * True only when the array exists, index is below its length and the slot is filled; a
         * negative index passes the length test and throws ArrayIndexOutOfBoundsException.
         */
        public boolean validateRectLinkEntry(int index) {
            if (rectLinks != null) {
                if (index < rectLinks.length) {
                    if (rectLinks[index] != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Same three checks as validateRectLinkEntry, applied to shapeLinks.
         */
        public boolean validateShapeLinkEntry(int index) {
            if (shapeLinks != null) {
                if (index < shapeLinks.length) {
                    if (shapeLinks[index] != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean validatePolyLinkEntry(int index) {
            if (polyLinks != null) {
                if (index < polyLinks.length) {
                    if (polyLinks[index] != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
//-------------------------------------------------------------
    /*
     * Data model for parsing
     */

    public static class RectLink extends Link {
        /**
         * Rectangle link: position and size, plus the lists read through the Link methods.
         */
        public int id;
        public int x;
        public int y;
        public int width;
        public int height;
        /**
         * action and value are read by the same index, so value needs at least as many entries as
         * action for getValue to succeed over the whole getActionsCount range.
         */
        public List<Integer> action;
        /**
         * Ids searched by isRelatedTo.
         */
        public List<Integer> related;
        public List<String> value;
        public boolean statistics;
        public LinkStyle style;
        public int activeOnObjId;

        @Override
        public int getId() {
            return id;
        }

        /**
         * Unboxes the Integer at index; an out-of-range index throws IndexOutOfBoundsException and
         * a null list throws NullPointerException.
         */
        @Override
        public int getAction(int index) {
            return action.get(index);
        }

        @Override
        public String getValue(int index) {
            return value.get(index);
        }

        /**
         * Counts actions only, not values.
         */
        @Override
        public int getActionsCount() {
            return action.size();
        }

        /**
         * Boxes id and searches related by value; a null related list throws NullPointerException.
         */
        @Override
        public boolean isRelatedTo(int id) {
            if (related.indexOf(id) != -1) {
                return true;
            } else
                return false;
        }

        @Override
        public int getActiveOnObjId() {
            return activeOnObjId;
        }

    }

    /**
     * Shape link positioned by x, y, rx and ry; its Link methods work exactly as RectLink's do.
     */
    public static class ShapeLink extends Link {
        public int id;
        public int x;
        public int y;
        public int rx;
        public int ry;
        public List<Integer> action;
        public List<Integer> related;
        public List<String> value;
        public boolean statistics;
        public LinkStyle style;
        public int activeOnObjId;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getAction(int index) {
            return action.get(index);
        }

        @Override
        public String getValue(int index) {
            return value.get(index);
        }

        @Override
        public int getActionsCount() {
            return action.size();
        }

        @Override
        public boolean isRelatedTo(int id) {
            if (related.indexOf(id) != -1) {
                return true;
            } else
                return false;
        }

        @Override
        public int getActiveOnObjId() {
            return activeOnObjId;
        }

    }

    /**
     * Polygon link outlined by points; its Link methods work exactly as RectLink's do.
     */
    public static class PolyLink extends Link {
        public int id;
        public PointF[] points;
        public List<Integer> action;
        public List<Integer> related;
        public List<String> value;
        public boolean statistics;
        public LinkStyle style;
        public int activeOnObjId;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getAction(int index) {
            return action.get(index);
        }

        @Override
        public String getValue(int index) {
            return value.get(index);
        }

        @Override
        public int getActionsCount() {
            return action.size();
        }

        @Override
        public boolean isRelatedTo(int id) {
            if (related.indexOf(id) != -1) {
                return true;
            } else
                return false;
        }

        @Override
        public int getActiveOnObjId() {
            return activeOnObjId;
        }

    }

    // ----------------------------------------------------------
    // LinkStyle model
    //
    public static class LinkStyle {
        /**
         * The constructor creates every state object so parsing can assign fields without null
         * checks.
         */
        public Normal normal;
        public Active active;
        public RollOver rollOver;
        public Icon icon;
        /**
         * Parsed from the radius item.
         */
        public byte radius;

        /**
         * Alpha fields hold 0 to 255 cast to byte, so values above 127 read back negative; masking
         * with 0xFF recovers the 0 to 255 value.
         */
        public class Normal {
            public int fillColor;
            public byte fillAlpha;
            public int borderColor;
            public byte borderAlpha;
            public byte borderWidth;
        }

        public class Active {
            public int fillColor;
            public byte fillAlpha;
            public int borderColor;
            public byte borderAlpha;
            public byte borderWidth;
        }

        public class RollOver {
            public int fillColor;
            public byte fillAlpha;
            public int borderColor;
            public byte borderAlpha;
            public byte borderWidth;
        }

        /**
         * present comes from the first icon field; path is built from the second.
         */
        public class Icon {
            public boolean present;
            public String path;
        }

        /**
         * A state with no item in the string keeps Java defaults: colors, alphas and widths 0,
         * icon absent with a null path.
         */
        public LinkStyle() {
            normal = new Normal();
            active = new Active();
            rollOver = new RollOver();
            icon = new Icon();
            radius = 5; // Default corner radius value
        }
    }

    // Normal color=#FF0000, fillAlpha=10%,
    // borderColor=#0000FF, borderAlpha=30%,
    // borderWidth=5;
    // Active color=#33CC33, fillAlpha=100%,
    // borderColor=#009933, borderAlpha=50%,
    // borderWidth=8;
    // Rollover fillColor=#FF00FF, fillAlpha=30%,
    // borderColor=#000000, borderAlpha=30%,
    // borderWidth=5;
    // Corner radiuses=15.
    // Icon present=1, id=5.
    public static LinkStyle parseLinkStyle(String linkStyle) {
        // Splits on commas and dispatches each item by prefix. Items matching no prefix are
        // ignored, and a later item with the same prefix overwrites fields set by an earlier one.
        // A null linkStyle throws NullPointerException.
        LinkStyle style = new LinkStyle();
        String[] items = linkStyle.split(",");
        for (int i = 0; i < items.length; i++) {
            if (items[i].startsWith(STYLE_PARAM_NORMAL)) {

                // The text after the prefix is split on dashes and read by position: fill color,
                // fill alpha, border color, border alpha, border width. Fewer fields leave the
                // rest at defaults; extra fields are ignored.
                String[] fields = items[i].substring(STYLE_PARAM_NORMAL.length()).split("-");
                for (int j = 0; j < fields.length; j++) {
                    switch (j) {
                        case 0:
                            // The hex digits are decoded after 0x is prepended: "FF0000" becomes
                            // 16711680. A value above 7FFFFFFF or non-hex text throws
                            // NumberFormatException.
                            style.normal.fillColor = Integer.decode("0x" + fields[0]);
                            break;
                        case 1:
                            // Converts a percentage to 0 to 255 with integer division: "30" gives
                            // 30 * 255 / 100 = 76, and "100" gives 255, stored as byte -1.
                            // Byte.parseByte rejects text outside -128 to 127.
                            style.normal.fillAlpha = (byte) (Byte.parseByte(fields[1]) * 255 / 100);
                            break;
                        case 2:
                            style.normal.borderColor = Integer.decode("0x" + fields[2]);
                            break;
                        case 3:
                            style.normal.borderAlpha = (byte) (Byte.parseByte(fields[3]) * 255 / 100);
                            break;
                        case 4:
                            // The width is taken as parsed, without the percentage scaling.
                            style.normal.borderWidth = Byte.parseByte(fields[4]);
                            break;
                    }
                }
            } else if (items[i].startsWith(STYLE_PARAM_ACTIVE)) {
                // Same positional layout and conversions as the normal item, written to the active
                // state.
                String[] fields = items[i].substring(STYLE_PARAM_ACTIVE.length()).split("-");
                for (int j = 0; j < fields.length; j++) {
                    switch (j) {
                        case 0:
                            style.active.fillColor = Integer.decode("0x" + fields[0]);
                            break;
                        case 1:
                            style.active.fillAlpha = (byte) (Byte.parseByte(fields[1]) * 255 / 100);
                            break;
                        case 2:
                            style.active.borderColor = Integer.decode("0x" + fields[2]);
                            break;
                        case 3:
                            style.active.borderAlpha = (byte) (Byte.parseByte(fields[3]) * 255 / 100);
                            break;
                        case 4:
                            style.active.borderWidth = Byte.parseByte(fields[4]);
                            break;
                    }
                }
            } else if (items[i].startsWith(STYLE_PARAM_ROLLOVER)) {
                // Same layout again, written to the rollover state.
                String[] fields = items[i].substring(STYLE_PARAM_ROLLOVER.length()).split("-");
                for (int j = 0; j < fields.length; j++) {
                    switch (j) {
                        case 0:
                            style.rollOver.fillColor = Integer.decode("0x" + fields[0]);
                            break;
                        case 1:
                            style.rollOver.fillAlpha = (byte) (Byte.parseByte(fields[1]) * 255 / 100);
                            break;
                        case 2:
                            style.rollOver.borderColor = Integer.decode("0x" + fields[2]);
                            break;
                        case 3:
                            style.rollOver.borderAlpha = (byte) (Byte.parseByte(fields[3]) * 255 / 100);
                            break;
                        case 4:
                            style.rollOver.borderWidth = Byte.parseByte(fields[4]);
                            break;
                    }
                }
            } else if (items[i].startsWith(STYLE_PARAM_ICON)) {
                String[] fields = items[i].substring(STYLE_PARAM_ICON.length()).split("-");
                for (int j = 0; j < fields.length; j++) {
                    switch (j) {
                        case 0:
                            // Only the exact text "1" marks the icon present.
                            style.icon.present = fields[0].equals("1");
                            break;
                        case 1:
                            // Appends the field to the fixed request path as is: "nicon_1-5"
                            // yields present true and a path ending in i=5.
                            style.icon.path = "/requests/linkicon.asp?i=" + fields[1];
                            break;
                    }
                }
            } else if (items[i].startsWith(STYLE_PARAM_RADIUS)) {
                // The whole remainder after the prefix is parsed as one byte: "nradius_15" sets
                // 15, replacing the default 5. Extra text or a value above 127 throws
                // NumberFormatException.
                style.radius = Byte.parseByte(
                        items[i].substring(STYLE_PARAM_RADIUS.length(), items[i].length()));
            }
        }
        return style;
    }
}
