/*
 * Uploads every file under <TEAMS home>/data/repository/original to a Centera pool and records in
 * CENTERA_CONTENT_ADDRESS where each one went. main checks the switches and asks for confirmation.
 * listFiles then fills m_a_fileList, uploadToCentera turns that list into the path-to-clip-id map
 * m_h_fileId, and updateDatabase inserts one row per map entry. The steps share only these static
 * collections, so they must run in that order. Each file is stored as an ASSET clip with one
 * ASSET_CONTENT tag, the layout MoveContentFromCentera expects when reading it back.
 */
package evsara.storage.util;

import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import evsara.admin.security.SecDbConnector;

public class MoveContentToCentera {

  private static String m_s_poolAddress = null;
  private static String m_s_teamsHome = null;
  private static String m_s_fSep = null;
  private static ArrayList m_a_fileList = new ArrayList();
  /**
   * Keyed by the local path with the returned clip id as value; identical content yields the same
   * id, so one id may appear for several paths.
   */
  private static Hashtable m_h_fileId = new Hashtable();

  public static void main(String[] args) {
    // This local m_s_fSep, not the static field, supplies the separator for the repository path
    // below.
    String m_s_fSep = System.getProperty("file.separator");
    //
    // Get the user arguments
    //
    try {
      // A switch consumes the argument after it by advancing i. usage calls System.exit, so every
      // error path ends the run there.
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
          usage("Usage for this utility is:");
        }
      }
      // There must be a cluster address e.g. 192.168.0.3
      if (m_s_poolAddress == null) {
        usage("You have not specified Centera pool address");
      }
    }
    catch (Exception e) {
      usage(e.getMessage());
    }

    File repository = null;
    if ((m_s_teamsHome != null)  && (m_s_teamsHome.length() >= 1)) {
      // For example, -d /opt/teams on a system whose separator is / gives
      // /opt/teams/data/repository/original, the root that listFiles walks.
      String l_s_repository = m_s_teamsHome + m_s_fSep + "data" + m_s_fSep +
          "repository" + m_s_fSep + "original";
      repository = new File(l_s_repository);
      System.out.println("Working with the premise that " +
                         repository.getPath() + " is the TEAMS repository\n");
      System.out.println("Continue? (type y|n and press Enter): ");
      char ch='y';
      int code=0;

      try {
        // Only the first byte typed is read: y or Y continues, and anything else exits with status
        // 1. At end of input read returns -1, which casts to U+FFFF and also exits.
        code = System.in.read();
      }
      catch (Exception e) {
        System.out.println("Input error.");
        System.exit(1);
      }
      ch = (char) code;

      if (Character.toLowerCase(ch) != 'y') {
        System.out.println("Exiting.");
        System.exit(1);
      }

    }
    else {
      usage("You have not specified TEAMS home");
    }

    // uploadToCentera reads the list that listFiles builds, and updateDatabase reads the map that
    // uploadToCentera fills. No rows are written until every upload has been tried.
    listFiles(repository);
    uploadToCentera();
    updateDatabase();
  }

  /**
   * Lists all the files under a directory
   * @param p_s_dir
   */
  private static void listFiles(File p_s_dir) {

    // Get all the files and subdirectories in this directory
    File filesInDir[] = p_s_dir.listFiles();
    // File.listFiles returns null when the path is not a directory or cannot be read, and that
    // case is reported. An empty directory returns an empty array and adds nothing without a
    // message.
    if (filesInDir != null) {
      for (int i = 0; i < filesInDir.length; i++) {
        if (filesInDir[i].isDirectory()) {
          // Recursion goes depth-first, so a subdirectory's files are listed in place, before its
          // later siblings.
          listFiles(filesInDir[i]);
        }
        else {
          // Add file to arraylist if it is not a directory
          m_a_fileList.add(filesInDir[i].getPath());
          System.out.println("Found file: " + filesInDir[i].getPath());
        }
      }
    }
    else {
      System.out.println("No files found in " + p_s_dir.getPath() +
                         " directory");
    }
  }

  private static void uploadToCentera() {
    String l_s_fileId = null;
    FPPool l_Pool = null;

    try {
      // The pool is opened once for all files, and a failure to connect exits before anything is
      // uploaded.
      l_Pool = new FPPool(m_s_poolAddress);
    }
    catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }

    for (int i = 0; i < m_a_fileList.size(); i++) {
      // The id is reset for each file so a failed upload cannot reuse the previous file's clip id.
      l_s_fileId = null;
      try {
        // Each file becomes a clip named ASSET whose top tag gets one ASSET_CONTENT child holding
        // the file bytes. The id that Write returns is the address MoveContentFromCentera later
        // opens.
        System.out.println("Processing file: " + m_a_fileList.get(i));
        // Creates a clip object to write to a cluster.
        FPClip FileClip = new FPClip(l_Pool, "ASSET");

        // Returns the top tag
        FPTag TopTag = FileClip.getTopTag();

        // Creates the child tag ASSET_CONTENT under the top tag
        FPTag FileTag = new FPTag(TopTag, "ASSET_CONTENT");

        // Closes the top tag
        TopTag.Close();

        // Opens the file for reading
        FileInputStream l_Stream = new FileInputStream(
            new File(m_a_fileList.get(i).toString()));

        // Sends the content (i.e., blob) of the file to the cluster
        FileTag.BlobWrite(l_Stream, 2L);

        // Closes the child tag
        FileTag.Close();

        /*
         * Writes the clip to the cluster and the cluster responds
         * by generating a clipID for this file.
         */

        l_s_fileId = FileClip.Write();

        // Closes the input file stream
        l_Stream.close();

        // Closes the clip
        FileClip.Close();
      }catch (Exception e) {
        // A failure is logged and the loop goes on with the next file. If the failure came after
        // Write returned, for instance while closing the stream, the id is already set and the
        // file is still recorded below.
        System.err.println("Error: " + e.getMessage());
        System.err.println("Unable to write file to cluster. Continuing with rest.");
      }

      System.out.println("The ClipID for the file " + m_a_fileList.get(i) +
                         " is " + l_s_fileId + ".\n");
      // Only files that received an id are recorded, so a failed upload gets no database row.
      if (l_s_fileId != null) {
        m_h_fileId.put(m_a_fileList.get(i), l_s_fileId);
      }
    }
    System.out.println("Closing the Pool");
    try {
      // A failure while closing the pool is tolerated so the database update still runs for the
      // files already uploaded.
      l_Pool.Close();
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.out.println("It is ok, continuing to update database");
    }
    System.out.println("Total files uploaded: " + m_h_fileId.size());
  }

  private static void updateDatabase() {
    PreparedStatement l_stmt = null;
    Connection l_conn = null;
    SecDbConnector l_dbConn = null;
    String l_s_location = null;
    String l_s_id = null;

    try {
      l_dbConn = new SecDbConnector();
      l_conn = l_dbConn.openSecDatabase();
      // With auto-commit off, all inserts belong to one transaction that is committed at the end.
      l_conn.setAutoCommit(false);

    }catch (Exception ex) {
      System.out.println(ex.toString());
      return;
    }

    try {

      // One statement is prepared and reused for every row.
      l_stmt = l_conn.prepareStatement("insert into CENTERA_CONTENT_ADDRESS " +
        "(UOI_ID , OBJECT_NAME_LOCATION, OBJECT_CONTENT_ADDRESS ) " +
        "values('None',?,?)");
      Enumeration l_enum = m_h_fileId.keys();
      while (l_enum.hasMoreElements()) {
        Object l_key = l_enum.nextElement();
        l_s_location = l_key.toString();
        l_s_id = m_h_fileId.get(l_key).toString();
        System.out.println("Updating DB for: " + l_s_id + " - " + l_s_location);

      // Every row gets 'None' as UOI_ID; only the location and the clip id vary.
      l_stmt.setString(1, l_s_location);
      l_stmt.setString(2, l_s_id);
      l_stmt.executeUpdate();

      }

      l_stmt.close();
      // The commit runs only if every insert succeeded. An exception skips it and leaves the
      // remaining entries unattempted, and the message names l_s_id, the address being inserted
      // when the error came.
      l_conn.commit();
    }catch (SQLException ex) {
      System.out.println(ex.getSQLState() + " " + ex.toString());
      System.out.println("Failed to add " + l_s_id + " to the database.");
    }catch (Exception ex) {
      System.out.println(ex.toString());
      System.out.println("Failed to add " + l_s_id + " to the  database.");
    }
    try {
      // This is reached after both success and a caught insert error.
      l_dbConn.closeSecDatabase(l_conn);
    }catch (Exception ex) {
      System.out.println(ex.toString());
    }
  }

  /**
   * Prints the help and exits with status 1 every time, so no caller continues past it.
   */
  private static void usage(String error_message) {
    if (error_message != null) {
      System.err.println("\n" + error_message);
    }
    System.err.println(
      "\n\nMoveContentToCentera: Stores all the files in the sub-directories of <TEAMS_HOME>/repository into Centera.");
    System.err.println("This program assumes that Centera specific table, CENTERA_CONTENT_ADDRESS, is already added to the schema. \n");
    System.err.println("Run this program as TEAMS login\n");
    System.err.println("Usage: MoveContentToCentera -a pool address -d teams home dir \n");
    System.err.println(
      "-a pool address              Address of Centera pool to use.");
    System.err.println(
      "-d teams home                TEAMS home path e.g. /opt/teams or D:\\teams");
    System.exit(1);
  }
}
