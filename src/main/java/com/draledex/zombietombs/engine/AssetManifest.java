package com.draledex.zombietombs.engine;

import android.content.res.XmlResourceParser;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.R;
import com.draledex.zombietombs.TextAlign;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handle distributable assets info
 */
public final class AssetManifest {
	int versionMajor, versionMinor;
	private LevelEntry[] assets = null;

	/**
	 * Find a level type asset by ID
	 * 
	 * @param id
	 *            The level ID to search for
	 * @return A matching level, or null if none found
	 */
	public final LevelEntry getEntry(int id) {
		// The array is null before loadAssets or when count is 0, and slots past the last parsed
		// asset stay null: neither matches.
		for (int i = 0; assets != null && i < assets.length; i++) {
			if (assets[i] != null && assets[i].levelId == id)
				return assets[i];
		}
		return null;
	}

	public final boolean loadAssets() {
		XmlResourceParser xmlDoc = Game.context.getResources().getXml(
				R.xml.ui_assets);
		int numAssets = 0;
		int nextAsset = 0;

		try {
			while (xmlDoc.getEventType() != XmlPullParser.END_DOCUMENT) {
				// Start tag
				if (xmlDoc.getEventType() == XmlPullParser.START_TAG) {
					String tag = xmlDoc.getName();

					// Version info
					if (tag.equals("version")) {
						// Version X "." Y
						versionMajor = xmlDoc.getAttributeIntValue(null,
								"major", 1);
						versionMinor = xmlDoc.getAttributeIntValue(null,
								"minor", 0);
					}
					// Assets collection
					else if (tag.equals("assets")) {
						// An asset tag that comes before this tag, or beyond count, ends parsing
						// and keeps only the entries read so far.
						numAssets = xmlDoc.getAttributeIntValue(null, "count", 0);
						if (numAssets == 0) {
							// Nothing to do here!
							throw new XmlPullParserException("count == 0");
						}
						assets = new LevelEntry[numAssets];
					}
					// Single asset
					else if (tag.equals("asset")) {
						// Add asset details
						if (nextAsset < numAssets) {

							// Title, subtitle and alignment are read by attribute position 1, 2
							// and 3, so attribute order in the XML matters. id and lockable are
							// read by name.
							assets[nextAsset] = new LevelEntry(this);
							assets[nextAsset].levelId = xmlDoc
									.getAttributeIntValue(null, "id", 0);
							assets[nextAsset].title = xmlDoc.getAttributeValue(1);
							assets[nextAsset].subtitle = xmlDoc
									.getAttributeValue(2);
							// SUBTITLE JUSTIFICATION
							String temp = xmlDoc.getAttributeValue(3);
							if (temp.equals("centre"))
								assets[nextAsset].alignment = TextAlign.JUSTIFY_CENTRE;
							else if (temp.equals("right"))
								assets[nextAsset].alignment = TextAlign.JUSTIFY_RIGHT;
							else if (temp.equals("left"))
								assets[nextAsset].alignment = TextAlign.JUSTIFY_LEFT;
							else
								assets[nextAsset].alignment = TextAlign.JUSTIFY_NONE;

							// unlocked comes from the "lockable" attribute and is false when it is
							// absent.
							assets[nextAsset].unlocked = xmlDoc
									.getAttributeBooleanValue(null, "lockable",
											false);
							nextAsset++;
						}
						// Asset number mismatch
						else {
							// More assets than the declared count
							throw new XmlPullParserException(
									"Asset number mismatch!");
						}
					}// End single asset
				}// End start tag

				// Next tag
				xmlDoc.next();
			}// end while
		} catch (XmlPullParserException xmlOops) {
			// Stop parsing a malformed manifest
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			xmlDoc.close();
		}
		// This returns true even when parsing stopped early, so check getAssets for what actually
		// loaded.
		return true;
	}

	/**
	 * Get all loaded assets
	 * @return The loaded assets, or null if none were loaded
	 */
	public final LevelEntry[] getAssets() {
		return assets;
	}
}
