/*
 * Keeps a badge drawable and size for drawer items plus a list of filter strings, and maps each
 * adapter position to a short label: the upper-cased first character of an app item's label, or a
 * header item's own label.
 */
package com.belnevo.launcher.drawer;

import android.graphics.drawable.Drawable;

import com.belnevo.launcher.ResourceHelper;

import eu.davidea.flexibleadapter.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerAdapter extends b_2<eu.davidea.flexibleadapter.b.a> {

	private static final String TAG = DrawerAdapter.class.getSimpleName();

	Drawable badgeDrawable;
	float badgeSize;
	ArrayList<String> filters = new ArrayList<>();

	{
		// Runs before the constructor body, so every adapter starts with the "badge_size"
		// dimension until setBadgeSize overrides it.
		badgeSize = ResourceHelper.getDimension2("badge_size");
	}

	public DrawerAdapter(List<eu.davidea.flexibleadapter.b.a> inItems,
						 Object inListeners) {
		super(inItems, inListeners, true);
	}

	public void setBadgeSize(float size) {
		badgeSize = size;
	}

	public float getBadgeSize() {
		return badgeSize;
	}

	public void setBadgeDrawable(Drawable d) {
		badgeDrawable = d;
		f();
	}

	public Drawable getBadgeDrawable() {
		return badgeDrawable;
	}

	/**
	 * Replaces the whole list and keeps any repeats in the array, unlike addFilter.
	 */
	public void setFilters(String[] strings) {
		filters.clear();
		filters.addAll(Arrays.asList(strings));
	}

	/**
	 * Adds only strings not already present, so repeated calls leave a single copy.
	 */
	public void addFilter(String string) {
		if (!filters.contains(string)) {
			filters.add(string);
		}
	}

	public void removeFilter(String string) {
		if (filters.contains(string)) {
			filters.remove(string);
		}
	}

	public void clearFilters() {
		filters.clear();
	}

	@Override
	public String e(int inPosition) {
		eu.davidea.flexibleadapter.b.a item = j(inPosition);
		String letter = "";
		if (item instanceof AppItem2) {
			letter = ((AppItem2) item).getAppLabel().substring(0, 1)
					.toUpperCase();
		}
		if (item instanceof HeaderItem) {
			letter = ((HeaderItem) item).getLabel();
		}
		return letter;
	}
}
