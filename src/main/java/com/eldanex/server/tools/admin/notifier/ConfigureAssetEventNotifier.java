/*
 * Command-line tool that writes one asset event notifier row from six arguments. main checks the
 * argument count and turns each checked failure into a console message.
 * configureAssetEventNotifier reads the database credentials and looks up the notifier id. It then
 * updates the existing row, or inserts a new one, and stores the password in encrypted form. Only
 * a new notifier also gets three event rows keyed by the same id. Every statement runs with
 * auto-commit on.
 */
package com.eldanex.server.tools.admin.notifier;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

public class ConfigureAssetEventNotifier {

	public static void main(String[] args) {
		// Exactly six arguments are needed because args[0] through args[5] are all read; any other
		// count prints usage and exits with status 1 before any database work.
		if(args.length != 6){
			System.out.println("Usage : ConfigureAssetEventNotifier <NOTIFIER_ID> <NOTIFIER_NAME> <NOTIFICATION_URL> <NOTIFICATION_PARAM> <USERNAME> <PASSWORD> ");
       	 	System.exit(1);
       	 }

		// Each checked failure prints a one-line message and a stack trace, after which main
		// returns without calling System.exit.
		try {
			configureAssetEventNotifier(args);
		} catch (FileNotFoundException e) {
			System.out.println("Error reading db credentials file not found");
            e.printStackTrace();
		} catch (EncryptionException e) {
			System.out.println("Error Decrypting db credentials file ");
            e.printStackTrace();
		} catch (TeamsException e) {
			System.out.println("Error creating db connection");
            e.printStackTrace();
		} catch (SQLException e) {
			System.out.println("Error executing sql statement");
            e.printStackTrace();
		}
		

	}

	/**
	 * Inserts or updates the notifier given on the command line and, for a new
	 * notifier, registers its default events.
	 */
	private static void configureAssetEventNotifier(String[] args) throws FileNotFoundException, EncryptionException, TeamsException, SQLException{
		
        DatabaseLoginCredentials databaseLoginCredentials = new DatabaseLoginDataReader().getDatabaseLoginData();
        String dbPasswd = databaseLoginCredentials.getPassword();
        String dbUser = databaseLoginCredentials.getUser();
        
        DBMgr dbMgr = new DBMgr( dbUser, dbPasswd );
        Connection conn = null;
        PreparedStatement pStmt = null;
        
        try{
        	//	Open Database and set AutoCommit as true
        	conn = dbMgr.openDatabase();
        	// With auto-commit on, the notifier row and each event row are committed separately,
        	// so a failure partway through the event inserts leaves the earlier rows in place.
        	conn.setAutoCommit(true);
        	
        	//check if notifier id already defined,then update else insert record into OTMM_ASSET_EVENT_NOTIFIERS
        	
        	String selectEventNotifier = "select 1 from OTMM_ASSET_EVENT_NOTIFIERS where NOTIFIER_ID = ?";
        	
			pStmt = conn.prepareStatement(selectEventNotifier);
        	
			pStmt.setString(1,args[0]);
			// Only whether any row comes back matters; the selected constant is never read.
			ResultSet rs = pStmt.executeQuery();
			
			// The insert and the update bind the same six values in the same order, with
			// NOTIFIER_ID last, so the setString calls below serve either query.
			String configureQuery = "insert into OTMM_ASSET_EVENT_NOTIFIERS(NOTIFIER_NAME,NOTIFICATION_URL,NOTIFICATION_PARAM,USERNAME,PASSWORD,NOTIFIER_ID) values(?,?,?,?,?,?)";
			boolean insertRecord = true;
			
        	if(rs.next()){
        		insertRecord = false;
        		configureQuery = "update OTMM_ASSET_EVENT_NOTIFIERS set NOTIFIER_NAME=?,NOTIFICATION_URL=?,NOTIFICATION_PARAM=?,USERNAME=?,PASSWORD=? where NOTIFIER_ID=? ";
			}

        	// The select statement is closed before pStmt is reassigned, because the finally block
        	// only closes whichever statement pStmt holds last.
        	pStmt.close();

        	pStmt = conn.prepareStatement(configureQuery);
			
			pStmt.setString(1,args[1]);
			pStmt.setString(2,args[2]);
			pStmt.setString(3,args[3]);
			pStmt.setString(4,args[4]);
			// The password argument is stored encrypted rather than as typed.
			pStmt.setString(5, EncryptDecrypt.encryptString(args[5]));
			pStmt.setString(6, args[0]);
			
			pStmt.executeUpdate();
			
			// Event rows are added only for a new notifier; an update leaves any existing rows in
			// otmm_notifier_events as they were.
			if(insertRecord){
				 pStmt.close();
				 
				 // Each event insert binds only the notifier id; the other two columns are
				 // literals in the SQL text, so the ${...} placeholders are stored as plain text.
				 pStmt = conn.prepareStatement("insert into otmm_notifier_events values(?,10001,'&state=NEW_VERSION')"); // 10001 is new version notifier
				 pStmt.setString(1,args[0]);
				 
				 pStmt.executeUpdate();
				 
				 pStmt.close();
				
				 pStmt = conn.prepareStatement("insert into otmm_notifier_events  values(?,30006,'&state=PURGED&version=${ASSET_VERSION}&islatest=${LATEST_VERSION}')"); //30006 is asset purged notifier
				 pStmt.setString(1,args[0]);
				 
				 pStmt.executeUpdate();
				 pStmt.close();
				 
				 pStmt = conn.prepareStatement("insert into otmm_notifier_events values(?,30037,'&state=EXPIRED&version=${ASSET_VERSION}&islatest=${LATEST_VERSION}')"); //30037 is asset expired notifier
				 pStmt.setString(1,args[0]);
				 
				 pStmt.executeUpdate();
			}
        	
        }finally {
        	// close prepared statement and connection
			try {
				// Errors while closing are printed but not rethrown, so they cannot replace an
				// exception thrown from the try block.
				if (pStmt != null) {
					pStmt.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				System.out.println("Error closing connection");
			}
		}
	}

}
