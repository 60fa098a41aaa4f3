/*
 * Hibernate composite user type that reads four string columns and maps them to a single read-only
 * String holding a fully qualified directory path. nullSafeGet reads named location, subdirectory,
 * directory name and id in the order given by getPropertyNames and hands them to
 * ManagedDirectoryUtils.createFullyQualifiedPath together with a map from named content area to
 * directory. That map is built lazily from the CONTENT/CONFIG preferences and stored in
 * CacheManager under the CONTENT_INFO region with a class-specific key, so it is shared by every
 * instance until the cache entry is dropped. Because the value is an immutable String, the copy,
 * assemble and replace methods hand back the same reference.
 */
package com.eldanex.server.manageddirectory.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

@SuppressWarnings( { "unchecked", "rawtypes" })
public class FullyQualifiedPathManagedDirectoryUserType implements CompositeUserType
{
	/**
	 * {@inheritDoc}
	 */
	public Object assemble(Serializable cached, SessionImplementor session, Object owner) throws HibernateException
	{
		// The cached form is the path String itself, as produced by disassemble, so no conversion
		// is needed.
		return cached;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object deepCopy(Object value) throws HibernateException
	{
		// Returning the same reference is consistent with isMutable returning false: a String
		// cannot be changed in place.
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	public Serializable disassemble(Object value, SessionImplementor session) throws HibernateException
	{
		// The value is a String, so this cast to Serializable always holds for values that
		// nullSafeGet produced.
		return (Serializable) value;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object x, Object y) throws HibernateException
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getPropertyNames()
	{
		// This order fixes the column indices used in nullSafeGet: 0 is the named location, 1 the
		// subdirectory, 2 the directory name and 3 the id.
		return new String[] { "namedLocation", "subDirectory", "directoryName", "managedDirectoryId" };
	}

	/**
	 * {@inheritDoc}
	 */
	public Type[] getPropertyTypes()
	{
		return new Type[] { Hibernate.STRING, Hibernate.STRING, Hibernate.STRING, Hibernate.STRING };
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getPropertyValue(Object component, int property) throws HibernateException
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode(Object x) throws HibernateException
	{
		// Delegates to the value's own hashCode, so x must not be null.
		return x.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMutable()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object nullSafeGet(ResultSet resultSet, String[] names, SessionImplementor session, Object owner)
			throws HibernateException, SQLException
	{

		// Each column is read by the name Hibernate supplies at the matching index; a null column
		// is passed as null to createFullyQualifiedPath.
		String namedLocation = resultSet.getString(names[0]);
		String subDirectory = resultSet.getString(names[1]);
		String directoryName = resultSet.getString(names[2]);
		String id = resultSet.getString(names[3]);

		// Uses the private getAreaMap, which loads the map from preferences on a cache miss, not
		// the public overload, which only reads the cache.
		String path = ManagedDirectoryUtils.createFullyQualifiedPath(getAreaMap(), namedLocation, subDirectory,
				directoryName, id);

		return path;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unused")
	public void nullSafeSet(PreparedStatement statement, Object value, int index, SessionImplementor session)
			throws HibernateException, SQLException
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public Object replace(Object original, Object target, SessionImplementor session, Object owner)
			throws HibernateException
	{
		return original;
	}

	/**
	 * {@inheritDoc}
	 */
	public Class returnedClass()
	{
		// The mapped property holds the path String, not a ManagedDirectory object.
		return String.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPropertyValue(Object component, int property, Object value) throws HibernateException
	{

	}

	// Reads only the cache and never loads it: if the map has not been cached yet, or lacks an
	// IMPORT_WORKING_AREA entry, this throws BaseTeamsException even when the preferences are set.
	public Map<String, String> getAreaMap(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		Map<String, String> contentAreaMap = (Map<String, String>) CacheManager.getInstance().getCachedObject(
				"CONTENT_INFO", NAMED_AREAS_CACHE_KEY);

		// Make sure that the import working area has been set. If not, the resource
		// is misconfigured.
		if (contentAreaMap == null || contentAreaMap.containsKey("IMPORT_WORKING_AREA") == false)
		{
			throw new BaseTeamsException(
					"message.error.common.invalid-configuration",
					"Invalid named content area configuration: no setting found for the import working directory. Please validate the CONTENT\\CONFIG section of Tresource");
		}
		else
		{
			return contentAreaMap;
		}
	}

	/**
	 * Loads the named content areas from the preferences and caches the result.
	 * 
	 * @return The map of named content area to directory
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getAreaMap()
	{
		// The cache is checked first, so the preferences are read only when the map is missing
		// from CONTENT_INFO.
		Map<String, String> contentAreaMap = (Map<String, String>) CacheManager.getInstance().getCachedObject(
				"CONTENT_INFO", NAMED_AREAS_CACHE_KEY);
		if (contentAreaMap == null)
		{
			contentAreaMap = new HashMap<String, String>();

			// Load the specified named areas from the preference table. Default to the
			// import working area
			String namedAreaString = Preferences.getPreference("CONTENT", "CONFIG", "NAMED_AREA_NAMES",
					"IMPORT_WORKING_AREA");

			// Parse comma-delineated string of named areas and map each directory
			String[] names = StringUtils.split(namedAreaString, ',');
			// For example, "IMPORT_WORKING_AREA, ARCHIVE" splits into two tokens, and trim removes
			// the space before ARCHIVE; split with a char separator drops empty tokens, so "A,,B"
			// yields only A and B.
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].trim();
				String dir = Preferences.getPreference("CONTENT", "CONFIG", name, true);
				// An area without a directory preference is logged and left out, so the map can
				// end up with fewer entries than names, even none.
				if (dir == null)
				{
					log.warn("No preference found for content named area \"" + name + "\"");
				}
				else
				{
					// Configuration variables are expanded before storing, so the cached map holds
					// final directory strings.
					dir = ConfigurationUtil.expandConfigVariables(dir);
					contentAreaMap.put(name, dir);
					if (log.isInfoEnabled())
					{
						log.info("Mapped directory " + dir + " to content named area \"" + name + "\"");
					}
				}
			}

			// The map is cached even when it is empty, so later calls reuse it and do not reread
			// the preferences.
			CacheManager.getInstance().setCachedObject("CONTENT_INFO", NAMED_AREAS_CACHE_KEY,
					contentAreaMap);
		}
		return contentAreaMap;
	}

	/**
	 * The SQL types of the columns used to store ManagedDirectory data in the
	 * database - one for the path.
	 */
	public static final int[] SQL_TYPES =
	{ Types.VARCHAR };

	/** Standard commons-logging log object. */
	private static final Log log = LogFactory.getLog(FullyQualifiedPathManagedDirectoryUserType.class);

	/** The key for the prefs cache */
	private static final String NAMED_AREAS_CACHE_KEY = FullyQualifiedPathManagedDirectoryUserType.class.getName()
			+ '-' + "NAMED_AREAS_CACHE_KEY";
}
