package evsara.imprt.iptc;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class IptcMetadata {

   /**
    * Every IPTC tag begins with this byte (28).
    */
   public static byte IPTC_TAG_MARKER = 0x1C;

   private MetadataMapper mapper = null;

   private IptcRecord1 record1;
   private IptcRecord2 record2;
   private IptcRecord3 record3;

   private int rec1Pos = -1;
   private int rec2Pos = -1;
   private int rec3Pos = -1;

   private int envRecord1Count = 0;
   private int appRecord2Count = 0;

	// Here are the declarations for patterns and replacement strings for escaping
	// XML entities. We define patterns and strings for the black list entries:
	// &, <, >, ', and ".
	private static final Pattern ltEscapePattern = Pattern
			.compile("<");
	private static final String ltEscapeReplacement = "&lt;";
	private static final Pattern gtEscapePattern = Pattern
			.compile(">");
	private static final String gtEscapeReplacement = "&gt;";
	private static final Pattern quotEscapePattern = Pattern
			.compile("\"");
	private static final String quotEscapeReplacement = "&quot;";
	private static final Pattern aposEscapePattern = Pattern
			.compile("'");
	private static final String aposEscapeReplacement = "&apos;";
	private static final Pattern ampEscapePattern = Pattern
			.compile("&");
	private static final String ampEscapeReplacement = "&amp;";


   /**
    * Constructor
    *
    */
   public IptcMetadata() {
      mapper = new MetadataMapper();
      record1 = new IptcRecord1(mapper);
      record2 = new IptcRecord2(mapper);
      record3 = new IptcRecord3(mapper);
   }

   /**
    * finds the iptc headers in the given file and extracts the valid data
    *
    * @param absolutePath
    * @throws IOException
    */
   public void extractIptcInfo(String absolutePath) throws IOException
   {
      System.out.println("Reading file " + absolutePath);
      RandomAccessFile raFile = new RandomAccessFile(absolutePath, "r");
      long len = raFile.length();
      // The whole file is read into one array, whose size must fit an int.
      if (len >= Integer.MAX_VALUE) {
         System.err.println("Files >= 2GB not supported.");
         raFile.close();
         return;
      }

      byte[] byteArr = new byte[(int)len];
      // A single read may return fewer bytes than requested; the return value is not checked.
      raFile.read(byteArr);
      raFile.close();
      extractIptcInfo(byteArr, absolutePath);
   }

   private void extractIptcInfo(byte[] byteArr, String filename) {

      // Clears positions from the previous file so a record missing here is not read at an old
      // offset.
      reset();
      if ( findIptcStartPositions(byteArr) ) {
         // Record 3 positions are found but never extracted.
         if (rec1Pos != -1) {
            record1.extractInfo( byteArr, rec1Pos);
         }

         if (rec2Pos != -1) {
            record2.extractInfo(byteArr, rec2Pos);
         }
      }
      else {
         // no IPTC header found in this file
         System.out.println("No IPTC header was found in " + filename);
      }

   }


   /** This function finds the top-level start position of each
    * valid IPTC record in the given byte array.
    *
    * This method does not seek deeper in the byte array
    * to find the data section of the record(s).
    *
    * @param byteArray
    * @return returns true if any IPTC record exists, false otherwise
    */
   private boolean findIptcStartPositions(byte[] byteArray) {
      boolean iptcHeaderFound = false;

      // find the starting position of the APP records
      // (a header needs 5 bytes, so stop before running past the end)
      for (int i=0; i<byteArray.length - 4; i++) {

         // every iptc tag starts with byte 28 (0x1c)
         // if byte 1 == 1(0x01) then its env record 1
         // if byte 1 == 2(0x02) then its APP record 2
         if ( byteArray[i] == IPTC_TAG_MARKER
           // 0 means no ECS, so NULL == 0x0000
           && byteArray[i+2] == 0 && byteArray[i+3] == 0
          // byte 4 is some data type spec that
           // may vary, so just making
          // sure its a 2 for now
          && byteArray[i+4] == 2 )
         {
            iptcHeaderFound = true;
            // Later matches overwrite earlier ones, so each position is that of the last matching
            // header.
            if (byteArray[i+1] == IptcRecord1.IPTC_RECORD_NUM_01) {
               rec1Pos = i;
               // Counts every matching header across all files, so one file may add more than one.
               envRecord1Count++;
            }
            if (byteArray[i+1] == IptcRecord2.IPTC_RECORD_NUM_02) {
               rec2Pos = i;
               appRecord2Count++;
            }
            if (byteArray[i+1] == IptcRecord3.IPTC_RECORD_NUM_03) {
               rec3Pos = i;
            }
         }
      }

      return iptcHeaderFound;
   }


   /**
    * Reinitialize the class
    *
    */
   private void reset() {
      record1.reset();
      record2.reset();
      record3.reset();

      rec1Pos = -1;
      rec2Pos = -1;
      rec3Pos = -1;
   }

	/**
	 * Replaces any XML entities in the given <code>String</code> with their
	 * replacement out-of-the-box escape sequence. For example, the ampersand
	 * (&amp;) will become &amp;amp;, the &lt; will become &amp;lt;, and so on.
	 *
	 * @param originalString
	 *            the original <code>String</code>
	 * @return the new value of <code>originalString</code> with the escape
	 *         sequences in place of XML entities
	 */
	public static String replaceEntities(String originalString) {
		// The ampersand is replaced first; otherwise the "&" in later replacements would be
		// escaped again, turning "&lt;" into "&amp;lt;".
		originalString = ampEscapePattern.matcher(originalString)
				.replaceAll(ampEscapeReplacement);
		originalString = quotEscapePattern.matcher(originalString).replaceAll(
				quotEscapeReplacement);
		originalString = aposEscapePattern.matcher(originalString).replaceAll(
				aposEscapeReplacement);
		originalString = ltEscapePattern.matcher(originalString).replaceAll(
				ltEscapeReplacement);
		originalString = gtEscapePattern.matcher(originalString).replaceAll(
				gtEscapeReplacement);
		return originalString;
	}

/***********************************************************************************************
 *
 * Getters and Setters
 *
 ***********************************************************************************************/

   /**
    * @return the record1
    */
   public IptcRecord1 getRecord1() {
      return record1;
   }

   /**
    * @param recMeta the record1 to set
    */
   public void setRecord1(IptcRecord1 recMeta) {
      record1 = recMeta;
   }

   /**
    * @return the record2
    */
   public IptcRecord2 getRecord2() {
      return record2;
   }

   /**
    * @param recMeta the record2 to set
    */
   public void setRecord2(IptcRecord2 recMeta) {
      record2 = recMeta;
   }

   /**
    * @return the record3
    */
   public IptcRecord3 getRecord3() {
      return record3;
   }

   /**
    * @param recMeta the record3 to set
    */
   public void setRecord3(IptcRecord3 recMeta) {
      record3 = recMeta;
   }


   /**
    * Returns the number of env records encountered
    * during this processes. If it is > 1 then
    * there may be multiple env_records in the
    * source image.
    * @return the envRecord1Count
    */
   public int getEnvRecord1Count() {
      return envRecord1Count;
   }

   /**
    * Returns the count for the number of times application
    * records were encountered in this file. If the count is > 1
    * then there is a possibility that multiple app record sections
    * exist.
    *
    * @return the appRecord2Count
    */
   public int getAppRecord2Count() {
      return appRecord2Count;
   }

}
