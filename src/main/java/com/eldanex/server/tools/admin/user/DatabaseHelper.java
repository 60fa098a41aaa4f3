/*
 * Creates one user and its linked rows in USERS, UOIS, PARTICIPANTS, USER_GROUP_USERS and
 * security_policy_uois, and writes nothing when a user with the same login id is already present.
 * The constructor stores the user's values and reads the database credentials through getDBInfo,
 * so a credential failure surfaces before createUser is ever called. createUser opens two DBMgr
 * connections. It does every insert on the first with auto-commit off and commits once at the end,
 * and it uses the second only for SQL Server sequence reads. Any exception rolls the first
 * connection back and is rethrown as a BaseTeamsException, and the finally block closes the result
 * set, statement and both connections.
 */
package com.eldanex.server.tools.admin.user;

import com.eldanex.common.MetadataModelConstants;
import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.SequenceHelper;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.prefs.TPrefJApi;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

/**
 * Helper class handles actually creating the user in the database.
 */
public class DatabaseHelper
{
  private static final Log log = LogFactory.getLog(DatabaseHelper.class);

  /**
   * Variables for saving login related data.
   */
  private String userName;
  private String passwordDigest;
  /**
   * Written to USERS.DOMAIN_NAME; it may be null when the caller has no partition.
   */
  private String userPartition;
  private String loginId;
  private int roleId;
  /**
   * dbUser and dbPasswd are filled by getDBInfo from the decrypted login data and passed to DBMgr
   * in createUser.
   */
  private String dbUser;
  private String dbPasswd;
  private String dbInst;
  private long preferenceTemplateId;

  /**
   * Constructor.
   *
   * @param userName user name for the user to create
   * @param userPartition partition to assign created user to
   * @param loginId login id for the user to create
   * @param roleId role to assign created user to
   * @param preferenceTemplateId preference template to assign created user to
   * @throws BaseTeamsException creation failed
   */
  public DatabaseHelper( String userName, String userPartition, String loginId,
      int roleId, long preferenceTemplateId ) throws BaseTeamsException
  {
    // setup the fields
    this.userName = userName;
    this.userPartition = userPartition;
    this.loginId = loginId;
    this.roleId = roleId;
    this.preferenceTemplateId = preferenceTemplateId;

    // Credentials are loaded here, so createUser can open connections without further setup; a
    // read or decrypt failure aborts construction with a BaseTeamsException.
    getDBInfo();
  }

