/*
 * Binds a list of GridViewItem records into recycled grid cells, giving each cell an alternating
 * row background, a cover bitmap, a styled left button and the item's edition id as the id of its
 * views. Taps, long presses and taps on the hidden marker go through three shared listeners to the
 * single OnGridViewEvents callback, which receives the tapped view's id. Because those listeners
 * call the callback directly, setGridViewEventsListener must be called before any bound cell can
 * be tapped. When a cover file is missing or empty, a taskLoadCover fetches it in the background
 * and then calls notifyDataSetChanged, so getView runs again and decodes the file. Decoded bitmaps
 * are cached on the item, so later binds skip decoding.
 */
package com.quavaren.player.gridview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.underthehood.FileManipulator;
import com.zennevel.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends ArrayAdapter<GridViewItem> {
	Context context;
	int layoutResourceId;    
	/**
	 * Replaced in the constructor by the same list object that is handed to the superclass, so
	 * setLeftButton edits the items the adapter shows.
	 */
	List<GridViewItem> data = new ArrayList<GridViewItem>();
	
	public OnGridViewEvents onGridViewEvents;
	
	/**
	 * Values of GridViewItem.leftButton that pick the left button's background and label in
	 * getView; any other value leaves the button as the recycled cell last had it.
	 */
	public static final int LEFT_BUTTON_VIEW_ONLINE = 0;
	public static final int LEFT_BUTTON_VIEW_DOWNLOADED = 1;
	public static final int LEFT_BUTTON_BUY = 2;
	
	/**
	 * getView sets each view's id to the item's edition id, so the callback receives that id, or
	 * View.NO_ID once a cell has been rebound to a dummy item.
	 */
	View.OnClickListener leftButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onGridViewEvents.onLeftButtonClick(v.getId());
		}
	};	
	
	/**
	 * Returning true consumes the long press, so the tap listener on the same image does not also
	 * fire.
	 */
	View.OnLongClickListener imageItemLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			onGridViewEvents.onImageItemLongClick(v.getId());
			return true;
		}
	};
	
	View.OnClickListener imageHiddenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onGridViewEvents.onImageHiddenClick(v.getId());
		}
	};	
		
	/**
	 * The context must be an Activity, because getView and getResString cast it to get the
	 * inflater and strings.
	 */
	public GridViewAdapter(Context context, int layoutResourceId, List<GridViewItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	/** 
	 * position is 0-based 
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordHolder holder = null;

		// The holder is stored as the view's tag, so the views are looked up only once per
		// inflated cell and reused on every later bind.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new RecordHolder();
			
			holder.imageItem = (ImageView) convertView.findViewById(R.id.item_image);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.item_title);
			holder.txtDate = (TextView) convertView.findViewById(R.id.item_date);
			holder.buttonLeft = (Button) convertView.findViewById(R.id.buttonLeft);
			holder.buttonRight = (Button) convertView.findViewById(R.id.buttonRight);
		  holder.imageHidden = (ImageView) convertView.findViewById(R.id.imageHidden);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
			
			convertView.setTag(holder);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}

		int w = context.getResources().getDisplayMetrics().widthPixels;

		// The column count is the screen width divided by the cell width, truncated; e.g. 1080 px
		// / 300 px = 3.6 gives 3 columns, so position 4 falls in row 4/3+1 = 2 and gets the even
		// background.
		int numCols = (int) (w / context.getResources().getDimension(R.dimen.gridview_cell_width));			
		int rowNum = position / numCols + 1;
		
		// Rows count from 1, so the first row takes the odd background. A recycled cell may have
		// shown another row, so each bind sets it.
		if (rowNum % 2 != 1) {
			holder.layout.setBackgroundResource(R.drawable.specific_gridview_even);
		} else {
			holder.layout.setBackgroundResource(R.drawable.specific_gridview_odd);
		}						

		GridViewItem item = data.get(position);
		
		// Dummy items get no cover, and further down their buttons are hidden and their view ids
		// cleared.
		if (!item.getDummy()) {
			// Only items without a cached bitmap touch the disk; the decoded result is stored on
			// the item for later binds.
			if (item.getImage() == null) {				
        String path = item.getImagePath();
        File file = new File(path);
				
	      // The check uses the item's image path, but decoding reads the path returned by
	      // FileManipulator.downloadCoverResource.
	      if (file.exists() && file.length() > 0)	{
	      	BitmapFactory.Options options = new BitmapFactory.Options();
	      	options.inPurgeable = true; 
	      	options.inInputShareable = true;
	      	options.inScaled = false;
	      	options.inPreferredConfig = Bitmap.Config.RGB_565;
	      	// Sample size 2 halves width and height, so a 400x600 cover decodes to 200x300;
	      	// RGB_565 stores 2 bytes per pixel.
	      	options.inSampleSize = 2;
	      	item.setImage(BitmapFactory.decodeFile(FileManipulator.downloadCoverResource(item.getImageURL(), item.getEditionId(), item.getVersionId()), options));
	        holder.imageItem.setImageBitmap(item.getImage());
	        
	      } else {
	        // The placeholder shows until the task finishes and its notifyDataSetChanged rebinds
	        // this cell. The ids go in as strings because AsyncTask takes a single parameter type.
	        holder.imageItem.setImageResource(android.R.drawable.ic_popup_sync);
	        new taskLoadCover().execute(item.getImageURL(), Integer.toString(item.getEditionId()), Integer.toString(item.getVersionId()), Integer.toString(position));	      
	      } 
			} else {
				holder.imageItem.setImageBitmap(item.getImage());
			}
			
      switch (item.getLeftButton()) {
        case LEFT_BUTTON_VIEW_ONLINE:
        	holder.buttonLeft.setBackgroundResource(R.drawable.gridview_cell_button_view);
        	holder.buttonLeft.setText(getResString(R.string.VIEW));
          break;
          
        case LEFT_BUTTON_VIEW_DOWNLOADED:
        	holder.buttonLeft.setBackgroundResource(R.drawable.gridview_cell_button_view_dl);
        	holder.buttonLeft.setText(getResString(R.string.VIEW));
          break;
          
        case LEFT_BUTTON_BUY:
        	holder.buttonLeft.setBackgroundResource(R.drawable.gridview_cell_button_buy);
          holder.buttonLeft.setText(getResString(R.string.BUY));
          
          break;
      }
      
		} else {
			// Clearing the bitmap keeps a recycled cell from still showing the cover of the item
			// it held before.
			holder.imageItem.setImageBitmap(null);
		}

		holder.txtTitle.setText(item.getTitle());
		holder.txtDate.setText(item.getDate());
		
    // The view ids carry the edition id that the shared listeners pass to OnGridViewEvents.
    if (item.getDummy()) {
      holder.buttonLeft.setVisibility(Button.GONE);
      holder.buttonRight.setVisibility(Button.GONE);
      holder.buttonLeft.setId(View.NO_ID);
      holder.imageItem.setId(View.NO_ID);
      holder.imageHidden.setId(View.NO_ID);

    } else {
	    holder.buttonLeft.setVisibility(Button.VISIBLE);
	    
	    holder.buttonLeft.setId(item.getEditionId());			
	    
	    holder.imageItem.setId(item.getEditionId());	
	    holder.imageItem.setOnClickListener(leftButtonClickListener);
	    holder.buttonLeft.setOnClickListener(leftButtonClickListener);
	    holder.imageItem.setOnLongClickListener(imageItemLongClickListener);
	    
	    holder.buttonRight.setId(item.getEditionId());
	    holder.imageHidden.setId(item.getEditionId());
	    holder.imageHidden.setOnClickListener(imageHiddenClickListener);
	    holder.imageHidden.setTag(item.getEditionId());
	    holder.imageHidden.setTag("imageHidden");
	    
    }
    
    // Set on every bind, dummy or not, because a recycled cell may still carry the previous item's
    // visibility.
    holder.imageHidden.setVisibility(item.getHidden() ? ImageView.VISIBLE : ImageView.GONE);
    
    convertView.setId(item.getDummy() ? View.NO_ID : item.getEditionId());
    
		return convertView;
	}

	public void setGridViewEventsListener(OnGridViewEvents onGridViewEvents) {
		this.onGridViewEvents = onGridViewEvents;		
	}

	/**
	 * One holder per inflated cell, kept as the cell's tag.
	 */
	static class RecordHolder {
		ImageView imageItem;
		TextView txtTitle;
		TextView txtDate;
		Button buttonLeft;
		Button buttonRight;
	  ImageView imageHidden;
		RelativeLayout layout;
	}
	
	/**
	 * gridId is the edition id taken from the tapped view.
	 */
	public interface OnGridViewEvents {
		void onLeftButtonClick(int gridId);
		void onImageItemLongClick(int gridId);
		void onImageHiddenClick(int gridId);
	}

	private String getResString(int id) {
		return ((Activity) context).getString(id);
	}
	
	/**
	 * Positions at or past the end are ignored; the new value shows only after the next bind, e.g.
	 * after notifyDataSetChanged.
	 */
	public void setLeftButton(int position, int value) {		
		if (position < data.size())
			data.get(position).setLeftButton(value);		
	}		
		
	/**
	 * Downloads a cover off the UI thread. Its parameters are the URL, edition id and version id
	 * as strings.
	 */
	private class taskLoadCover extends AsyncTask<String, Integer, String> {
		/**
		 * background thread
		 */				
		protected String doInBackground(String... values) {
			return FileManipulator.downloadCoverResource(values[0], Integer.parseInt(values[1]), Integer.parseInt(values[2]));
		}

		/**
		 * UI thread
		 */
		@Override
		protected void onPostExecute(String bitmapScr) {				
			File file = new File(bitmapScr);
				
			// An empty download is replaced by the bundled empty image saved as PNG, so the next
			// bind finds a non-empty file and decodes it instead of starting another download.
			if (file.length() == 0) {
				Common.savePNG(BitmapFactory.decodeResource(context.getResources(), R.drawable.empty), bitmapScr);
			}

			if (bitmapScr != null) {																	
				// Rebinds all visible cells, which lets the cell that showed the placeholder
				// decode the cover that is now on disk.
				GridViewAdapter.this.notifyDataSetChanged();			
			}
		}		
	}
	
}
