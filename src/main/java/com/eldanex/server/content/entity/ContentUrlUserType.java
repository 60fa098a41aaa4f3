/*
 * Maps one VARCHAR column holding a content id to a read-only String URL when rows are loaded.
 * nullSafeGet reads the column and passes the id to createUrl, which puts it in the object_id
 * query parameter of the GetContent.do path under a base URL read from system settings. The mapped
 * value is immutable, and assemble, disassemble, deepCopy and replace return the object they are
 * given.
 */
package com.eldanex.server.content.entity;

import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

public class ContentUrlUserType implements CompositeUserType {

	/**
	 * A single column of SQL type VARCHAR backs the mapped value.
	 */
	public static final int[] SQL_TYPES = new int[] { Types.VARCHAR };

	public Object assemble(Serializable cached, SharedSessionContractImplementor session, Object owner) throws HibernateException {
		return cached;
	}

	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public Serializable disassemble(Object value, SharedSessionContractImplementor session) throws HibernateException {
		return (Serializable) value;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		return false;
	}

	public String[] getPropertyNames() {
		return new String[] { "id" };
	}

	public Type[] getPropertyTypes() {
		return new Type[] { StringType.INSTANCE };
	}

	public Object getPropertyValue(Object component, int property) throws HibernateException {
		return null;
	}

	public int hashCode(Object x) throws HibernateException {
		return 0;
	}

	public boolean isMutable() {
		return false;
	}

	/**
	 * A SQL NULL column gives null, so no URL is built for a missing id. Otherwise an id of 42
	 * yields the base URL followed by /content/GetContent.do?object_id=42.
	 */
	public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException {
		String id = resultSet.getString(names[0]);
		// wasNull reports on the last column read, so it has to come after getString.
		if (resultSet.wasNull())
			return null;
		String url = null;
		try {
			url = createUrl(id);
		} catch (MalformedURLException e) {
			// A MalformedURLException from createUrl leaves this method wrapped in a
			// HibernateException.
			throw new HibernateException(e);
		}
		return url;
	}

	public void nullSafeSet(PreparedStatement statement, Object value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
	}

	public Object replace(Object original, Object target, SharedSessionContractImplementor session, Object owner) throws HibernateException {
		return original;
	}

	public Class returnedClass() {
		return String.class;
	}

	public void setPropertyValue(Object component, int property, Object value) throws HibernateException {
	}

	/**
	 * The id is joined into the query string exactly as read from the column.
	 */
	public String createUrl(String id) throws MalformedURLException {
		return getBaseWebServerUrl() + "/content/GetContent.do?object_id=" + id;
	}

	/**
	 * Reads WEB_APPS_BASE_URL from the WEB_APPLICATIONS/CONFIG settings on every call, since
	 * nothing is kept here between calls.
	 */
	private static String getBaseWebServerUrl() {
		return SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
	}

}
