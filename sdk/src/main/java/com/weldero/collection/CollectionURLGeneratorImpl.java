package com.weldero.collection;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.export.interfaces.AssetURLGenerator;

import java.io.Serializable;

/**
 * Makes the base of the link to a collection sent in collection events; the collection id is appended to it.
 * The base is the setting COLLECTION/SERVER/COLLECTION_URL_BASE.
 */
public class CollectionURLGeneratorImpl implements AssetURLGenerator, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String URL_BASE_SETTING = "COLLECTION_URL_BASE";

	public String createURL() {
		String base = Preferences.getPreference("COLLECTION", "SERVER", URL_BASE_SETTING);
		if (base == null || base.trim().length() == 0) {
			throw new IllegalStateException("The setting COLLECTION/SERVER/" + URL_BASE_SETTING + " (the base of collection links) has no value");
		}
		return base.trim();
	}
}
