/*
 * Supplies a lookup domain of locales. initialize builds a map from locale strings to DomainValue
 * entries, and both retrieval methods read that map. initialize must run first, otherwise the map
 * is null.
 */
package com.eldanex.server.metadata.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.DomainValue;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.metadata.MetadataDomainManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocaleLookupDomain implements MetadataDomainManager {
	
	private static final Log log = LogFactory.getLog(LocaleLookupDomain.class);
	
	private Map<Object, DomainValue> localeMap;
	
	/**
	 * Builds the domain from the available locales that carry a country or variant part,
	 * plus a fixed entry for simplified Chinese.
	 */
	@Override
	public void initialize(Map<String, String> attributesMap) throws BaseTeamsException {
		log.trace(">>initialize()");
		
		localeMap = new HashMap<Object, DomainValue>();
		//Iterate the Locales
		Locale[] locales = Locale.getAvailableLocales();
		for(Locale locale : locales) {
			// Only locales whose string contains an underscore are kept. For example, en_US is
			// kept and plain en is dropped. The display name is rendered in the JVM's default
			// display locale.
			if(locale.toString() != null && locale.toString().contains("_")) {
				localeMap .put(locale.toString(), new DomainValue(locale.toString(), locale.getDisplayName()));
			}			
		}
		// Added after the loop, so it replaces any zh_Hans entry the loop produced.
		localeMap .put("zh_Hans", new DomainValue("zh_Hans","Chinese (Simplified)"));
		

		
		log.trace("<<initialize()");
	}
	
	/**
	 * Returns the locale domain values built during initialization.
	 */
	@Override
	public Map<Object, DomainValue> retrieveFieldValueToDomainValueMap(ServerPluginResources resources) throws BaseTeamsException {
		// Returns the internal map itself, so changes a caller makes affect later lookups.
		return localeMap;
	
	
	}
	
	@Override
	public DomainValue retrieveDomainValueForFieldValue(Object fieldValue, ServerPluginResources resources) throws BaseTeamsException {
		// Matches on key equality, so only a String such as en_US finds an entry. Other values and
		// types return null.
		return localeMap.get(fieldValue);
	}
	
	
	
}
