/*
 * Read-only Hibernate composite type that turns four string columns into one String: the fully
 * qualified path of a managed directory. nullSafeGet reads the columns and passes them, with a map
 * from named content areas to directories, to ManagedDirectoryUtils.createFullyQualifiedPath. The
 * type is declared immutable and nullSafeSet binds no parameters, so the path is only ever read.
 * The area map lives in CacheManager under region "CONTENT_INFO". The private getAreaMap fills
 * that cache from system settings on a miss. The public getAreaMap only reads the cache, so it
 * needs an earlier fill, for example one made while loading an entity through nullSafeGet.
 */
package com.eldanex.server.manageddirectory.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

public class FullyQualifiedPathManagedDirectoryUserType implements CompositeUserType 
{
	public static final int[] SQL_TYPES = { java.sql.Types.VARCHAR };

	private static final Log log = LogFactory.getLog(FullyQualifiedPathManagedDirectoryUserType.class);
	/**
	 * This key is the class name followed by "-NAMED_AREAS_CACHE_KEY". Both getAreaMap variants
	 * use it in the same region, which is how they share one map.
	 */
	private static final String NAMED_AREAS_CACHE_KEY =  FullyQualifiedPathManagedDirectoryUserType.class.getName() + '-' + "NAMED_AREAS_CACHE_KEY" ;
	
    /**
     * The mapped value is a String and is never changed, so assemble, deepCopy, disassemble and
     * replace all hand the value back as is.
     */
    public Object assemble(Serializable cached, SharedSessionContractImplementor session,
			Object owner) throws HibernateException {
		return cached;
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public Serializable disassemble(Object value, SharedSessionContractImplementor session)
			throws HibernateException {
		return (Serializable) value;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		return false;
	}

	public String[] getPropertyNames() {
		// The order here matches the column indexes read in nullSafeGet: 0 named location, 1
		// subdirectory, 2 directory name, 3 id.
		return new String [] { "namedLocation", "subDirectory", "directoryName", "managedDirectoryId"};
	}

	public Type[] getPropertyTypes() {
		return new Type [] { StringType.INSTANCE, StringType.INSTANCE, StringType.INSTANCE, StringType.INSTANCE};
	}

	public Object getPropertyValue(Object component, int property)
			throws HibernateException {
		return null;
	}

	public int hashCode(Object value) throws HibernateException {
		return value.hashCode();
	}

	public boolean isMutable() {
		return false;
	}

	public Object nullSafeGet( ResultSet resultSet, String[] names,
			SharedSessionContractImplementor session, Object owner)
			throws HibernateException, SQLException {
		
		// Columns are read by position in names, following the property order declared above.
		String namedLocation = resultSet.getString(names[0]);
		String subDirectory = resultSet.getString(names[1]);
		String directoryName = resultSet.getString(names[2]);
		String id = resultSet.getString(names[3]);
		// The first call in a JVM with an empty cache reads system settings through getAreaMap.
		// Later calls reuse the cached map.
		String path = ManagedDirectoryUtils.createFullyQualifiedPath(getAreaMap(), namedLocation, subDirectory, directoryName, id);
		
		return path;
	}

	public void nullSafeSet(PreparedStatement statement, Object value,
			int index, SharedSessionContractImplementor session) throws HibernateException,
			SQLException {
	}

	public Object replace(Object original, Object target,
			SharedSessionContractImplementor session, Object owner) throws HibernateException {
		return original;
	}

	public Class returnedClass() {
		return String.class;
	}

	
	public void setPropertyValue(Object component, int property, Object value)
			throws HibernateException {

	
	}
	
	/* ====================================================================== 
	 * Helpers for named area mappings.
	 */
	
	public Map<String, String> getAreaMap(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Both the request and session arguments are ignored, and this variant never fills the
		// cache. It throws a configuration error if the map is absent or has no
		// IMPORT_WORKING_AREA entry.
		Map<String, String> contentAreaMap = (Map<String, String>) CacheManager
				.getInstance().getCachedObject("CONTENT_INFO",
		                                       NAMED_AREAS_CACHE_KEY);
		
		if (contentAreaMap == null || !contentAreaMap.containsKey("IMPORT_WORKING_AREA")) {
			throw new BaseTeamsException("message.error.common.invalid-configuration", 
					"Invalid named content area configuration: no setting found for the import working directory." +
					" Please validate the CONTENT\\CONFIG section of Tresource");
		}
		
		return contentAreaMap;
	}
	
	/**
	 * On a cache miss, this variant builds the map from settings and stores it. On a hit, it
	 * returns the cached map without checking its contents.
	 */
	private Map<String, String> getAreaMap() {
		Map<String, String> contentAreaMap = (Map<String, String>) CacheManager
												.getInstance().getCachedObject("CONTENT_INFO", NAMED_AREAS_CACHE_KEY);
		
		if (contentAreaMap == null) {
			contentAreaMap = new HashMap<String, String>();
			
			// fetch the preference setting for named content areas, defaulting to IMPORT_WORKING_AREA
			String namedAreaString = SystemSettingTaskHelper.getSystemSetting(
					"CONTENT", "CONFIG",
					"NAMED_AREA_NAMES", 
					"IMPORT_WORKING_AREA");
			
			// validate the named directory and fetch all configured
			// directories and store in the area cache
			String[] names = StringUtils.split(namedAreaString, ',');
			// The comma-split names are trimmed before lookup. For example, "IMPORT_WORKING_AREA,
			// EXPORT_AREA" yields the two keys "IMPORT_WORKING_AREA" and "EXPORT_AREA".
			for (int i = 0; i < names.length; i++) {
				String name = names[i].trim();
				String dir = SystemSettingTaskHelper.getSystemSetting(
									"CONTENT", 
									"CONFIG", 
									name);
				// A name with no setting is only logged and left out of the map, so later path
				// building finds no entry for it.
				if (dir == null) {
					log.warn("No preference found for content named area \"" + name+ "\"");
				} else {
					// Configuration variables are expanded before storing, so the cached values
					// are final directory strings.
					dir = ConfigurationUtil.expandConfigVariables(dir);
					contentAreaMap.put(name, dir);
					if (log.isInfoEnabled())
						log.info("Mapped directory " + dir + " to content named area \"" + name + "\"");
				}
			}
			
			// The map is cached even when it is empty or lacks IMPORT_WORKING_AREA. Later calls
			// then reuse it without re-reading settings, and the public getAreaMap would then
			// throw.
			CacheManager.getInstance().setCachedObject("CONTENT_INFO",
		                                               NAMED_AREAS_CACHE_KEY, contentAreaMap);
		}
		return contentAreaMap;
	}
}
