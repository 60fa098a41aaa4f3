/*
 * Writes an asset file in which each asset wraps its metadata tables and a content entry. It uses
 * the same line writing as the metadata load file, but with deeper indentation and different outer
 * tags. Calls must be nested by hand: header, assets start, then the metadata and content lines
 * for each asset, then the closing tags, and the footer last, since it closes the file.
 */
package evsara.imprt.iptc;

import java.io.IOException;

public class MetaAndContentFile extends MetadataLoadFile {
	   private static String entityFilename = null;
	   private static String header1 = "<TEAMS_ASSET_FILE>";
	   private static String footer =   "</TEAMS_ASSET_FILE>";
	   private String fullEntityFilename = null;
	   /**
	    * Counts the content entries written by this instance and is used to number the entity
	    * references.
	    */
	   private int assetCounter = 0;

    public MetaAndContentFile (String fname) throws IOException {
        super(fname);
    }


    public void writeHeader() {
        writeLine(header1);
        return;
    }

    public void writeStartAssets() {
        writeLine(" <ASSETS>");
        return;
    }

    public void writeEndAssets() {
        writeLine(" </ASSETS>");
        return;
    }

    public void writeAssetStart() {
        writeLine("  <ASSET>");
        return;
    }

    public void writeAssetEnd() {
	        writeLine("  </ASSET>");
        return;
    }


    public void writeMetaStart() {
        writeLine("    <METADATA>");
        return;
    }
    public void writeMetaEnd() {
        writeLine("    </METADATA>");
        return;
    }

    /**
     * Builds the reference from the counter, asset0 on the first call and asset1 on the next, and
     * writes it as the master file. The counter only grows, so references within one file never
     * repeat.
     */
    public String writeContentInfo(String filename) {
        String entityRef = "asset" + assetCounter++;
        writeLine("      <CONTENT>");
        writeLine("        <MASTER FILE=\"" + entityRef + "\"/>");
        writeLine("      </CONTENT>");

        return(entityRef);
    }


    /**
     * Leaves the tag open so writeColumnValue lines become its attributes. writeEmptyTagClose or
     * writeTagClose finish it, and the latter needs a matching writeTableEnd.
     */
    public void writeTableStart(String tblName) {
        writeLine(new String("      <" + tblName));
        return;
    }

    public void writeTableEnd(String tblName) {
        writeLine(new String("      </" + tblName + ">"));
        return;
    }

    public void writeColumnValue(String columnName, String columnValue){
      writeLine(new String("        " + columnName + "=\"" + escapeAttribute(columnValue) + "\""));
      return;
    }

    public void writeEmptyTagClose() {
        writeLine(new String("      />"));
        return;
    }

    public void writeTagClose() {
        writeLine(new String("      >"));
        return;
    }

    /**
     * Closes the file after writing the footer, so nothing can be written afterwards.
     */
    public void writeFooter() {
        writeLine(footer);
        closeFile();
        return;
    }

    public String getFullEntityFileName() {
        return(fullEntityFilename);
    }
}
