/*
 * Written to a Parcel as two strings, name then value, and read back in that same order by
 * CREATOR.
 */
package com.pelrolix.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One POST name/value pair, carried in the Bundle from LoadHelp to LoadManager.
 */
public class PostParams implements Parcelable {
	public String name;
	public String value;

	public PostParams(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<PostParams> CREATOR = new Parcelable.Creator<PostParams>() {
		@Override
		public PostParams createFromParcel(Parcel source) {
			// Arguments are evaluated left to right, so the first readString is the name, matching
			// writeToParcel; changing either order alone swaps the fields.
			return new PostParams(source.readString(), source.readString());
		}

		@Override
		public PostParams[] newArray(int size) {
			return new PostParams[size];
		}
	};
}
