/*
 * Works out, once when the class is first initialized, which database kind the server uses, the
 * Hibernate config file for it and two batch sizes, all kept in public static fields. The kind
 * comes from the COMMON/SERVER/DB_TYPE system setting; the DB_TYPE JVM property is read only when
 * that setting is null.
 */
package com.eldanex.server.common.entity;

import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DatabaseConfiguration {

	private static final String SQLSERVER = "SQLSERVER";
	private static final String ORACLE = "ORACLE";
	private static final String POSTGRESQL = "POSTGRESQL";
	private static final String HANA = "HANA";	
	
	static public enum DatabaseType {Oracle, SQLServer, Postgresql, HANA};
	static public DatabaseType DB_TYPE;
	static public String HIBERNATE_CONFIG_FILE;
	static public final int BATCH_SIZE_FOR_INSERTS_AND_UPDATES;
	static public final int HIBERNATE_BATCH_LIST_FETCH_SIZE;
	
	
	static {
		int batchSizeForInsertsAndUpdates;
		int hibernateBatchListFetchSize;
		
		String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "DB_TYPE");
		if (dbType == null) {
			dbType = System.getProperty("DB_TYPE");
		}
	
		// Calling equals on the constant lets a null dbType fall through to the else branch
		// instead of throwing; matching is case-sensitive, so "oracle" also ends there.
		if (ORACLE.equals(dbType)) {
			DB_TYPE = DatabaseType.Oracle;
			HIBERNATE_CONFIG_FILE = "hibernate.cfg.oracle.xml";
		}
		else if (SQLSERVER.equals(dbType)) {
			DB_TYPE = DatabaseType.SQLServer;
			HIBERNATE_CONFIG_FILE = "hibernate.cfg.sqlserver.xml";
		}
		else if (POSTGRESQL.equals(dbType)) {
			DB_TYPE = DatabaseType.Postgresql;			
			HIBERNATE_CONFIG_FILE = "hibernate.cfg.postgresql.xml";
		}
		else if (HANA.equals(dbType)) {
			DB_TYPE = DatabaseType.HANA;			
			HIBERNATE_CONFIG_FILE = "hibernate.cfg.hana.xml";
		}
		else {
			Log log = LogFactory.getLog(DatabaseConfiguration.class);
			log.fatal("Invalid database type read from preferences: " + dbType + " - expecting ORACLE, SQLSERVER or POSTGRESQL");
			// Callers of DB_TYPE and HIBERNATE_CONFIG_FILE must handle null for an unrecognised
			// type.
			DB_TYPE = null;
			HIBERNATE_CONFIG_FILE = null;
		}
		
		
		batchSizeForInsertsAndUpdates = SystemSettingTaskHelper.getIntSystemSetting("DATABASE", "CONFIG", "BATCH_SIZE_FOR_INSERTS_AND_UPDATES", 20);
		hibernateBatchListFetchSize = SystemSettingTaskHelper.getIntSystemSetting("DATABASE", "CONFIG", "HIBERNATE_BATCH_LIST_FETCH_SIZE", 100);

		// The two finals are each assigned exactly once, from the locals, after both reads.
		BATCH_SIZE_FOR_INSERTS_AND_UPDATES = batchSizeForInsertsAndUpdates;
		HIBERNATE_BATCH_LIST_FETCH_SIZE = hibernateBatchListFetchSize;
	}

}
