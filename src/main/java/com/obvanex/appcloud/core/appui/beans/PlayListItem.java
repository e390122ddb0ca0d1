/*
 * An immutable video entry that travels to the player inside an Intent as a Parcelable.
 * writeToParcel and CREATOR must keep the same field order: title, thumbnail URL, then video URL.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video of the player's list: its title, thumbnail URL and video URL.
 */
public class PlayListItem implements Parcelable {

	private final String title;
	private final String thumbnailUrl;
	private final String videoUrl;

	public PlayListItem(String title, String thumbnailUrl, String videoUrl) {
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.videoUrl = videoUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	@Override
	public int describeContents() {
		// The parcel holds only strings, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this order, so changing one order without the
		// other swaps the fields.
		dest.writeString(title);
		dest.writeString(thumbnailUrl);
		dest.writeString(videoUrl);
	}

	public static final Parcelable.Creator<PlayListItem> CREATOR = new Parcelable.Creator<PlayListItem>() {
		@Override
		public PlayListItem createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the three reads map back to title,
			// thumbnail and video URL in that order.
			return new PlayListItem(source.readString(), source.readString(), source.readString());
		}

		@Override
		public PlayListItem[] newArray(int size) {
			return new PlayListItem[size];
		}
	};
}
