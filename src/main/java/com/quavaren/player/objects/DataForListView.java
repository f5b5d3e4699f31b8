/*
 * Holds one list row's title, description, date, thumbnail, lock, status, id, version and
 * downloaded flag as public mutable fields, all set by a single constructor.
 */
package com.quavaren.player.objects;

public class DataForListView {
    public String title;
    public String desc;
    public String date;
    public String thumb;
    public boolean lock;
    public int id;
    public int version;
    public boolean requested;
    public int status;
    public boolean downloaded;

    public DataForListView(String title, String desc,
                           String date, boolean lock, int status, String thumb,
                           int id, int version, boolean downloaded) {
        this.title = title;
        this.desc = desc;
        this.date = date;
        this.lock = lock;
        this.thumb = thumb;
        this.id = id;
        this.version = version;
        // No parameter feeds requested, so every new row starts false and callers change it
        // afterwards.
        this.requested = false;
        this.status = status;
        this.downloaded = downloaded;
    }
}
