package com.quavaren.player.parcels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of TextSearch for the selected page: the hits on that page and the search settings, so
 * that the next search starts with the same text and type.
 */
public class TextSearchParceable implements Parcelable {
	private int pageId;
	private int occurences;
	private int[] x1, x2, y1, y2;
	private String searchText;
	private int searchType;

	public TextSearchParceable() {
	}

	public void set(int pageId, int occurences, int[] x1, int[] x2, int[] y1, int[] y2, String searchText, int searchType) {
		this.pageId = pageId;
		this.occurences = occurences;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.searchText = searchText;
		this.searchType = searchType;
	}

	public int getPageId() {
		return pageId;
	}

	public String getSearchText() {
		return searchText;
	}

	public int getSearchType() {
		return searchType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(pageId);
		out.writeInt(occurences);
		out.writeIntArray(x1);
		out.writeIntArray(x2);
		out.writeIntArray(y1);
		out.writeIntArray(y2);
		out.writeString(searchText);
		out.writeInt(searchType);
	}

	public static final Parcelable.Creator<TextSearchParceable> CREATOR = new Parcelable.Creator<TextSearchParceable>() {
		public TextSearchParceable createFromParcel(Parcel in) {
			TextSearchParceable p = new TextSearchParceable();
			p.set(in.readInt(), in.readInt(), in.createIntArray(), in.createIntArray(), in.createIntArray(),
					in.createIntArray(), in.readString(), in.readInt());
			return p;
		}

		public TextSearchParceable[] newArray(int size) {
			return new TextSearchParceable[size];
		}
	};
}
