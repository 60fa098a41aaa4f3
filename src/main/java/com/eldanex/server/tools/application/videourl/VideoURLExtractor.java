/*
 * Reads a streaming-video pointer file (.ram, .smil or .asx) named on the command line and takes
 * the first usable media URL from it. It then gets a new video reference number from a database
 * function and writes an XML asset metadata file and a status file into the working directory.
 * Control runs main, run, parseParameters, then parseInputFile, which picks one format parser by
 * file suffix; that parser calls getSequenceNumber and fills the five private fields.
 * writeMetaFile reads those fields, so it only runs after a parser has returned SUCCESS. The final
 * return code becomes the process exit status.
 */
package com.eldanex.server.tools.application.videourl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.db.DBConnectPool;
import evsara.admin.db.DBConnection;

public class VideoURLExtractor {
    private static final Log log =
        LogFactory.getLog(VideoURLExtractor.class);

    /**
     * Result codes; every failure is negative. They are used as the process exit status and as the
     * STATUS value in the status file.
     */
    public final static int SUCCESS = 0;
    public final static int WRONG_NUMBER_OF_ARGUMENTS = -1;
    public final static int INPUT_FILE_PROBLEMS = -2;
    public final static int STATUS_FILE_PROBLEMS = -3;
    public final static int WORKING_DIR_PORBLEMS = -4;
    public final static int META_FILE_PROBLEMS = -5;

    /**
     * The first three are set by parseParameters; metaFile is derived from workingDir in run.
     */
    protected String inputFile;
    protected String statusFile;
    protected String workingDir;
    protected String metaFile;

    /**
     * Shared between the format parsers, which fill them, and writeMetaFile, which reads them.
     * Every parser copies the master location and MIME type into the lo-res pair.
     */
    private String video_reference = null;
    private String master_obj_mime_type = null;
    private String master_location = null;
    private String lo_res_mime_type = null;
    private String lo_res_location = null;

    /**
     Default constructor
     */
    public VideoURLExtractor() {}

    /**
     * main method
     *
     * @param args Command line arguments:<br>
     * -TEAMS_INPUT <input file> (* .ram, *.smil or *.asx)<br>
     * -TEAMS_STAT_FILE <processing status output file><br>
     * -TEAMS_WORKING_DIR <directory to store output files><br><br>
     */
    public static void main(String[] args) {
        VideoURLExtractor vue = new VideoURLExtractor();

        int retCode = vue.run(args);

        if (retCode != SUCCESS) {
            log.error("VideoURLExtractor: " + getErrorMessage( retCode ));
        }

        // The exit status is the result code, so success exits with 0.
        System.exit(retCode);
    }

    private boolean parseParameters(String[] args) {
        int index;
        int totalArgs = 0;

        // Three flags, each followed by its value, make at least six tokens. This only checks the
        // token count, not which flags are present.
        if (args.length < 6) {
            log.fatal("Error: Wrong number of arguments passed to VideoURLExtractor");
            return false;
        }

        // A recognized flag advances index to consume its value; any other token is skipped.
        for (index = 0; index <= args.length - 1; index++) {
            if (args[index].equals("-TEAMS_INPUT")) {
                index++;
                inputFile = args[index];
                totalArgs++;
            }
            else if (args[index].equals("-TEAMS_STAT_FILE")) {
                index++;
                statusFile = args[index];
                totalArgs++;
            }
            else if (args[index].equals("-TEAMS_WORKING_DIR")) {
                index++;
                workingDir = args[index];
                totalArgs++;
            }
        }

        // Every occurrence of a recognized flag is counted, and a later occurrence overwrites the
        // earlier value.
        return (totalArgs == 3);
    }

