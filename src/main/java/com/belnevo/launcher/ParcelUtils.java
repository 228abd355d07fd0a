package com.belnevo.launcher;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stores Parcelables (intents, widget provider infos, preset blocks) as database BLOBs and reads
 * them back. A null value is stored as a null BLOB.
 */
public final class ParcelUtils {

	private ParcelUtils() {
	}

	// Parcelable -> bytes
	public static byte[] marshall(Parcelable parcelable) {
		if (parcelable == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcelable.writeToParcel(parcel, 0);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	// Bytes -> object made by creator; null for no bytes
	public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Writes one Parcelable as a typed list of one element, the form unmarshallList reads.
	 */
	public static byte[] marshallList(Parcelable parcelable) {
		if (parcelable == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeTypedList(Collections.singletonList(parcelable));
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	// Bytes -> list made by creator; empty for no bytes
	public static <T> ArrayList<T> unmarshallList(byte[] bytes, Parcelable.Creator<T> creator) {
		if (bytes == null || bytes.length == 0) {
			return new ArrayList<>();
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			ArrayList<T> list = parcel.createTypedArrayList(creator);
			return list != null ? list : new ArrayList<T>();
		} finally {
			parcel.recycle();
		}
	}
}
