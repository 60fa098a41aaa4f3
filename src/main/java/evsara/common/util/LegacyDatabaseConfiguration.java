/*
 * Maps the COMMON/SERVER DB_TYPE system setting onto a DatabaseType once, when the class is first
 * loaded, and exposes it through the static DB_TYPE field.
 */
package evsara.common.util;

import com.eldanex.server.system.task.SystemSettingTaskHelper;

public final class LegacyDatabaseConfiguration {
	public enum DatabaseType {
		Oracle,
		SQLServer,
		Postgresql,
		HANA
	}
	public static DatabaseType DB_TYPE;
	
	static {
		DB_TYPE = null;
		String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "DB_TYPE");
		// Matching is exact and case-sensitive; any other value, such as 'oracle', leaves DB_TYPE
		// null.
		if (dbType.equals("ORACLE")) {
			DB_TYPE = DatabaseType.Oracle;
		} else if (dbType.equals("SQLSERVER")) {
			DB_TYPE = DatabaseType.SQLServer;
		} else if (dbType.equals("POSTGRESQL")) {
			DB_TYPE = DatabaseType.Postgresql;
		} else if (dbType.equals("HANA")) {
			DB_TYPE = DatabaseType.HANA;
		}
	}
}
