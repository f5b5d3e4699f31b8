/*
 * Shows one photo gallery, passed in as a parcelable extra, as a full-size image above a
 * horizontal strip of thumbnails. Each thumbnail is fetched on its own thread and decoded through
 * thumbHandler on the main thread. Tapping a thumbnail starts taskLoadPicture to download and show
 * the big image, unless imageFull's tag shows that index is already displayed. Every tap is logged
 * in imagesSelected as "position,millis;". finish returns that log with galleryId as the result
 * code, or 0 when nothing was tapped.
 */
package com.quavaren.player.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.quavaren.player.objects.Misc;
import com.quavaren.player.parcels.PhotoGalleryParceable;
import com.quavaren.player.underthehood.Constants;
import com.quavaren.player.underthehood.FileManipulator;
import com.zennevel.reader.R;

import java.util.Date;

public class PhotoGalleryFull extends Activity  implements ViewSwitcher.ViewFactory {

	ImageView imageFull;
	ProgressBar progressLoad;
	Gallery gallery;
	Handler thumbHandler;

	/**
	 * Parallel arrays indexed by gallery position; bigs decides how many items the strip shows,
	 * and thumbs, bigs and id are read at the same index.
	 */
	String[] images, thumbs, bigs;
	int[] id;
	
	int editionId, galleryId, imageId, thumbWidth;
	StringBuilder imagesSelected;

	private static final String TAG = "ZenneVel5";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photogallery_full);

		// The switch value is the constant -1, so the default branch always runs and orientation
		// follows the sensor.
		switch(-1) {
			case 1: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
			case 2: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
			default: {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}

		Intent iSelf = getIntent();
		Bundle bundle = iSelf.getExtras();
		// This key must match the one the starting activity used, or photoGallery is null.
		PhotoGalleryParceable photoGallery = bundle.getParcelable("com.editiondigital.android.PhotoGalleryElement");
		images = photoGallery.getImages();
		thumbs = photoGallery.getThumbs();
		bigs = photoGallery.getBigs();
		id = photoGallery.getId();
		editionId = photoGallery.getEditionId();
		galleryId = photoGallery.getGalleryId();
		imageId = photoGallery.getImageId();
		imageFull = (ImageView) findViewById(R.id.imageFull);
		progressLoad = (ProgressBar) findViewById(R.id.progressLoad);
		// A third of the shorter screen side, for example 1080x1920 gives 360.
		thumbWidth = (Math.min(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight())) / 3;
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setSoundEffectsEnabled(true);
		gallery.setSpacing(5);
		gallery.setUnselectedAlpha(0.6f);
		gallery.setAdapter(new ImageAdapter(PhotoGalleryFull.this));
		progressLoad.setVisibility(View.VISIBLE);
		// The first image shown is always index 0.
		new taskLoadPicture().execute(0);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long ids) {
				// For example, tapping position 3 appends "3,<current millis>;", so repeated taps
				// on the same item are each recorded.
				imagesSelected.append(position + "," + (new Date()).getTime() + ";");
				// The tag holds the Integer index set when a load finishes. It is null until the
				// first load completes, so a tap before that always starts another load.
				if (!Integer.valueOf(position).equals(imageFull.getTag())) {
					progressLoad.setVisibility(View.VISIBLE);
					new taskLoadPicture().execute(position);
				}
			}
		});
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Created after the listener is set, but before any tap can reach it, because taps arrive
		// only after onCreate returns.
		imagesSelected = new StringBuilder("");
		thumbHandler = new Handler();
	}

	@Override
	public void finish() {
		if (imagesSelected.length()>0) {
			Intent result = new Intent();
		    result.putExtra("Images", imagesSelected.toString());
			setResult(galleryId, result);
		} else {
			setResult(0);
		}
		super.finish();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Загрузка изображения в потоке
	////////////////////////////////////////////////////////////////////////////////
	private class taskLoadPicture extends AsyncTask<Integer, Integer, Bitmap> {
		/**
		 * Kept so onPostExecute can tag the image view with the index it shows.
		 */
		int index;
		@Override
		protected Bitmap doInBackground(Integer... params) {
			index = params[0];
			Misc.OutInt retVal = new Misc.OutInt();
			// The status written to retVal is not read; a failed download surfaces only as
			// decodeFile returning null.
			String fileName = FileManipulator.downloadPhotoGalleryResource(bigs[index], editionId, galleryId, id[index], Constants.GALLERY_IMAGE_BIG, true, retVal);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inPurgeable lets the system reclaim the pixel memory; inScaled false decodes at the
			// file's own size with no density scaling.
			options.inPurgeable = true;
			options.inScaled = false;
			return BitmapFactory.decodeFile(fileName, options);
		}
		protected void onPostExecute(Bitmap image) {
			// A null bitmap from a failed decode clears the image, but it is still tagged with the
			// index.
			imageFull.setImageBitmap(image);
			imageFull.setTag(index);
			progressLoad.setVisibility(View.GONE);
		}
	}

	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		imageView.setBackgroundColor(0xFF000000);
		return imageView;
	}

	public class ImageAdapter extends BaseAdapter {
		private Context context;
		public ImageAdapter(Context c) {
			context = c;
		}
		//---returns the number of images---
		public int getCount() {
			return bigs.length;
		}
		//---returns the ID of an item---
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		//---returns an ImageView view---
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so every call builds a new view and starts a new download
			// thread, including when an item scrolls back into view.
			final ImageView iView = new ImageView(context);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Misc.OutInt retVal = new Misc.OutInt();
					final String fName = FileManipulator.downloadPhotoGalleryResource(thumbs[position], editionId, galleryId, id[position], Constants.GALLERY_IMAGE_THUMB, true, retVal);
					// thumbHandler was created on the main thread in onCreate, so both decoding
					// and setting the thumbnail run there.
					thumbHandler.post(new Runnable() {
						@Override
						public void run() {
							iView.setImageBitmap(BitmapFactory.decodeFile(fName));
						}
					});
				}
			});
			thread.setName("downloadPhotoGalleryResource#" + galleryId + "." + id[position] + ".thumb");
			thread.start();
			iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Thumbnails use a fixed 200x150 pixel cell.
			iView.setLayoutParams(new Gallery.LayoutParams(200,150));
			iView.setBackgroundColor(getResources().getColor(android.R.color.black));
			iView.setId(position);
			return iView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(imageFull);
	}

	/**
	 * Recursively detaches drawable callbacks from the view tree. Gallery is an AdapterView, which
	 * throws on removeAllViews, so its children are unbound but not removed.
	 */
	private void unbindDrawables(View view) {
		if (view instanceof ImageView) {
			if (((ImageView) view).getDrawable() != null) {
				((ImageView) view).getDrawable().setCallback(null);
			}
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof Gallery)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

}
