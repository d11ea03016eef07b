/*
 * Wraps a String-keyed map so it can pass through a Parcel, for example inside an Intent.
 * writeToParcel writes the map, and CREATOR reads it back into a new HashMap using this class's
 * loader. Values must be types a Parcel can write.
 */
package com.selrevan.project.widget;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * 可放进Intent的Map（值需是Parcel能写的类型，如String）
 */
public class ParcelableMap implements Parcelable {
	/**
	 * Stays null until the caller assigns it, and must be set before writing.
	 */
	public Map<String, Object> map;

	public ParcelableMap() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(map);
	}

	public static final Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {
		@Override
		public ParcelableMap createFromParcel(Parcel source) {
			ParcelableMap parcelableMap = new ParcelableMap();
			// readMap fills an existing map, so one is created first.
			parcelableMap.map = new HashMap<String, Object>();
			source.readMap(parcelableMap.map, ParcelableMap.class.getClassLoader());
			return parcelableMap;
		}

		@Override
		public ParcelableMap[] newArray(int size) {
			return new ParcelableMap[size];
		}
	};
}