  /**
   * Creates the user represented by this class.  Handles creating separate entries
   * for each table the user table referenced.
   *
   * @throws BaseTeamsException creation failed
   */
  public void createUser() throws BaseTeamsException
  {
    System.out.println(">>>Creating Administrator");
    // define general db variables
    Connection conn = null;
    Connection sequenceConn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    DBMgr dbMgr =  null;

    try
    {
      dbMgr = new DBMgr( dbUser, dbPasswd );
      DBMgr.registerDriver();

      conn = dbMgr.openDatabase();
      // Only the SQL Server branches read sequences through sequenceConn; Oracle, HANA and
      // PostgreSQL sequences are taken on conn inside the insert transaction.
      sequenceConn = dbMgr.openDatabase();

      // The isolation override is applied to conn only when DBMgr defines one; otherwise the
      // driver default stays.
      if (DBMgr.DB_TRANSACTION_ISOLATION_LEVEL != null)
      {
        conn.setTransactionIsolation(DBMgr.DB_TRANSACTION_ISOLATION_LEVEL.intValue());
        if (log.isDebugEnabled())
        {
          log.debug("Transaction isolation set to " + conn.getTransactionIsolation());
        }
      }

      // changed transactions state
      conn.setAutoCommit(false);
      // With auto-commit off, the inserts below become permanent only at conn.commit(), which lets
      // the catch block undo a partly written user.
      sequenceConn.setAutoCommit(false);
      // sequences are read on a separate connection
      sequenceConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

      // Existence check by login id: a hit only logs a warning with the existing user id and
      // returns normally, so running this twice leaves the first user untouched and reports no
      // error.
      ps = conn.prepareStatement("select user_id from users where login_id = ?");
      ps.setString(1, loginId);

      rs = ps.executeQuery();

      if(rs.next())
      {
        // admin already exists, this function shouldn't do anything
        log.warn("A user with login id " + loginId + " already exists and has a user id = " + rs.getString(1));
      }
      else
      {
        // The lookup statement is closed before ps is reused; rs stays open until the finally
        // block.
        ps.close();
        TPrefJApi pref = null;
        String dbType = null;
        try
        {
          // A failure here is wrapped once, then caught by the outer catch, which rolls back and
          // wraps it again with the inner message.
          dbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
        }
        catch (Exception e)
        {
          throw new BaseTeamsException("message.error.default",
              "Could not get DB Type: , " + e.getMessage());
        }

        long sequenceValue = 0L;
        // The sequence call is chosen by DB_TYPE: ORACLE and HANA use getNextSequence, POSTGRESQL
        // uses getNextPostgresqlSequence, and SQLSERVER goes through getSqlServerSequence on the
        // separate connection.
        if(dbType.equals("ORACLE") || dbType.equals("HANA"))
        {
          sequenceValue = DBMgr.getNextSequence("user_seq", conn);
        }
        else if(dbType.equals("POSTGRESQL"))
        {
          sequenceValue = DBMgr.getNextPostgresqlSequence("user_seq", conn);
        }
        else if(dbType.equals("SQLSERVER"))
        {
          sequenceValue = getSqlServerSequence("USER_SEQ", sequenceConn);
        }

        // The same id string is written to USERS.USER_ID, PARTICIPANTS.TEAMS_USER_ID and
        // USER_GROUP_USERS.USER_ID, which ties the rows together.
        String userId = String.valueOf(sequenceValue);

        // The new user row starts enabled (IS_DISABLED 'N'), with the given role as GROUP_ID, the
        // caller's preference template, and a CREATE_DT taken from the current time.
        ps = conn.prepareStatement(
            "insert into USERS(USER_ID,LOGIN_ID,NAME,GROUP_ID,IS_DISABLED," +
              "CREATE_DT,PREFERENCE_TEMPLATE_ID,DOMAIN_NAME) values (?, ?, ?, ?, ?, ?, ?,?)");
        ps.setString(1, userId);
        ps.setString(2, loginId);
        ps.setString(3, userName);
        ps.setInt(4, roleId);
        ps.setString(5, "N");
        ps.setDate(6, new Date(new java.util.Date().getTime()));
        ps.setLong(7, preferenceTemplateId);
        ps.setString(8, userPartition);
        ps.executeUpdate();
        ps.close();

        // create an entry in the UOI table
        String uoiId = null;
        TPrefJApi prefObj = getPreferenceObject();

        // useShaGen returns true for any argument, so the UOI id comes from the SHA digest branch
        // and the sys_seq branch below is not reached.
        if( !useShaGen( prefObj ) )
        {
          if(dbType.equals("ORACLE") || dbType.equals("HANA"))
          {
            sequenceValue = DBMgr.getNextSequence("sys_seq", conn);
          }
          else if(dbType.equals("POSTGRESQL"))
          {
            sequenceValue = DBMgr.getNextPostgresqlSequence("sys_seq", conn);
          }
          else if(dbType.equals("SQLSERVER"))
          {
            sequenceValue = getSqlServerSequence("sys_seq", sequenceConn);
          }

          uoiId = String.valueOf(sequenceValue);
        }
        else
        {
          try
          {
            // The digest string becomes both UOI_ID and LOGICAL_UOI_ID and is also the key used
            // for PARTICIPANTS and security_policy_uois.
            uoiId = Digest.toString( Digest.generateUniqueDigest( "SHA" ) );
            System.out.println("UOI_ID generated is " + uoiId);
          }
          catch( TeamsDigestException e )
          {
            throw new BaseTeamsException("message.error.default", e.getMessage());
          }
        }

        // The UOI is created as version 1, marked latest, in WIP status with no content, under the
        // participant metadata model.
        ps = conn.prepareStatement(
            "insert into UOIS(UOI_ID, LOGICAL_UOI_ID, VERSION, NAME, UOI_STATUS, " +
              "CONTENT_TYPE, UOI_TYPE, IS_EDITABLE, CONTENT_STATE, METADATA_STATE, " +
              "IS_LATEST_VERSION, IS_SGML_CHUNKED, META_MODEL_ID, " +
              "ENTITY_VERSION,MODEL_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)");
        ps.setString(1, uoiId); // primary key
        ps.setString(2, uoiId); // same as primary key
        ps.setLong(3, Long.parseLong("1")); // version
        ps.setString(4, userName); // name
        ps.setString(5, "WIP"); // uoi status
        ps.setString(6, "NONE"); // content type
        ps.setString(7, "BASE"); // uoiType
        ps.setString(8, "Y"); // is editable
        ps.setString(9, "NORMAL"); // content state
        ps.setString(10, "NORMAL"); // metadata state
        ps.setString(11, "Y"); // is latest version
        ps.setString(12, "N"); // is sgml chunked
        ps.setString(13,
            MetadataModelConstants.METADATA_MODEL_ID__PARTICIPANT.asString()); // meta model id
        ps.setLong(14, Long.parseLong("0")); // entity version
        ps.setLong(15, 11);
        ps.executeUpdate();
        ps.close();

        // participants table
        ps = conn.prepareStatement(
            "insert into PARTICIPANTS (UOI_ID, FIRST_NAME, LAST_NAME, TEAMS_USER_ID) values (?, ?, ?, ?)");
        // The participant record links the UOI to the numeric user id; the last name is bound as
        // the literal text '?', not a placeholder, because setString passes it as data.
        ps.setString(1, uoiId);
        ps.setString(2, userName);
        ps.setString(3, "?");
        ps.setString(4, userId);
        ps.executeUpdate();
        ps.close();

        // add the user to user group 1
        ps = conn.prepareStatement(
            "insert into USER_GROUP_USERS (USER_GROUP_ID, USER_ID) values (?, ?)");
        // Every user created here joins user group 1 and, in the next insert, security policy 1.
        ps.setLong(1, Long.parseLong("1"));
        ps.setString(2, userId);
        ps.executeUpdate();
        ps.close();

        // add user to security policy 1
        ps = conn.prepareStatement(
            "insert into security_policy_uois (sec_policy_id,uoi_id) values (?,?)");
        ps.setLong(1, 1);
        ps.setString(2, uoiId);
        ps.executeUpdate();
        ps.close();

        // commit all statements
        conn.commit();

        // Printed only after the commit succeeds; an earlier failure jumps to the catch block
        // instead.
        System.out.println(">>>Administrator Created");
      }
    }
    // catch all exceptions because if an error occurs we want to cleanly roll back
    // all the changes and prevent a partially populated user
    catch(Exception ex)
    {
      // conn is null if the failure came before the first connection opened, so rollback is
      // skipped in that case.
      try
      {
        if( conn != null)
        {
          conn.rollback();
        }
        // BaseTeamsException is not an SQLException, so this throw leaves the method rather than
        // reaching the inner catch.
        throw new BaseTeamsException("message.error.default", ex.getMessage(), ex);
      }
      catch(SQLException e)
      {
        // A rollback failure is dropped and the original cause is rethrown, so the caller sees the
        // first error, not the rollback one.
        throw new BaseTeamsException("message.error.default", ex.getMessage(), ex);
      }
    }
    finally
    {
      // Each resource is closed in its own try, so one close failure cannot skip the rest;
      // failures are only logged.
      if( rs != null )
      {
        try
        {
          rs.close();
        }
        catch( SQLException se )
        {
          log.warn("Unable to close result set: " + se, se);
        }
      }

      if( ps != null )
      {
        try
        {
          // ps may already have been closed on the success path; closing a closed JDBC statement
          // has no effect.
          ps.close();
        }
        catch( SQLException se )
        {
          log.warn("Unable to close statement: " + se, se);
        }
      }

      try
      {
        if( conn != null )
        {
          dbMgr.closeDatabase( conn );
        }
      }
      catch (TeamsException texp)
      {
        log.warn("Unable to close db connection: " + texp.getDebugMessage());
      }

      try
      {
        if( sequenceConn != null )
        {
          dbMgr.closeDatabase( sequenceConn );
        }
      }
      catch (TeamsException texp)
      {
        log.warn("Unable to close db connection: " + texp.getDebugMessage());
      }
    }
  }