    private int run(String[] args) {
        int retCode = SUCCESS;

        if ( !parseParameters( args ) ) {
            retCode = WRONG_NUMBER_OF_ARGUMENTS;
        }
        else {
            // The metadata file name is fixed, so a second run in the same directory overwrites
            // it.
            metaFile = workingDir + File.separator + "videoURL.xml";

            // writeMetaFile is skipped on a parse failure because the shared fields would still be
            // null.
            retCode = parseInputFile();

            if (retCode == SUCCESS) {
                retCode = writeMetaFile();
            }

            // write the status file
            writeStatusFile(retCode);
        }

        // When parameters are rejected, no status file is written, since workingDir may not be
        // known.
        return retCode;
    }

    /**
     * The suffix match is case-sensitive: "clip.RAM" matches no branch and returns
     * INPUT_FILE_PROBLEMS without the file being opened.
     */
    protected int parseInputFile() {
        if (inputFile.endsWith(".ram")) {
            return parseRealVideoInputFile();
        }
        else if (inputFile.endsWith(".smil")) {
            return parseQuickTimeInputFile();
        }
        else if (inputFile.endsWith(".asx")) {
            return parseWindowsMediaInputFile();
        }
        else {
            return INPUT_FILE_PROBLEMS;
        }
    }

    /**
     * The first line that is neither a # comment nor blank is taken as the whole URL.
     */
    protected int parseRealVideoInputFile() {
        String inline;
        int retCode = INPUT_FILE_PROBLEMS;

        try {
            BufferedReader bfr = new BufferedReader(new FileReader(inputFile));

            while ((inline = bfr.readLine()) != null) {
                if ((inline.startsWith("#")) || (inline.trim().length() <= 0))
                    continue;

                // A reference number is requested only once a URL line is found, so an empty or
                // comment-only file makes no database call.
                int seq = getSequenceNumber();
                if (seq == -1)
                    return INPUT_FILE_PROBLEMS; // failed to get the video reference
                video_reference = String.valueOf(seq);
                master_location = encodeSpecialXmlCharacters(inline);
                master_obj_mime_type = "video/vnd.realvideo";
                lo_res_location = master_location;
                lo_res_mime_type = master_obj_mime_type;
                // The break keeps only the first entry; if no line qualifies, retCode stays
                // INPUT_FILE_PROBLEMS.
                retCode = SUCCESS;
                break;
            }
            bfr.close();
        }
        catch (IOException ioe) {
            log.error("parseInputFile: IOException caught: " + ioe, ioe);
            retCode = INPUT_FILE_PROBLEMS;
        }
        return retCode;
    }

    /**
     * Only lines that begin exactly with "<video" are examined, so an indented tag is skipped.
     */
    protected int parseQuickTimeInputFile() {
        String inline;
        int retCode = INPUT_FILE_PROBLEMS;

        try {
            BufferedReader bfr = new BufferedReader(new FileReader(inputFile));

            while ((inline = bfr.readLine()) != null) {
                if (!inline.startsWith("<video"))
                    continue;

                int startIndex = inline.indexOf("src=\"");
                if (startIndex == -1)
                    continue;

                // Lines without a closing quote on the same line are skipped rather than failing
                // the run.
                int endIndex = inline.indexOf('\"', startIndex + 5);
                if (endIndex == -1)
                    continue;

                int seq = getSequenceNumber();
                if (seq == -1)
                    return INPUT_FILE_PROBLEMS; // failed to get the video reference
                video_reference = String.valueOf(seq);
                master_location = encodeSpecialXmlCharacters(inline.substring(startIndex + 5, endIndex));
                master_obj_mime_type = "video/quicktime";
                lo_res_location = master_location;
                lo_res_mime_type = master_obj_mime_type;
                retCode = SUCCESS;
                break;
            }
            bfr.close();
        }
        catch (IOException ioe) {
            log.error("parseInputFile: IOException caught: " + ioe, ioe);
            retCode = INPUT_FILE_PROBLEMS;
        }
        return retCode;
    }

