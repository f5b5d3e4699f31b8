/*
 * Public fields for reporting, with siteId starting at -1 and reviewOnly false; others take Java
 * defaults.
 */
package com.quavaren.player.objects;

// Statistic data
public class StatVars
{ 
	public int statusNumber;
	public int siteUserId;
	public String deviceResolution;
	public int project_id;
	public String randomASPid;
	public int siteId;
    public boolean reviewOnly;
    public String analyticsWebsiteId;
	
	public StatVars() {
		this.siteId = -1;
        this.reviewOnly = false;
	}
}
