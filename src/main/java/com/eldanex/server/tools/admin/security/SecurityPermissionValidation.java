/*
 * Reports the pairs of security policy and user group whose permission rows deny asset viewing.
 * VerifySecurityPermissions creates the connector on first use and opens a security database
 * connection. It then runs one fixed join query and logs each pair under a banner. main first
 * copies TEAMS_HOME from the environment into a system property, then logs any failure.
 */
package com.eldanex.server.tools.admin.security;

import com.eldanex.common.exception.BaseTeamsException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.security.SecDbConnector;
import evsara.common.common.TeamsException;

public class SecurityPermissionValidation {
	private static final Log log =	
		LogFactory.getLog(SecurityPermissionValidation.class);
	
	/**
	 * Created on first use and kept, so repeated calls on one instance reuse the same connector.
	 */
	private SecDbConnector _dbConnector = null;
	
	private static final String SQL_QUERY = 
		"select sp.NAME SECURITY_POLICY_NAME, ug.NAME USER_GROUP_NAME" +
		" from SECURITY_POLICIES sp, SECURITY_POLICY_PERMISSIONS spp, USER_GROUPS ug" +
		" where sp.ID = spp.SEC_POLICY_ID and ug.ID = spp.USER_GROUP_ID and spp.ASSET_VIEW_PERM = 'N'";		

	public void VerifySecurityPermissions() throws TeamsException, BaseTeamsException{
		if (_dbConnector == null) {
			_dbConnector = new SecDbConnector();
		}
		
		Connection conn = _dbConnector.openSecDatabase();
		
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();	
			
			ResultSet rs = stmt.executeQuery(SQL_QUERY);

			log.info("=================================================");
			log.info("=== Failed Security Policies Validation List ====");
			log.info("=================================================");
			log.info("SECURITY_POLICY_NAME\tUSER_GROUP_NAME");
			// When no row matches, only the header and closing banner lines are logged.
			while (rs.next()) {	
				log.info(rs.getString("SECURITY_POLICY_NAME") + "  ----> \t" + rs.getString("USER_GROUP_NAME"));
			}
			log.info("=================================================");
		} catch (SQLException ex) {
			StringBuilder errorString = new StringBuilder();
			errorString.append("Could not create DB connection: ");
			errorString.append(ex.getSQLState());
			errorString.append(", ");
			errorString.append(ex.getMessage());

			// SQL failures reach the caller as BaseTeamsException carrying the driver's message.
			throw new BaseTeamsException("message.error.common.database.error",
					ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			
			// The connection is handed back through the connector that opened it rather than being
			// closed directly.
			if (_dbConnector != null) {
				_dbConnector.closeSecDatabase(conn);
			}			
		}		
		
		
	}
	
	public static void main(String[] args) {
		SecurityPermissionValidation validation = new SecurityPermissionValidation();
		
		// Set before VerifySecurityPermissions so the property is already in place when the
		// connector is created.
		System.setProperty("TEAMS_HOME", System.getenv("TEAMS_HOME"));
		
		try {
			validation.VerifySecurityPermissions();
		} catch (TeamsException e) {
			log.error(e);
		} catch (BaseTeamsException e) {
			log.error(e);
		}
	}

}