    protected int parseWindowsMediaInputFile() {
        String inline;
        int retCode = INPUT_FILE_PROBLEMS;

        try {
            BufferedReader bfr = new BufferedReader(new FileReader(inputFile));

            while ((inline = bfr.readLine()) != null) {
                // ASX entries are matched only on lines that begin exactly with "<Ref".
                if (!inline.startsWith("<Ref"))
                    continue;

                int startIndex = inline.indexOf("href=\"");
                if (startIndex == -1)
                    continue;

                int endIndex = inline.indexOf('\"', startIndex + 6);
                if (endIndex == -1)
                    continue;

                master_location = encodeSpecialXmlCharacters(inline.substring(startIndex + 6, endIndex));
                master_obj_mime_type = "video/x-ms-asf";

                // Unlike the other parsers, the location is set before the reference is fetched;
                // on failure the method returns at once, so that location is never written out.
                int seq = getSequenceNumber();
                if (seq == -1)
                    return INPUT_FILE_PROBLEMS; // failed to get the video reference
                video_reference = String.valueOf(seq);

                lo_res_location = master_location;
                lo_res_mime_type = master_obj_mime_type;
                retCode = SUCCESS;
                break;
            }
            bfr.close();
        }
        catch (IOException ioe) {
            log.error("parseInputFile: IOException caught: " + ioe, ioe);
            retCode = INPUT_FILE_PROBLEMS;
        }
        return retCode;
    }

   /**
    * Calls the stored function GET_NEW_VIDEO_REFERENCE through JDBC escape syntax and reads its
    * integer result from output parameter 1. Any exception gives the -1 that the parsers treat as
    * failure.
    */
   protected int getSequenceNumber() {
      int seqNum = -1;
      CallableStatement cs = null;
      DBConnection conn = null;


        try {
          conn = DBConnectPool.getDBConnection(true);
          cs = conn.prepareCall("{?= call GET_NEW_VIDEO_REFERENCE()}");
          cs.registerOutParameter (1, Types.INTEGER);
          cs.execute ();
          seqNum = cs.getInt (1);
          if (log.isDebugEnabled()) log.debug("the new video reference=" + seqNum);
        }
        catch (Exception ex) {
          log.error("getSequenceNumber: Exception caught:" + ex, ex);
          seqNum = -1;
        }
        finally {
            // An error while closing the statement is ignored so that it cannot replace the result
            // already read.
            try {
                if (cs != null) {
                    cs.close();
                }
            }
            catch (SQLException e) {
            } // close quietly

           // The connection is released in finally, so it is returned whether or not the call
           // succeeded.
           DBConnectPool.release(conn);
        }

        return seqNum;
      }


    /**
     * The XML is built by concatenation. The locations were already escaped by the parsers, the
     * reference is numeric and the MIME types are fixed strings, so the attribute values need no
     * further escaping here.
     */
    protected int writeMetaFile() {
        StringBuffer sb = new StringBuffer(500);
        sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>\n");
        sb.append("<!DOCTYPE TEAMS_ASSET_FILE PUBLIC \"-//TEAMS//DTD asset and link file//EN\" \"Tasset.dtd\">\n");

        sb.append("<TEAMS_ASSET_FILE>\n\t<ASSETS>\n\t\t<ASSET>\n\t\t\t<METADATA>\n");
        sb.append("\t\t\t\t<UOIS CONTENT_SUBTYPE=\"WHOLE\">\n");

        // VIDEO_ASSETS and VIDEO_URLS carry the same reference, which links the two records.
        sb.append("\t\t\t\t\t<VIDEO_ASSETS\n")
        .append("\t\t\t\t\t\tVIDEO_REFERENCE=\"").append(video_reference).append("\"/>\n");

        sb.append("\t\t\t\t\t<VIDEO_URLS\n")
            .append("\t\t\t\t\t\tVIDEO_REFERENCE=\"").append(video_reference).append("\"\n")
            .append("\t\t\t\t\t\tMASTER_OBJ_MIME_TYPE=\"").append(master_obj_mime_type).append("\"\n")
            .append("\t\t\t\t\t\tMASTER_LOCATION=\"").append(master_location).append("\"\n")
            .append("\t\t\t\t\t\tLO_RES_MIME_TYPE=\"").append(lo_res_mime_type).append("\"\n")
            .append("\t\t\t\t\t\tLO_RES_LOCATION=\"").append(lo_res_location).append("\"\n")
            .append("\t\t\t\t\t/>\n");

        sb.append("\t\t\t\t</UOIS>\n\t\t\t</METADATA>\n\t\t\t").append("<CONTENT/>\n\t\t</ASSET>\n\t</ASSETS>\n</TEAMS_ASSET_FILE>\n");

        try
        {
            FileWriter fw = new FileWriter(metaFile);
            fw.write(sb.toString());
            fw.close();
        }
        catch (IOException ioe) {
            log.error("writeMetaFile: ioexception caught: " + ioe, ioe);
            // A write failure replaces SUCCESS with META_FILE_PROBLEMS, and run then reports that
            // code in the status file.
            return META_FILE_PROBLEMS;
        }
        return SUCCESS;
    }

