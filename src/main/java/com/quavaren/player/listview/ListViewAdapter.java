/*
 * Renders an array of DataForListView into list rows, showing the text fields, a status icon
 * chosen by numeric code, a downloaded marker and a thumbnail read from app storage. A missing
 * thumbnail starts one background download per row, guarded by the row's requested flag, and the
 * task's notifyDataSetChanged then rebinds the rows so the file on disk gets decoded. getCount and
 * getView read this class's own array, which updateData can swap out.
 */
package com.quavaren.player.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavaren.player.objects.DataForListView;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;

import java.io.File;

public class ListViewAdapter extends ArrayAdapter<DataForListView> {
  /**
   * ListView for displaying information about the edition
   * */    
  private DataForListView[] data;
  /**
   * When true, status codes not matched in getView show the unlock icon instead of the lock.
   */
  public boolean showPayableAsFree = false;   
    
  public ListViewAdapter(Context context, int resource, DataForListView[] data) {
    super(context, resource, data);
    this.data = data;
  }
   
  /**
   * Counts the array that updateData may have replaced, not the array given to the superclass.
   */
  public int getCount() {
    return data.length;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;

    // first check to see if the view is null. if so, we have to inflate it.
    // to inflate it basically means to render, or show, the view.
    if (v == null) {
      LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = inflater.inflate(R.layout.list_item, parent, false);
    }
 
    ((TextView) v.findViewById(android.support.v4.R.id.title)).setText(data[position].title);
    ((TextView) v.findViewById(R.id.description)).setText(data[position].desc);
    ((TextView) v.findViewById(R.id.date)).setText(data[position].date);
    	
    // Status 1 shows unlock, 3 and 200 show buy, 100 and 101 show bought, and any other code shows
    // lock or unlock depending on showPayableAsFree.
    switch (data[position].status) {
    case 1:
    	((ImageView) v.findViewById(R.id.status)).setImageResource(R.drawable.unlock);
    	break;
    case 3:
    case 200:
    	((ImageView) v.findViewById(R.id.status)).setImageResource(R.drawable.buy);
    	break;    	
  	case 100: 	
  	case 101: 	
  		((ImageView) v.findViewById(R.id.status)).setImageResource(R.drawable.bought);
  		break;  		
    default:
    	((ImageView) v.findViewById(R.id.status)).setImageResource(!showPayableAsFree ? R.drawable.lock : R.drawable.unlock);
    }
    
    ((ImageView) v.findViewById(R.id.downloaded)).setVisibility(data[position].downloaded ? View.VISIBLE : View.INVISIBLE);
    
    // For id 42 and version 3, the path is the app root followed by "42/other/0.thumb.3".
    File file = new File(Storage.appRootDirectory() + data[position].id + "/other/0.thumb." + data[position].version);
      
    if (file.exists() && file.length() > 0) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The thumbnail is decoded at full size, unlike the grid's covers, which are sampled at half
      // size.
      options.inSampleSize = 1;
      options.inPurgeable = true;
      options.inScaled = false;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      
      Misc.OutInt bytesRead = new Misc.OutInt();
    	    	
      ((ImageView) v.findViewById(R.id.thumbnail)).setImageBitmap(
      		BitmapFactory.decodeFile(FileManipulator.downloadOtherResource
      		(
      		data[position].thumb, 
      		data[position].id, 
      		0, 
      		"thumb", 
      		data[position].version, 
      		false,
      		bytesRead), options));      
    } else {
      ((ImageView) v.findViewById(R.id.thumbnail)).setImageResource(android.R.drawable.ic_popup_sync);
      
      // The flag lives on the row's data object, so rebinding the same row while scrolling does
      // not start a second download.
      if (!data[position].requested) { 
      	new taskLoadThumb().execute(data[position].thumb, Integer.toString(data[position].id), Integer.toString(0), Integer.toString(data[position].version));
      	data[position].requested = true;
      }
      
    }
 
    v.setId(data[position].id);
 
    return v;
 
  }
  
  /**
   * Only the array read by getCount and getView is replaced; the caller must call
   * notifyDataSetChanged for the list to redraw.
   */
  public void updateData(DataForListView[] data) {
    this.data = null;
    this.data = data;
  }
  
  /**
   * Positions at or past the end are ignored; the marker changes on the next bind.
   */
  public void updateDownloaded(int position, boolean value) {
    if (position < data.length)
      data[position].downloaded = value;
  }
  
  /**
   * Parameters are the thumbnail URL, the row id, the index 0 and the version, all as strings.
   */
  private class taskLoadThumb extends AsyncTask<String, Integer, String> {
    /**
     * background thread
     */        
    protected String doInBackground(String... values) {
    	
    	Misc.OutInt bytesRead = new Misc.OutInt();
    	
      return FileManipulator.downloadOtherResource
      (
      values[0], 
      Integer.parseInt(values[1]),
      Integer.parseInt(values[2]),
      "thumb",
      Integer.parseInt(values[3]),
      false,
      bytesRead);
    }

    /**
     * UI thread
     */
    @Override
    protected void onPostExecute(String bitmapScr) {
      // The rebind decodes the thumbnail that the download left on disk.
      if (bitmapScr != null) {                                    
        ListViewAdapter.this.notifyDataSetChanged();      
      }        
    }    
  }
  
}
