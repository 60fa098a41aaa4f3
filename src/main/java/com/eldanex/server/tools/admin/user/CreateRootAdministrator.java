package com.eldanex.server.tools.admin.user;

import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * Creates the root administrator with login id and name 'tsuper'.
 * Nothing is created if a user with that login id already exists.
 */
public class CreateRootAdministrator
{
  /**
   * The login name doubles as the display name; createAdminUser passes it for both.
   */
  private static final String ROOT_LOGIN_NAME = "tsuper";
  private static final long ROOT_DEFAULT_PREFERENCE_TEMPLATE_ID = 1;
  private static final int ROOT_DEFAULT_ROLE = 1;

  /**
   * Creates the root administrator.  If a command line argument is provided, it is used
   * as the partition the root admin is assigned to; otherwise no partition is passed on.
   * Exits with status 1 on failure and 0 on success.
   */
  public static void main( String args[] )
  {
    String userPartition = null;

    // Only the first argument is read; any further arguments are ignored.
    if( args.length >= 1 )
    {
      userPartition = args[0];
    }

    try
    {
      createAdminUser( userPartition );
    }
    catch( BaseTeamsException bte )
    {
      // BaseTeamsException is caught first so its debug message is printed instead of the plain
      // message.
      System.out.println("Error creating root administrator: " + bte.getDebugMessage());
      bte.printStackTrace();
      System.exit(1);
    }
    catch( Exception ex )
    {
      System.out.println( "Error creating root administrator: " + ex.getMessage() );
      ex.printStackTrace();
      System.exit(1);
    }

    System.exit(0);
  }

  public static void createAdminUser( String userPartition ) throws TeamsDigestException, BaseTeamsException
  {
    // Construction already reads the database credentials, so a credential failure surfaces here
    // before any connection is opened.
    DatabaseHelper dbhelp =
        new DatabaseHelper( ROOT_LOGIN_NAME, userPartition, ROOT_LOGIN_NAME, ROOT_DEFAULT_ROLE,
            ROOT_DEFAULT_PREFERENCE_TEMPLATE_ID );

    dbhelp.createUser();
  }
}
