/*
 * Abstract link contract: an id, indexed actions and values, a related-id test and an activating
 * object id.
 */
package com.quavaren.player.objects;

public abstract class Link {
    abstract public int getId();
    abstract public int getAction(int index);
    abstract public String getValue(int index);
    abstract public int getActionsCount();
    abstract public boolean isRelatedTo(int id);
    abstract public int getActiveOnObjId();
}
