/*
 * Writes a metadata load file as XML, one construct per line: a fixed prolog and root element,
 * then tables whose columns are written as quoted attributes, and a footer that also closes the
 * file. Values pass through escapeAttribute so that text read from the metadata cannot end the
 * attribute or start markup.
 */
package evsara.imprt.iptc;

import java.io.IOException;

public class MetadataLoadFile extends ImportFileGenerator {
    private static String metaHeader1 = "<?xml version=\"1.0\"?>";
    private static String metaHeader2 = "<!DOCTYPE METADATA-LOAD PUBLIC \"-//TEAMS//DTD metadata load file//EN\" \"metadata.dtd\">";
    private static String metaHeader3 = "<METADATA-LOAD MODE=\"INSERT\">";
    private static String metaFooter =  "</METADATA-LOAD>";

    public MetadataLoadFile (String fname) throws IOException {
        super(fname);
    }

    /**
     * Must come first, because the XML declaration has to open the file; the doctype and the root
     * element in insert mode follow it.
     */
    public void writeHeader() {
        writeLine(metaHeader1);
        writeLine(metaHeader2);
        writeLine(metaHeader3);
        return;
    }

    public void writeTableStart(String tblName) {
        writeLine(new String("  <" + tblName));
        return;
    }

    /**
     * The value is wrapped in double quotes, so apostrophes need no escaping. For example, the
     * value a"b is written as name="a&quot;b".
     */
    public void writeColumnValue(String columnName, String columnValue){
      writeLine(new String("      " + columnName + "=\"" + escapeAttribute(columnValue) + "\""));
      return;
    }

    // Escapes characters that would break out of a quoted XML attribute value
    protected static String escapeAttribute(String value) {
        // A null value is passed back unchanged.
        if (value == null) {
            return value;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // The ampersand has to be replaced, otherwise text such as &lt; already in the
                // value would be read as an entity.
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public void writeEmptyTagClose() {
        writeLine(new String("  />"));
        return;
    }

    public void writeTagClose() {
        writeLine(new String("  >"));
        return;
    }

    public void writeAssetEnd() {
        writeLine(new String("  </UOIS>"));
        return;
    }

    /**
     * Ends the root element and closes the file, so this has to be the last call.
     */
    public void writeFooter() {
        writeLine(metaFooter);
        closeFile();
        return;
    }
}
