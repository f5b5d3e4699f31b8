/*
 * Holds the data for one grid cell, as read by GridViewAdapter. Every field is fixed by the
 * constructor except the cached cover bitmap and the left-button mode, which the adapter updates.
 */
package com.quavaren.player.gridview;

import android.graphics.Bitmap;

public class GridViewItem {
	private String title;
	private String date;
	/**
	 * Null until GridViewAdapter decodes the cover and caches it here.
	 */
	private Bitmap image;
	private String imagePath;
	private String imageURL;
	private int versionId;
	private int editionId;
	/**
	 * True for cells that show only their text, with no cover, no buttons and no edition id on
	 * their views.
	 */
	private boolean dummy;
  /**
   * One of the GridViewAdapter.LEFT_BUTTON_* constants.
   */
  private int leftButton;
  private boolean hidden;
	
	public GridViewItem(String title, String date, String imagePath, String imageURL, int editionId, int versionId, int leftButton, boolean dummy, boolean hidden) {
		this.title = title;
		this.date = date;				
		this.dummy = dummy;
		this.imagePath = imagePath;
		this.imageURL = imageURL;
		this.editionId = editionId;
		this.versionId = versionId;	
		this.leftButton = leftButton;
		this.hidden = hidden;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDate() {
		return date;
	}
	
	public Bitmap getImage() {
		return image;
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public String getImageURL() {
		return imageURL;
	}	
	
	public int getVersionId() {
		return versionId;
	}		
	
	public int getEditionId() {
		return editionId;
	}
	
	public boolean getDummy() {
		return dummy;
	}	
	
	public void setImage(Bitmap image) {
		this.image = image;
	}

  public int getLeftButton() {
    return leftButton;
  }
  
  public void setLeftButton(int value) {
    leftButton = value;
  }
  
  public boolean getHidden() {
    return hidden;
  }  
}
