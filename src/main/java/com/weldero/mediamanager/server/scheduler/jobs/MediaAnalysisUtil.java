/*
 * Helps the media analysis jobs reach shared resources. A static method opens a JDBC connection
 * from stored login credentials and the JDBC_URL system setting. Instance getters return remote
 * service proxies, most through RemoteEjbServiceProvider and the internal service through a JNDI
 * lookup in a context built from system settings. A new instance is created at each use, so it
 * holds no state between calls except the static jdbcUrl.
 */
package com.weldero.mediamanager.server.scheduler.jobs;

import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.interfaces.MediaInternalService;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.interfaces.UserService;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;
import com.weldero.server.util.RemoteEjbServiceProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MediaAnalysisUtil {

	/**
	 * Overwritten on each getDatabaseConnection call from the system setting.
	 */
	private static String jdbcUrl = null;

	/**
	 * Returns an open connection with auto-commit off and READ_COMMITTED isolation, so the caller
	 * must commit or roll back and then close it.
	 */
	public static Connection getDatabaseConnection() throws Exception {
		Connection conn = null;
		String jdbcDriver;
		DatabaseLoginCredentials credentials;

		try {

			credentials = new DatabaseLoginDataReader().getDatabaseLoginData();
			jdbcUrl = SystemSettingTaskHelper.getSystemSetting("COMMON", "JDBC", "JDBC_URL");

			String dbUserName = credentials.getUser();
			String dbUserPwd = credentials.getPassword();

			// The driver class is chosen by a case-sensitive substring test in which the first
			// match wins. For example, a URL containing "postgresql" loads org.postgresql.Driver,
			// and a URL that matches none of the tests falls back to the last class.
			if (jdbcUrl.contains("oracle")) {
				jdbcDriver = "oracle.jdbc.driver.OracleDriver";
			} else if (jdbcUrl.contains("postgresql")) {
				jdbcDriver = "org.postgresql.Driver";
			} else if (jdbcUrl.contains("HANA")) {
				jdbcDriver = "com.sap.db.jdbc.Driver";
			} else {
				jdbcDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			}

			// Loading the class registers the driver with DriverManager before the connection is
			// requested.
			Class.forName(jdbcDriver);
			conn = DriverManager.getConnection(jdbcUrl, dbUserName, dbUserPwd);

			conn.setAutoCommit(false);
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			return conn;

		} catch (Exception e) {
			// Every failure, including a missing setting or driver, reaches callers as an
			// unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public AssetContentService getAssetContentRemoteService() throws Exception {
		return RemoteEjbServiceProvider.getAssetContentRemoteService();
	}

	public MediaAnalysisService getMediaAnalysisRemoteService() throws Exception {
		return RemoteEjbServiceProvider.getMediaAnalysisRemoteService();
	}

	public ContentService getContentService() throws Exception {
		return RemoteEjbServiceProvider.getContentRemoteService();
	}

	public UserService getUserService() throws Exception {
		return RemoteEjbServiceProvider.getUserRemoteService();
	}

	public MediaInternalService getInternalService() throws Exception {
		// Builds a new naming context and does a fresh remote lookup on every call.
		return (MediaInternalService) getContext().lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX + "/MediaInternalBean!com.eldanex.common.interfaces.MediaInternalService");
	}

	public AuthenticationService getAuthenticationService() throws Exception {
		return RemoteEjbServiceProvider.getAuthenticationRemoteService();
	}

	public AssetMetadataService getAssetMetadataService() throws Exception {
		return RemoteEjbServiceProvider.getAssetMetadataRemoteService();
	}

	/**
	 * The context factory and provider URL are read from the JNDI/CONFIG system settings at each
	 * call. The extra property is passed as the boolean true.
	 */
	private Context getContext() throws NamingException {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, SystemSettingTaskHelper.getSystemSetting("JNDI", "CONFIG", "INITIAL_CONTEXT_FACTORY"));
		properties.put(Context.PROVIDER_URL, SystemSettingTaskHelper.getSystemSetting("JNDI", "CONFIG", "PROVIDER_HOST"));
		properties.put("jboss.naming.client.ejb.context", true);
		return new InitialContext(properties);
	}

}
