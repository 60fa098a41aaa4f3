/*
 * Copies content back out of a Centera pool onto local disk, driven by the CENTERA_CONTENT_ADDRESS
 * table. main validates the switches, then readDatabase loads every location-to-address row into
 * the static m_h_fileId map. downloadFromCentera then walks that map, opening each clip, finding
 * its ASSET_CONTENT tag and writing the blob to the recorded location. The two steps must run in
 * that order because the map is their only shared state. Any usage error prints help and exits
 * with status 1.
 */
package evsara.storage.util;

import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import evsara.admin.security.SecDbConnector;

public class MoveContentFromCentera {

  /**
   * Set once by main from -a and -d; main rejects a second occurrence of either switch.
   */
  private static String m_s_poolAddress = null;
  private static String m_s_teamsHome = null;
  private static String m_s_fSep = null;
  private static ArrayList m_a_fileList = new ArrayList();
  /**
   * Keyed by the stored file location with the content address as value; identical content
   * yields the same address, so one address may appear for several locations.
   */
  private static Hashtable m_h_fileId = new Hashtable();


  public static void main(String[] args) {
    System.getProperty("file.separator");
    //
    // Get the user arguments
    //
    try {
      // A switch consumes the argument after it by advancing i. usage never returns because it
      // calls System.exit, so every error path ends the run.
      for (int i=0; i < args.length; ++i) {
        if (args[i].equalsIgnoreCase("-a")) {
          if (m_s_poolAddress != null) {
            throw new Exception("Only one cluster address can be specified");
          }
          else if (i == (args.length - 1)) {
            throw new Exception("-a switch requires an argument");
          } else {
            m_s_poolAddress = args[i + 1];
            i++;
          }
        }
        if (args[i].equalsIgnoreCase("-d")) {
          if (m_s_teamsHome != null) {
            throw new Exception("Only one teams home is to specified");
          }
          else if (i == (args.length - 1)) {
            throw new Exception("-d switch requires an argument");
          } else {
            m_s_teamsHome = args[i + 1];
            i++;
          }
        } else if (args[i].equalsIgnoreCase("-h")) {
          // -h prints the help and exits with status 1, like any error.
          usage("Usage for this utility is:");
        }
      }
      // There must be a cluster address e.g. 192.168.0.3
      if (m_s_poolAddress == null) {
        usage("You have not specified Centera pool address");
      }
    }
    catch (Exception e) {
      // Each exception thrown above carries the message that is shown, and usage then exits.
      usage(e.getMessage());
    }

    File repository = null;
    // A missing or empty -d value exits through usage before the database is touched.
    if ((m_s_teamsHome == null)  || (m_s_teamsHome.length() < 1)) {
      usage("You have not specified TEAMS home");
    }

    // readDatabase has to fill m_h_fileId before the download loop reads it. If the database step
    // fails, the map stays empty and the download opens the pool but copies nothing.
    readDatabase();
    downloadFromCentera();
  }

  private static void downloadFromCentera() {
    String l_s_fileId = null;
    FPPool l_Pool = null;

    try {
      // The pool is opened once for all entries, and a failure to connect ends the program with
      // status 1 before any file is written.
      l_Pool = new FPPool(m_s_poolAddress);
    }
    catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }

