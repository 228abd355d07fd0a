/*
 * Imports an atom archive, a zip read from the app's assets or from the file system, into
 * AtomEntry records and into per-type files under the app's files directory. loadAtoms runs
 * parseAtomZip, which makes two passes over the archive. The first pass finds description.xml and
 * parses it with parseDescription, which builds the entries and, when persisting, saves color and
 * dimension values through putResource. The second pass copies each drawable named by an entry's
 * atomPath to resources/<resourceType>-<dpi>/<resourceId>.png. Call setAtomPath, and setFromAssets
 * if needed, before loadAtoms; putResource and removeResource rewrite the whole XML store that
 * ResourceStore reads back.
 */
package com.belnevo.launcher.atoms;

import android.content.Context;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AtomResourceManager {
	private String atomPath;
	/**
	 * Chooses what parseAtomZip opens: false reads filePath from the file system, true opens it
	 * through the context's AssetManager.
	 */
	private boolean fromAssets = false;

	public AtomResourceManager(Context context) {
		super();
		this.context = context;
	}

	private final String resourceTag = "resource";
	private final String itemTag = "item";
	private final String drawableTag = "drawable";
	private Context context;

	public void setAtomPath(String atomPath) {
		this.atomPath = atomPath;
	}

	/**
	 * Returns null when no path has been set; otherwise returns the parsed entries, which may be
	 * empty if the archive can't be read. persist decides whether anything is written to storage
	 * and whether listeners are notified.
	 */
	public ArrayList<AtomEntry> loadAtoms(boolean persist) {
		ArrayList<AtomEntry> out = null;
		if (atomPath != null)
			out = parseAtomZip(atomPath, persist);
		return out;
	}

	public String getAtomPath() {
		return atomPath;
	}

	public void setFromAssets(boolean fromAssets) {
		this.fromAssets = fromAssets;
	}

	/**
	 * An error on a single entry is printed and the loop moves on to the next entry, so one bad
	 * entry does not stop the import. An IOException while opening or reading the stream ends the
	 * pass, and the entries found so far are returned.
	 */
	private ArrayList<AtomEntry> parseAtomZip(String filePath, boolean persist) {
		ArrayList<AtomEntry> out = new ArrayList<AtomEntry>();
		FileInputStream input = null;
		ZipInputStream zipStream = null;
		try {
			if (fromAssets)
				zipStream = new ZipInputStream(context.getAssets().open(filePath));
			else {

				input = new FileInputStream(filePath);
				zipStream = new ZipInputStream(input);
			}
			ZipEntry file;
			int count = 0;
			while ((file = zipStream.getNextEntry()) != null) {
				count++;
				try {
					if (file.isDirectory()) {
						Logger.debug("AtomParser", "Directory " + count + " " + file.getName());
					} else {
						Logger.debug("AtomParser", "File " + count + " " + file.getName());
						// Only an entry named exactly description.xml is parsed, so a copy inside
						// a folder has a different entry name and is ignored; several matching
						// entries would each append their items.
						if (file.getName().equals("description.xml")) {
							out.addAll(parseDescription(zipStream, persist));
							zipStream.closeEntry();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			zipStream.close();
			if (input != null)
				input.close();
			// Second pass: extract the drawables referenced by the description
			if (atomPath != null && atomPath.length() > 0) {
				if (fromAssets)
					zipStream = new ZipInputStream(context.getAssets().open(filePath));
				else {

					input = new FileInputStream(filePath);
					zipStream = new ZipInputStream(input);
				}
				count = 0;
				while ((file = zipStream.getNextEntry()) != null) {
					count++;
					try {
						if (file.isDirectory()) {
							Logger.debug("AtomParser", "Directory " + count + " " + file.getName());
						} else {
							Logger.debug("AtomParser", "File " + count + " " + file.getName());
							// Each zip entry is compared with every parsed atom, and atomPath must
							// equal the full entry name: a drawable path img/icon.png matches only
							// the entry img/icon.png.
							for (AtomEntry a : out) {
								if (file.getName().equals(a.atomPath)) {
									if (persist) {
										byte[] buffer = new byte[8192];
										int n;
										File resourcesDir = new File(context.getFilesDir() + "/resources");
										// Resource type, dpi and id all come from description.xml.
										// For example, type drawable, dpi xhdpi and id icon give
										// resources/drawable-xhdpi/icon.png.
										File dir = new File(context.getFilesDir() + "/resources/" + a.resourceType + "-" + a.dpi);
										File image = new File(dir.getPath() + "/" + a.resourceId + ".png");
										// Canonical paths resolve any '..' or links in those
										// attribute values. A target that resolves outside
										// resources, or a file outside its own folder, is skipped
										// by continue, which moves on to the next atom rather than
										// the next zip entry.
										if (!isInside(resourcesDir, dir) || !isInside(dir, image)) {
											Logger.debug("AtomParser", "Skipping entry outside resources: " + file.getName());
											continue;
										}
										if (!dir.exists())
											dir.mkdirs();
										// createNewFile does nothing if the file already exists,
										// and the FileOutputStream below truncates it, so a later
										// import overwrites an earlier image at the same path.
										image.createNewFile();
										FileOutputStream fos = new FileOutputStream(image.getPath());
										try {
											// Copies the current zip entry to its end; read
											// returns -1 at the entry boundary, not at the end of
											// the archive.
											while ((n = zipStream.read(buffer)) != -1) {
												fos.write(buffer, 0, n);
											}
										} finally {
											fos.close();
										}
										zipStream.closeEntry();
									}

								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				zipStream.close();
				if (input != null)
					input.close();
			}
			Logger.debug("AtomParser", "unzipping completed.");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zipStream != null)
					zipStream.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Notifies each distinct atomType once, in the order the types first appear, and only when
		// persisting. This runs after both passes, so every file has already been written.
		ArrayList<String> retainedTypes = new ArrayList<String>();
		try {
			for (AtomEntry a : out) {
				if (persist && !retainedTypes.contains(a.atomType)) {
					ResourceHelper.notifyChangeListeners(a.atomType);
					retainedTypes.add(a.atomType);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return out;
	}

	/**
	 * Appending the separator stops a sibling folder that shares the prefix from passing: base
	 * .../resources would otherwise accept .../resources-old/x. Both paths are made canonical, so
	 * the result depends on the file system at the moment of the call.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Pull-parses description.xml from the zip stream positioned at that entry. Each item element
	 * starts a new AtomEntry and copies its id, type, atom and dpi attributes; a drawable element
	 * sets that entry's atomPath, and the item's end tag adds the entry to the result. Unknown
	 * attributes and elements are ignored, and a parse error stops reading and returns the items
	 * completed so far.
	 */
	private ArrayList<AtomEntry> parseDescription(InputStream description, boolean persist) {
		ArrayList<AtomEntry> out = new ArrayList<AtomEntry>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// With no charset given, InputStreamReader decodes with the platform default.
			xpp.setInput(new InputStreamReader(description));
			AtomEntry currentAtom = null;
			String currentTag = "";
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					Logger.debug("AtomImport", "START_DOCUMENT");
					break;
				case XmlPullParser.START_TAG:
					currentTag = xpp.getName();
					Logger.debug("AtomImport", "START_TAG: name = " + xpp.getName() + ", depth = " + xpp.getDepth() + ", attrCount = " + xpp.getAttributeCount());

					switch (currentTag) {
					case itemTag:
						currentAtom = new AtomEntry();

						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							Logger.debug("AtomImport", xpp.getName() + " attribute = " + xpp.getAttributeName(i) + " = " + xpp.getAttributeValue(i));
							switch (xpp.getAttributeName(i)) {
							case "id":
								currentAtom.resourceId = xpp.getAttributeValue(i);
								break;
							case "type":
								currentAtom.resourceType = xpp.getAttributeValue(i);
								break;
							case "atom":
								currentAtom.atomType = xpp.getAttributeValue(i);
								break;
							case "dpi":
								currentAtom.dpi = xpp.getAttributeValue(i);
								break;
							}
						}
						break;
					case drawableTag:
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							Logger.debug("AtomImport", xpp.getName() + " attribute = " + xpp.getAttributeName(i) + " = " + xpp.getAttributeValue(i));
							switch (xpp.getAttributeName(i)) {
							case "path":
								currentAtom.atomPath = xpp.getAttributeValue(i);
								break;
							}
						}
						break;
					}
					break;
				case XmlPullParser.END_TAG:
					Logger.debug("AtomImport", "END_TAG: name = " + xpp.getName());
					switch (xpp.getName()) {
					case itemTag:
						if (currentAtom != null)
							out.add(currentAtom);
						break;

					}
					// Reset at every end tag, so whitespace between elements is not taken as a
					// value; only text directly inside a color or dimension element counts.
					currentTag = "";
					break;
				case XmlPullParser.TEXT:
					Logger.debug("AtomImport", "text = " + xpp.getText());
					switch (currentTag) {
					// Requires a current item with a non-empty id. For example, <item
					// id="accent"><color>#FF0000</color></item> stores accent=#FF0000 in the
					// entry's extras and, when persisting, in the color store.
					case "color":
						if (currentAtom != null && currentAtom.resourceId != null && currentAtom.resourceId.length() > 0) {
							if (persist)
								putColor(currentAtom.resourceId, xpp.getText());
							currentAtom.putExtra(currentAtom.resourceId, xpp.getText());
						}
						break;
					case "dimension":
						if (currentAtom != null && currentAtom.resourceId != null && currentAtom.resourceId.length() > 0) {
							if (persist)
								putDimension(currentAtom.resourceId, xpp.getText());
							currentAtom.putExtra(currentAtom.resourceId, xpp.getText());
						}
						break;
					}

					break;

				}
				xpp.next();
			}

		} catch (IOException | XmlPullParserException e) {
			e.printStackTrace();
		}
		for (AtomEntry a : out) {
			Logger.debug("AtomImport", a.toString());
		}
		return out;
	}

	private void putColor(String resourceName, String color) {
		putResource("color", resourceName, color);
	}

	private void putDimension(String resourceName, String dimension) {
		putResource("dimension", resourceName, dimension);
	}

	/**
	 * Read-modify-write of files/resources/<type>/<type>.xml. The existing map is loaded through
	 * ResourceStore and the name is set, replacing any old value. The whole file is then rebuilt
	 * as a resources root with one <type name=...> element per entry, the format loadResourceMap
	 * parses. Entries are written in HashMap order, so their order in the file can change from one
	 * write to the next.
	 */
	private void putResource(String type, String name, String value) {
		try {
			File dir = new File(context.getFilesDir() + "/resources/" + type);
			if (!dir.exists())
				dir.mkdirs();
			File storeFile = new File(dir.getPath() + "/" + type + ".xml");
			HashMap<String, String> resources = new HashMap<String, String>();

			// A missing file is created empty, and the map starts empty instead of being parsed.
			if (!storeFile.exists())
				storeFile.createNewFile();
			else {
				ResourceStore store = new ResourceStore(context);
				resources = store.loadResourceMap(type);
			}
			resources.put(name, value);
			DocumentBuilder db = null;
			Document doc = null;

			try {
				db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				doc = db.newDocument();
			} catch (ParserConfigurationException ex) {
				Logger.error(ex);
			}
			if (doc != null) {
				Element root = doc.createElement("resources");
				doc.appendChild(root);
				for (String k : resources.keySet()) {
					Element item = doc.createElement(type);
					item.setAttribute("name", k);
					root.appendChild(item);
					item.setTextContent(resources.get(k));
				}

				Transformer transformer = null;
				try {
					transformer = TransformerFactory.newInstance().newTransformer();
					StringWriter writer = new StringWriter();
					StreamResult result = new StreamResult(writer);
					DOMSource source = new DOMSource(doc);
					transformer.transform(source, result);
					try {
						// Passing false truncates the file, so the new document replaces the old
						// one completely.
						FileWriter fw = new FileWriter(storeFile, false);
						try {
							fw.write(writer.getBuffer().toString());
						} finally {
							fw.close();
						}
					} catch (IOException ex) {
						Logger.error(ex);
					}

				} catch (TransformerException ex) {
					Logger.error(ex);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void removeColor(String name) {
		removeResource("color", name);
	}

	public void removeDimension(String name) {
		removeResource("dimension", name);
	}

	/**
	 * Same read and rewrite as putResource, but the file is rewritten only if the name was
	 * present. Removing an unknown name leaves the file as it was, apart from creating it and its
	 * folder when they are missing.
	 */
	private void removeResource(String type, String name) {
		try {
			File dir = new File(context.getFilesDir() + "/resources/" + type);
			if (!dir.exists())
				dir.mkdirs();
			File storeFile = new File(dir.getPath() + "/" + type + ".xml");
			HashMap<String, String> resources = new HashMap<String, String>();
			if (!storeFile.exists())
				storeFile.createNewFile();
			else {
				ResourceStore store = new ResourceStore(context);
				resources = store.loadResourceMap(type);
			}
			if (resources.containsKey(name)) {
				resources.remove(name);
				DocumentBuilder db = null;
				Document doc = null;

				try {
					db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					doc = db.newDocument();
				} catch (ParserConfigurationException ex) {
					Logger.error(ex);
				}
				if (doc != null) {
					Element root = doc.createElement("resources");
					doc.appendChild(root);
					for (String k : resources.keySet()) {
						Element item = doc.createElement(type);
						item.setAttribute("name", k);
						root.appendChild(item);
						item.setTextContent(resources.get(k));
					}

					Transformer transformer = null;
					try {
						transformer = TransformerFactory.newInstance().newTransformer();
						StringWriter writer = new StringWriter();
						StreamResult result = new StreamResult(writer);
						DOMSource source = new DOMSource(doc);
						transformer.transform(source, result);
						try {
							FileWriter fw = new FileWriter(storeFile, false);
							fw.write(writer.getBuffer().toString());
							fw.close();
						} catch (IOException ex) {
							Logger.error(ex);
						}

					} catch (TransformerException ex) {
						Logger.error(ex);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
