/*
 * Holds one imported resource record: its atom type, resource type, id, dpi and the path of its
 * drawable inside the archive, plus an optional bitmap, a thumbnail and a string map of extras.
 * The fields are package-visible, and the parser in the same package fills them directly after
 * calling the no-argument constructor.
 */
package com.belnevo.launcher.atoms;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * A class that is used to store data about Resources and Atoms
 */
public class AtomEntry {
	/**
	 * The description parser keys this map by resource id and stores the color or dimension text
	 * there.
	 */
	HashMap<String, String> extras;
	String dpi;
	String atomPath;
	String atomType;
	String resourceId;
	String resourceType;
	Bitmap bitmap;

	public AtomEntry() {
		super();
		extras = new HashMap<String, String>();
	}

	public AtomEntry(String atomType, String resourceType, String resourceId, String atomPath, String dpi) {
		super();
		extras = new HashMap<String, String>();
		this.atomType = atomType;
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.atomPath = atomPath;
		this.dpi = dpi;
	}

	@Override
	public String toString() {
		return "Atom atomType:" + atomType + " resourceType:" + resourceType + " id:" + resourceId + " atomPath:" + atomPath + " dpi:" + dpi;
	}

	Bitmap thumbnail;

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Returns null both for a missing key and for a key stored with a null value.
	 */
	public String getExtra(String key) {
		String out = null;
		if (extras.containsKey(key))
			out = extras.get(key);
		return out;
	}

	public void putExtra(String key, String extra) {
		extras.put(key, extra);
	}

	public String getAtomType() {
		return atomType;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getAtomPath() {
		return atomPath;
	}

}