    /**
     * Written after both success and failure. Only STATUS and META_FILE carry values; the other
     * list entries stay empty.
     */
    protected void writeStatusFile(int retCode) {
        // build contents of status File
        StringBuffer sb = new StringBuffer();
        sb.append("STATUS: ").append(retCode);
        sb.append("\nBEGIN_LIST");
        sb.append("\nTHUMB_FILE=");
        sb.append("\nSCREEN_FILE=");
        sb.append("\nMETA_FILE=" + metaFile);
        sb.append("\nMIME_ORIGINAL=");
        sb.append("\nMIME_THUMB_AND_SCREEN=");
        sb.append("\nEND_LIST\n");

        // write contents to statusfile
        try
        {
        	// statusFile is joined to workingDir, so it is treated as a name relative to that
        	// directory.
        	String fileName = workingDir + File.separator + statusFile;
            FileWriter fw = new FileWriter(fileName);
            fw.write(sb.toString());
            fw.close();
        }
        catch (IOException exc) {
            // A write failure is only logged and does not change the return code of run.
            log.error("writeStatusFile: exception caught " + exc, exc);
        }
    }

    /**
     * Escapes all five XML special characters so the URL can go inside a double-quoted attribute;
     * for example a&b becomes a&amp;b. A null argument throws.
     */
    public static String encodeSpecialXmlCharacters(String s) {
        // Each character is checked against the five special characters, and everything else is
        // copied unchanged; for example <a "b"> becomes &lt;a &quot;b&quot;&gt;.
        StringBuffer sb = new StringBuffer();
        for (int n = 0; n < s.length(); n++)
        {
          if (s.charAt(n) == '\'')
          {
            sb.append("&apos;");
          } else
          if (s.charAt(n) == '"')
          {
            sb.append("&quot;");
          } else
          if (s.charAt(n) == '&')
          {
            sb.append("&amp;");
          } else
          if (s.charAt(n) == '<')
          {
            sb.append("&lt;");
          }
          else
          if (s.charAt(n) == '>')
          {
              sb.append("&gt;");
          }
          else
          {
            sb.append(s.charAt(n));
          }
        }

        return sb.toString();
    }

    /**
     * Any code other than the failure constants above, including SUCCESS, returns
     * "Unknown problems".
     */
    public static String getErrorMessage(int i) {
        String errMsg = "Unknown problems";

        // The switch has no default branch, so any code not listed keeps "Unknown problems".
        switch(i) {
        case WRONG_NUMBER_OF_ARGUMENTS:
            errMsg = "Wrong number of arguments";
            break;
        case INPUT_FILE_PROBLEMS:
            errMsg = "Input file problems";
            break;
        case STATUS_FILE_PROBLEMS:
            errMsg = "Status file problems";
            break;
        case WORKING_DIR_PORBLEMS:
            errMsg = "Working directory problems";
            break;
        case META_FILE_PROBLEMS:
            errMsg = "Metafile problems";
            break;
        }
        return errMsg;
    }

}
