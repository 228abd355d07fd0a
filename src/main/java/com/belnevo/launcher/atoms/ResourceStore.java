/*
 * Reads the color and dimension values that AtomResourceManager stores under
 * files/resources/<type>/<type>.xml and turns them into Android color ints and pixel floats.
 * getColor and getDimension load the whole map from disk on every call, look up one name and parse
 * its value.
 */
package com.belnevo.launcher.atoms;

import android.content.Context;
import android.graphics.Color;

import com.belnevo.launcher.GraphicsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceStore {

	private Context context;

	public ResourceStore(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Returns null when the name is missing or its value doesn't start with '#'.
	 */
	public Integer getColor(String colorResource) {
		return parseColor(getColorMap().get(colorResource));
	}

	public float getDimension(String dimensionResource) {
		return parseDimension(getDimensionMap().get(dimensionResource));
	}

	/**
	 * '#RRGGBB' gets full alpha, and '#AARRGGBB' keeps its own alpha: #80FF0000 gives alpha 128
	 * and red 255. Any other length after '#' leaves all four parts at 00 and yields 0. Non-hex
	 * digits make Integer.parseInt throw out of this method.
	 */
	public Integer parseColor(String color) {
		Integer out = null;
		if (color != null) {
			if (color.startsWith("#")) {
				String dc = "00";
				String dr = "00";
				String dg = "00";
				String db = "00";
				if (color.length() == 7) {
					dc = "FF";
					dr = color.substring(1, 3).toUpperCase();
					dg = color.substring(3, 5).toUpperCase();
					db = color.substring(5, 7).toUpperCase();
				} else if (color.length() == 9) {
					dc = color.substring(1, 3).toUpperCase();
					dr = color.substring(3, 5).toUpperCase();
					dg = color.substring(5, 7).toUpperCase();
					db = color.substring(7, 9).toUpperCase();
				}
				out = Color.argb(Integer.parseInt(dc, 16), Integer.parseInt(dr, 16), Integer.parseInt(dg, 16), Integer.parseInt(db, 16));
			}
		}
		return out;
	}

	/**
	 * Suffixes are matched without regard to case: '16dp' is converted through
	 * GraphicsUtils.dpToPx, while '12px' and a plain '12' both give 12. A null or unparsable value
	 * gives 0, and the parse error is only printed.
	 */
	public float parseDimension(String dimension) {
		float out = 0;
		if (dimension != null) {
			try {
				if (dimension.toUpperCase().endsWith("DP")) {
					out = Float.parseFloat(dimension.substring(0, dimension.length() - 2));
					out = GraphicsUtils.dpToPx(out, context);
				} else if (dimension.toUpperCase().endsWith("PX")) {
					out = Float.parseFloat(dimension.substring(0, dimension.length() - 2));
				} else {
					out = Float.parseFloat(dimension);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return out;
	}

	public HashMap<String, String> getColorMap() {
		return loadResourceMap("color");
	}

	public HashMap<String, String> getDimensionMap() {
		return loadResourceMap("dimension");
	}

	/**
	 * Returns an empty map if the folder or file is missing, and the pairs read so far if parsing
	 * fails. Each element named after resourceType adds its name attribute as the key and its text
	 * as the value; a later duplicate name replaces the earlier one.
	 */
	public HashMap<String, String> loadResourceMap(String resourceType) {
		HashMap<String, String> out_map = new HashMap<String, String>();
		File store = new File(context.getFilesDir() + "/resources/" + resourceType);
		if (store.exists()) {
			File colors = new File(store.getPath() + "/" + resourceType + ".xml");
			HashMap<String, String> map = new HashMap<String, String>();
			if (colors.exists()) {
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(colors.getPath()))) {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(reader);
					String tag = "";
					String key = "";
					while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch (xpp.getEventType()) {
						case XmlPullParser.START_TAG:
							tag = xpp.getName();
							if (tag.equals(resourceType)) {
								for (int i = 0; i < xpp.getAttributeCount(); i++) {
									switch (xpp.getAttributeName(i)) {
									case "name":
										key = xpp.getAttributeValue(i);
										break;
									}
								}
							}
							break;
						case XmlPullParser.TEXT:
							if (tag.equals(resourceType)) {
								out_map.put(key, xpp.getText());
							}
						}
						xpp.next();
					}
				} catch (IOException | XmlPullParserException ex) {
					ex.printStackTrace();
				}
			}
		}
		return out_map;
	}

}
