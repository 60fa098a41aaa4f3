/*
 * Writes XML load-file lines through the inherited writeLine, in one of two layouts. In the first,
 * writeHeader opens an ATTACH-CONTENT root, writeAsset adds one UOI element per file, and
 * writeFooter closes the root and then the file. In the second, writeV3Header opens a DOCTYPE with
 * an internal subset, writeEntityRef adds ENTITY declarations, and writeV3Footer ends the subset.
 * That last step leaves the file open for more lines.
 */
package evsara.imprt.iptc;

import java.io.IOException;

public class AttachContentFile extends ImportFileGenerator {

   private static String attHeader1 = "<?xml version=\"1.0\"?>";
   private static String attHeader2 = "<!DOCTYPE ATTACH-CONTENT PUBLIC \"-//TEAMS//DTD content attach file//EN\" \"attchmnt.dtd\">";
   private static String attHeader3 = "<ATTACH-CONTENT>";
   private static String attFooter = "</ATTACH-CONTENT>";

   private static String v3Header1 = "<?xml version=\"1.0\"?>";
   private static String v3Header2 = "<!DOCTYPE TEAMS_ASSET_FILE PUBLIC \"-//TEAMS//DTD asset and link file//EN\" \"dtd/Tasset.dtd\" [";
   private static String v3EndHeader = "]>";


   /**
    * Reference kinds for writeAsset; each selects the REF-TYPE attribute text.
    */
   public static final int PO_REF = 0;
   public static final int UOI_ID = 1;


   /**
    * Constructor that takes the output filename as its parameter.
    *
    * @param fname
    * @throws IOException
    */
   public AttachContentFile(String fname) throws IOException {
      super(fname);

   }


   /* (non-Javadoc)
    * @see evsara.imprt.iptc.ImportFileGenerator#writeHeader()
    */
   public void writeHeader() {
      writeLine(attHeader1);
      writeLine(attHeader2);
      writeLine(attHeader3);
   }

   /**
    * Opens no root element: the trailing "[" starts an internal subset, so entity declarations
    * must follow before writeV3Footer.
    */
   public void writeV3Header() {
      writeLine(v3Header1);
      writeLine(v3Header2);
   }

   /**
    * Method: writeAsset
    * Description: writes a UOI entry referencing the given file
    * @param attType PO_REF or UOI_ID; anything else is treated as PO_REF
    * @param referenceValue
    * @param filename
    * @param mime
    */
   public void writeAsset(int attType, String referenceValue, String filename, String mime){
      StringBuffer outputString = new StringBuffer();

      switch (attType) {
      case PO_REF:
         outputString.append("  <UOI REF-TYPE=\"PO-REF\" REF-VALUE=\"");
         break;
      case UOI_ID:
         outputString.append("  <UOI REF-TYPE=\"UOI-ID\" REF-VALUE=\"");
         break;
      default:
         outputString.append("  <UOI REF-TYPE=\"PO-REF\" REF-VALUE=\"");
         break;
      }

      // Example: writeAsset(PO_REF, "123-0", "/img/a.jpg", "") writes a line of the form <UOI
      // REF-TYPE="PO-REF" REF-VALUE="123-0" FILENAME="/img/a.jpg" MIMETYPE=""/>.
      outputString.append(referenceValue).append("\" FILENAME=\"").append(filename);
      outputString.append("\" MIMETYPE=\"").append(mime).append("\"/>");

      writeLine(outputString.toString());
   }


   public void writeEntityRef(String entityName, String filename, String mime) {
      StringBuffer outputString = new StringBuffer();
      outputString.append(" <!ENTITY  ").append(entityName).append(" SYSTEM ");
      outputString.append("\"").append(filename).append("\"");

      // With a null mime, the declaration names the notation "unspecified".
      if (mime != null) {
         outputString.append(" NDATA ").append(mime).append(">");
      }
      else {
         outputString.append(" NDATA unspecified").append(">");
      }


      writeLine(outputString.toString());

   }

   public void writeEntityRef(String entityName, String filename) {
      writeEntityRef(entityName, filename, null);
   }


   /* (non-Javadoc)
    * @see evsara.imprt.iptc.ImportFileGenerator#writeFooter()
    */
   public void writeFooter() {
      writeLine(attFooter);
      // Closes the underlying writer, so no write may follow writeFooter.
      closeFile();
   }

   public void writeV3Footer() {
      // Ends only the DOCTYPE subset; the caller must still call closeFile.
      writeLine(v3EndHeader);
   }





}
