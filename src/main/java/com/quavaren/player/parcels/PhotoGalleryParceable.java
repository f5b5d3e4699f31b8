package com.quavaren.player.parcels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo gallery handed to PhotoGalleryFull: its image URLs in the three sizes, the image ids and
 * the gallery's place in the edition.
 */
public class PhotoGalleryParceable implements Parcelable {
	private final String[] images, thumbs, bigs;
	private final int[] id;
	private final int editionId, galleryId, imageId;

	public PhotoGalleryParceable(String[] images, String[] thumbs, String[] bigs, int[] id, int editionId, int galleryId, int imageId) {
		this.images = images;
		this.thumbs = thumbs;
		this.bigs = bigs;
		this.id = id;
		this.editionId = editionId;
		this.galleryId = galleryId;
		this.imageId = imageId;
	}

	public String[] getImages() {
		return images;
	}

	public String[] getThumbs() {
		return thumbs;
	}

	public String[] getBigs() {
		return bigs;
	}

	public int[] getId() {
		return id;
	}

	public int getEditionId() {
		return editionId;
	}

	public int getGalleryId() {
		return galleryId;
	}

	public int getImageId() {
		return imageId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(images);
		out.writeStringArray(thumbs);
		out.writeStringArray(bigs);
		out.writeIntArray(id);
		out.writeInt(editionId);
		out.writeInt(galleryId);
		out.writeInt(imageId);
	}

	public static final Parcelable.Creator<PhotoGalleryParceable> CREATOR = new Parcelable.Creator<PhotoGalleryParceable>() {
		public PhotoGalleryParceable createFromParcel(Parcel in) {
			return new PhotoGalleryParceable(in.createStringArray(), in.createStringArray(), in.createStringArray(),
					in.createIntArray(), in.readInt(), in.readInt(), in.readInt());
		}

		public PhotoGalleryParceable[] newArray(int size) {
			return new PhotoGalleryParceable[size];
		}
	};
}
