package com.eldanex.server.transformer.util;

import com.eldanex.server.transformer.entity.TransformerInfoEntity;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformerUtil {
	private final static Log log = LogFactory.getLog(TransformerUtil.class);
	
	/**
	 * Returns true if any export content type of the transformer matches one of the
	 * given content types, ignoring case.
	 */
	public static boolean matchContentTypes(TransformerInfoEntity infoEntity, String[] contentTypes){
		log.trace(">>>matchContentTypes");
		boolean doesMatch = false;
		// A null contentTypes array throws only when the transformer has at least one export
		// content type; otherwise the method returns false without touching it.
		Collection<String> entityContentTypes =  infoEntity.getTransformerInfo().getExportContentTypes();
		if( entityContentTypes != null && !entityContentTypes.isEmpty()){
			Iterator iterator = entityContentTypes.iterator();
			while ( iterator.hasNext()){
				String entityContentType = (String)iterator.next();
				for ( int i = 0; i < contentTypes.length; i++ ){
					String contentType = contentTypes[i];					
					// The loop keeps going after a match, so the result is true if any pair
					// matches; a null entry in contentTypes simply never matches.
					if ( entityContentType.equalsIgnoreCase(contentType) ){
						doesMatch = true;
					}
				}
			}
		}
		log.trace("<<<matchContentTypes");
		return doesMatch;
	}
	
	
}