    // Iteration follows the Hashtable's key order, not the table's row order.
    Enumeration l_enum = m_h_fileId.keys();
    while (l_enum.hasMoreElements()) {
      Object l_key = l_enum.nextElement();
      // The stored address may be null in the table, and toString on it would fail.
      String l_s_location = l_key.toString();
      String l_s_id = m_h_fileId.get(l_key).toString();

      System.out.println("Downloading: " + l_s_id + " - " + l_s_location);

      try {
        String name;

        //
        // Open the clip.
        //
        FPClip l_Clip = new FPClip(l_Pool, l_s_id, 1);

        //
        // Verify that we got an 'ASSET' clip, not something else.
        //
        name = l_Clip.getName();
        // MoveContentToCentera writes each file as a clip named ASSET with one ASSET_CONTENT
        // child, and this check and the tag search below expect that layout. Any other clip name
        // aborts only this entry.
        if (!name.equalsIgnoreCase("ASSET")) {
          throw new Exception("File does not appear to be stored in Centera");
        }

        FPTag l_topTag = l_Clip.getTopTag();
        // The first child is fetched before the top tag is closed, so the walk afterwards needs
        // only child and sibling handles.
        FPTag l_nextTag = l_topTag.getFirstChild();
        FPTag l_prevTag;


        l_topTag.Close();

        //
        // Find the correct child FPTag, and free the others.
        //
        while (l_nextTag != null) {
          name = l_nextTag.getTagName();
          if (name.equalsIgnoreCase("ASSET_CONTENT")) {
            break;
          }
          else {
            // Each non-matching tag is closed after its sibling is fetched, so at most one skipped
            // tag is open at a time.
            l_prevTag = l_nextTag;
            l_nextTag = l_prevTag.getSibling();
            l_prevTag.Close();
          }
        }

        // A null here means the children ran out without an ASSET_CONTENT tag.
        if (l_nextTag == null) {
          throw new Exception("Unable to retrieve tag name from the list.\n");
        }

        //
        // We've found the correct child tag.
        //
        FPTag l_Tag = l_nextTag;


        //
        // Write the blob content to the target file, creating its
        // directory if needed.
        //

        File l_File = new File(l_s_location);
        // getParent gives the directory part of the stored location, and mkdirs creates any
        // missing levels: for a/b/c.jpg it creates a/b. A bare file name has no parent, and the
        // resulting exception is caught for this entry only.
        File l_path = new File(l_File.getParent());
        if (!l_path.isDirectory())
        {
          System.out.println("Creating directory: "+ l_path.toString());
          l_path.mkdirs();
        }

        // FileOutputStream truncates an existing file, so the downloaded blob replaces whatever is
        // already at the location.
        FileOutputStream l_Stream = new FileOutputStream(l_File);

        l_Tag.BlobRead(l_Stream);

        System.out.println("The data associated with " + l_s_id + " has\n" +
                           "been stored in the file " + l_s_location + "\n");
        l_Stream.close();

        //
        // Now clean up after ourselves.
        //
        l_Tag.Close();
        l_Clip.Close();

      }

      catch (Exception e) {
        // Logging and continuing keeps one failed entry from stopping the others.
        System.err.println("Error: " + e.getMessage());
      }

    }

    try {
      // A failure while closing the pool is reported but not treated as fatal.
      l_Pool.Close();
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.out.println("It is ok.");
    }

    // This counts the entries read from the table, including any whose download failed above.
    System.out.println("Total files downloaded: " + m_h_fileId.size());

  }

  private static void readDatabase() {
    Statement l_stmt = null;
    Connection l_conn = null;
    SecDbConnector l_dbConn = null;

    try {
      l_dbConn = new SecDbConnector();
      l_conn = l_dbConn.openSecDatabase();
      // With auto-commit off, the commit after the query ends the read transaction.
      l_conn.setAutoCommit(false);
      l_stmt = l_conn.createStatement();

    }
    catch (SQLException ex) {
      System.out.println(ex.toString());
      return;
    }
    catch (Exception ex) {
      System.out.println(ex.toString());
      return;
    }

    try {
      // get all the file names and Ids
      ResultSet l_set = l_stmt.executeQuery("select " +
                                            "OBJECT_NAME_LOCATION, " +
                                            "OBJECT_CONTENT_ADDRESS from " +
                                            "CENTERA_CONTENT_ADDRESS");

      while (l_set.next()) {
        String l_s_location = l_set.getString(1);
        String l_s_id = l_set.getString(2);

        System.out.println("Read: " + l_s_id);
        // Hashtable rejects null keys and values, so a row with a null location or address throws
        // here. The generic catch below then ends the loop, keeping the rows already read. A
        // repeated location keeps only its last address.
        m_h_fileId.put(l_s_location, l_s_id);
      }

      l_set.close();
      l_stmt.close();

      l_conn.commit();

    }
    catch (SQLException ex) {
      System.out.println(ex.getSQLState()
          + " " + ex.toString());
    }
    catch (Exception ex) {
      System.out.println(ex.toString());
    }
    try {
      // This is reached after both success and a caught query error.
      l_dbConn.closeSecDatabase(l_conn);
    }
    catch (Exception ex) {
      System.out.println(ex.toString());
    }

    System.out.println("Total files to download: " + m_h_fileId.size());
  }

  /**
   * usage ends the process with status 1 every time, so no caller continues past it.
   */
  private static void usage(String error_message) {
    if (error_message != null) {
      System.err.println("\n" + error_message);
    }

    System.err.println(
        "\n\nMoveContentFromCentera: Retrives all the files in the Centera into <TEAMS_HOME>/repository.");
    System.err.println("Run this program as TEAMS login. \n");
    System.err.println(
        "Usage: MoveContentToCentera -a pool address -d teams home dir \n");
    System.err.println(
        "-a pool address              Address of Centera pool to use.");
    System.err.println(
        "-d teams home                TEAMS home path e.g. /opt/teams or D:\\teams");

    System.exit(1);
  }

}
