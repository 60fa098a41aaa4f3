package com.eldanex.export.interfaces;

/**
 * Makes the base of the URL sent for an export URL; the export URL's id is appended to it.
 */
public interface AssetURLGenerator
{
	/**
	 * @return the URL base, ending in whatever separator the id needs (e.g. "...?id=")
	 */
	String createURL() throws Exception;
}