  /**
   * Reads the database login credentials.
   *
   * @throws BaseTeamsException
   */
  private void getDBInfo() throws BaseTeamsException
  {
    // read encrypted username/password information
    try
    {
      // Reads and decrypts the stored database login; I/O and decryption failures get different
      // messages but the same BaseTeamsException type.
      DatabaseLoginCredentials databaseLoginCredentials = new DatabaseLoginDataReader().getDatabaseLoginData();
      dbPasswd = databaseLoginCredentials.getPassword();
      dbUser = databaseLoginCredentials.getUser();
    }
    catch (IOException e) {
	throw new BaseTeamsException("message.error.default", "Exception reading database login information.", e);
    }
    catch (EncryptionException e) {
	throw new BaseTeamsException("message.error.default", "Exception decrypting database login information.", e);
    }
  }

  private TPrefJApi getPreferenceObject() throws BaseTeamsException
  {
    // Builds a fresh preferences object on each call; its only use here is as the argument to
    // useShaGen.
    return new TPrefJApi();
  }

  private boolean useShaGen( TPrefJApi preferences ) throws BaseTeamsException
  {
    // Ignores the preferences and always selects SHA digest ids.
    return true;
  }

  private long getSqlServerSequence(String sequenceName, Connection conn)
  throws TeamsException, SQLException
  {
    try
    {
      // SequenceHelper's BaseTeamsException is rewrapped as TeamsException, while SQLException
      // passes through; both end in createUser's catch.
      return SequenceHelper.getNextSqlServerSequenceValue(sequenceName, conn);
    } 
    catch (BaseTeamsException e)
    {
      throw new TeamsException(e);
    }
  }
}
