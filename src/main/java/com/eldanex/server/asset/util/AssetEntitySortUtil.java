/*
 * Sorts a list of asset entities in place by one of four field keys, then reverses it when
 * descending order is asked for. sortMergedResults matches the key against the public constants,
 * picks the comparator for it and runs Collections.sort; the comparators are public and can also
 * be used on their own. printList writes each entity to the trace log before and after sorting,
 * and does so only when trace logging is on. sortField must not be null, since equals is called on
 * it.
 */
package com.eldanex.server.asset.util;

import com.eldanex.server.asset.entity.AssetEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetEntitySortUtil 
{
	private static final Log log = LogFactory.getLog(AssetEntitySortUtil.class);
	
	public static final String ASSET_NAME = "name";
	public static final String ASSET_CONTENT_TYPE="contentType";
	public static final String ASSET_IMPORT_DATE = "dateImported";
	/**
	 * This key selects sorting by getImportUserName, not by a field with this literal name.
	 */
	public static final String ASSET_IMPORT_USER = "creatorId.teamsId";
	
	public static void sortMergedResults(List<AssetEntity> assetEntityList, String sortField, boolean Ascending)
	{
		log.debug("Sorting the merged results..");
		//Sort the Merged List of Assets
		printList(assetEntityList);
		
		// An unrecognised key leaves the order untouched, but the reversal below still applies, so
		// a descending request with an unknown key returns the input order reversed.
		if (sortField.equals(ASSET_NAME))
		{
			Collections.sort(assetEntityList, sortByName);
		}
		else if (sortField.equals(ASSET_CONTENT_TYPE))
		{
			Collections.sort(assetEntityList, sortByContentType);
		}
		else if (sortField.equals(ASSET_IMPORT_DATE))
		{
			Collections.sort(assetEntityList, sortByImportDate);
		}
		else if (sortField.equals(ASSET_IMPORT_USER))
		{
			Collections.sort(assetEntityList, sortByImportUser);
		}
		// Descending order comes from reversing the ascending result; Collections.sort is stable,
		// so entities with equal keys end up in the reverse of their input order.
		if (Ascending==false)
		{
			Collections.reverse(assetEntityList);
		}
		log.trace("OUTPUT:");
		printList(assetEntityList);
	}
	
	public final static Comparator<AssetEntity> sortByName = new Comparator<AssetEntity>(){
		@Override
		public int compare(AssetEntity assignment1, AssetEntity assignment2) {
			String name1 = assignment1.getName();
			String name2 = assignment2.getName();
			
			// A null name sorts before any non-null one, and two nulls are equal; otherwise case
			// is ignored, so "apple" sorts before "Banana".
			if (name1 == null)
			{
				return name2 == null ? 0 : -1; 
			}
			else if (name2 == null)
			{
				return 1;
			}
			return name1.compareToIgnoreCase(name2);
		}
	};
		
	public final static Comparator<AssetEntity> sortByImportDate = new Comparator<AssetEntity>(){
		@Override
		public int compare(AssetEntity assignment1, AssetEntity assignment2) {
			Date date1 = assignment1.getDateImported();
			Date date2 = assignment2.getDateImported();
			// Both import dates must be non-null here, unlike the name and content type
			// comparators.
			return date1.compareTo(date2);
		}
	};	
	
	public final static Comparator<AssetEntity> sortByImportUser = new Comparator<AssetEntity>(){
		@Override
		public int compare(AssetEntity assignment1, AssetEntity assignment2) {
			String userName1 = assignment1.getImportUserName();
			String userName2 = assignment2.getImportUserName();
			// Both import user names must be non-null, and they are compared ignoring case.
			return userName1.compareToIgnoreCase(userName2);
		}
	};
	public final static Comparator<AssetEntity> sortByContentType = new Comparator<AssetEntity>(){
		@Override
		public int compare(AssetEntity assignment1, AssetEntity assignment2) {
			String contentType1 = assignment1.getContentType();
			String contentType2 = assignment2.getContentType();
			
			// Nulls come first, exactly as in sortByName.
			if (contentType1 == null)
			{
				return contentType2 == null ? 0 : -1; 
			}
			else if (contentType2 == null)
			{
				return 1;
			}
			
			return contentType1.compareToIgnoreCase(contentType2);
		}
	
	};
	
	private static void printList(List<AssetEntity> assetEntityList)
	{
		
		// Returns before building any strings, so the log lines cost nothing when trace is off.
		if (!log.isTraceEnabled())
			return;
		
		for (AssetEntity assetEntity : assetEntityList)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Name : " + assetEntity.getName());
			// Calls toString on the import date, so a null date fails only when trace logging is
			// on.
			sb.append(", Import Date : " + assetEntity.getDateImported().toString());
			sb.append(", Import User : " + assetEntity.getImportUserName());
			sb.append(", Content Type: " + assetEntity.getContentType());
			log.trace("Asset Info: " + sb.toString());
		}
		
	}
}
