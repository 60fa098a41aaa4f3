/*
 * Supplies the database user and password, reading them through DatabaseLoginDataReader on first
 * use and then serving them from the shared CacheManager so later callers skip the read.
 */
package com.eldanex.server.storage;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;

import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DatabaseLoginData{

	private static final Log log = LogFactory.getLog(DatabaseLoginData.class);
	
	private static final String DB_CONNECTION_CACHE_KEY = "DB_CONNECTION";
	
	
	public static DatabaseLoginCredentials getDatabaseLoginData() throws BaseTeamsException {
		log.trace(">>getDatabaseLoginData()");
		
		// try to get cached data
		DatabaseLoginCredentials ret = (DatabaseLoginCredentials) CacheManager.getInstance().getCachedObject("CONNECTION_INFO", DB_CONNECTION_CACHE_KEY);
		
		// The region CONNECTION_INFO and key DB_CONNECTION must match between this lookup and the
		// store below; a miss (null) triggers the read, while a hit returns the cached object
		// without touching the reader.
		if (ret == null) {
			log.debug("Data not in the cache - loading it...");
			String fileLocation = null;
			try {
				// read encryption data in
				DatabaseLoginDataReader dbReader = new DatabaseLoginDataReader();
				ret = dbReader.getDatabaseLoginData();						
				log.debug("Data read - adding to cache.");
				// add to cache
				CacheManager.getInstance().setCachedObject("CONNECTION_INFO", DB_CONNECTION_CACHE_KEY, ret);			
			} catch (FileNotFoundException e) {							
				throw new BaseTeamsException("message.error.default", "file not found error :" + fileLocation, e);
			} catch (EncryptionException e) {			
				// Both read failures are rethrown as BaseTeamsException with the default message
				// key, so callers such as StorageContext handle only that type.
				throw new BaseTeamsException("message.error.default", "encryption error", e);
			}
		}				
		log.trace("<<getDatabaseLoginData()");
		return ret;
	}			
}
