package evsara.imprt.iptc;

import java.util.Hashtable;

/**
 * Maps an IPTC record number and field id to a database table and column; every lookup that has no
 * mapping returns null instead of throwing.
 */
public class MetadataMapper {

  private String iptcRec1TableName = "IPTC_ENV_RECORDS";
  private String iptcRec2TableName = "IPTC_APP_RECORDS";
  private String iptcRec3TableName = "IPTC_NEWSPHOTO_RECORDS";

  //database column names for various metadata fields
  Hashtable iptcColumn1 = new Hashtable();
  /**
   * Keys are Integer objects, so lookups must box the field id as Integer as well; a Byte or Long
   * key would never match.
   */
  Hashtable iptcColumn2 = new Hashtable();
  /**
   * Record 3 is never populated, so every lookup against it returns null.
   */
  Hashtable iptcColumn3 = new Hashtable();

  public MetadataMapper() {
    // The tables are filled once per instance, so each mapper carries its own copies.
    loadColumnValues();
  }

  /**
   *  populates the Hastables mapping metadata field ids (Integer)
   *  with database column names for each record type
   */
  private void loadColumnValues() {

    //IPTC environment records
    iptcColumn1.put(new Integer(0), "VERSION");
    iptcColumn1.put(new Integer(5), "DESTINATION");
    iptcColumn1.put(new Integer(20),"FILE_FORMAT");
    iptcColumn1.put(new Integer(22), "FILE_FORMAT_VERSION");
    iptcColumn1.put(new Integer(30), "SERVICE_IDENTIFIER");
    iptcColumn1.put(new Integer(40), "ENVELOPE_NUMBER");
    iptcColumn1.put(new Integer(50), "PRODUCT_ID");
    iptcColumn1.put(new Integer(60), "ENVELOPE_PRIORITY");
    iptcColumn1.put(new Integer(70), "DATE_SENT");
    iptcColumn1.put(new Integer(80), "TIME_SENT");
    iptcColumn1.put(new Integer(90), "CODED_CHARACTER_SET");
    iptcColumn1.put(new Integer(100), "UNO");
    iptcColumn1.put(new Integer(120), "ARM_IDENTIFIER");
    iptcColumn1.put(new Integer(122), "ARM_VERSION");

    //IPTC Application records
    iptcColumn2.put(new Integer(0),"VERSION");
    iptcColumn2.put(new Integer(3), "OBJECT_TYPE_REF");
    iptcColumn2.put(new Integer(4),"OBJECT_ATTRIBUTE_REF");
    iptcColumn2.put(new Integer(5), "OBJECT_NAME");
    iptcColumn2.put(new Integer(7), "EDIT_STATUS");
    iptcColumn2.put(new Integer(8), "EDITORIAL_UPDATE");
    iptcColumn2.put(new Integer(10), "URGENCY");
    iptcColumn2.put(new Integer(12), "SUBJECT_REF");
    iptcColumn2.put(new Integer(15), "CATEGORY");
    iptcColumn2.put(new Integer(20), "SUPPLEMENTAL_CATEGORY");
    iptcColumn2.put(new Integer(22), "FIXTURE_ID");
    iptcColumn2.put(new Integer(25), "KEYWORDS");
    iptcColumn2.put(new Integer(26), "CONTENT_LOC_CODE");
    iptcColumn2.put(new Integer(27), "CONTENT_LOC_NAME");
    iptcColumn2.put(new Integer(30), "RELEASE_DATA");
    iptcColumn2.put(new Integer(35), "RELEASE_TIME");
    iptcColumn2.put(new Integer(37), "EXPIRATION_DATE");
    iptcColumn2.put(new Integer(38), "EXPIRATION_TIME");
    iptcColumn2.put(new Integer(40), "SPECIAL_INSTRUCTIONS");
    iptcColumn2.put(new Integer(42), "ACTION_ADVISED");
    iptcColumn2.put(new Integer(45), "REFERENCE_SERVICE");
    iptcColumn2.put(new Integer(47), "REFERENCE_DATE");
    iptcColumn2.put(new Integer(50), "REFERENCE_NUM");
    iptcColumn2.put(new Integer(55), "CREATE_DATE");
    iptcColumn2.put(new Integer(60), "CREATE_TIME");
    iptcColumn2.put(new Integer(62), "DIGITAL_CREATE_DATE");
    iptcColumn2.put(new Integer(63), "DIGITAL_CREATE_TIME");
    iptcColumn2.put(new Integer(65), "ORIG_PROGRAM");
    iptcColumn2.put(new Integer(70), "ORIG_PROGRAM_VER");
    iptcColumn2.put(new Integer(75), "OBJECT_CYCLE");
    iptcColumn2.put(new Integer(80), "PHOTOGRAPHER");
    iptcColumn2.put(new Integer(85), "PHOTOGRAPHER_TITLE");
    iptcColumn2.put(new Integer(90), "CITY");
    iptcColumn2.put(new Integer(92), "SUB_LOCATION");
    iptcColumn2.put(new Integer(95), "STATE");
    iptcColumn2.put(new Integer(100), "COUNTRY_CODE");
    iptcColumn2.put(new Integer(101), "COUNTRY_NAME");
    iptcColumn2.put(new Integer(103), "OTR");
    iptcColumn2.put(new Integer(105), "HEADLINE");
    iptcColumn2.put(new Integer(110), "CREDIT");
    iptcColumn2.put(new Integer(115), "SOURCE");
    iptcColumn2.put(new Integer(116), "COPYRIGHT");
    iptcColumn2.put(new Integer(118), "CONTACT");
    iptcColumn2.put(new Integer(120), "CAPTION");
    iptcColumn2.put(new Integer(122), "CAPTION_WRITER");
    iptcColumn2.put(new Integer(125), "RASTERIZED_CAPTION");
    iptcColumn2.put(new Integer(130), "IMAGE_TYPE");
    iptcColumn2.put(new Integer(131), "IMAGE_ORIENTATION");
    iptcColumn2.put(new Integer(135), "LANGUAGE_ID");
    iptcColumn2.put(new Integer(150), "AUDIO_TYPE");
    iptcColumn2.put(new Integer(151), "AUDIO_SAMPLING_RATE");
    iptcColumn2.put(new Integer(152), "AUDIO_SAMPLING_RESOLUTION");
    iptcColumn2.put(new Integer(153), "AUDIO_DURATION");
    iptcColumn2.put(new Integer(154), "AUDIO_OUTCUE");
    iptcColumn2.put(new Integer(200), "OBJDATA_PREVIEW_FRMT");
    iptcColumn2.put(new Integer(201), "OBJDATA_PREVIEW_FRMT_VER");
    iptcColumn2.put(new Integer(202), "OBJDATA_PREVIEW_DATA");

    //TODO: populate for IPTC  images records - record 3

  }


  /**
   *  Returns the database table name for a given IPTC record number
   * @param recordNum - the record number
   * @return - database table name mapped to the record number
   */
  public String getIptcTableName(byte recordNum) {
    // Widening a byte keeps its sign, so record numbers above 127 arrive negative and fall through
    // to null.
    int recNum = recordNum;
    switch(recNum) {
      case 1: return iptcRec1TableName;
      case 2: return iptcRec2TableName;
      case 3: return iptcRec3TableName;
      // Unknown record numbers yield null, which callers must check before building SQL.
      default: return null;
    }
  }

  /** Returns the database column name for a given metadata field within an
   *  IPTC record
   * @param fldIdByte - metadata field id (byte)
   * @param recordNum - record number (byte)
   * @return - database column name
   */
  public String getColumnName(byte fldIdByte, byte recordNum) {
    // field ids are unsigned (0-255)
    Integer fldId = new Integer(fldIdByte & 0xFF);
    // Masking first turns a raw byte such as 0xC8 (-120 signed) into 200, which is the key stored
    // for OBJDATA_PREVIEW_FRMT.
    return getColumnName(fldId.intValue(), recordNum);
  }

  /**
   * Returns the database column name for a given metadata field within an
   * IPTC record
   * @param fldIdInt - metadata field id (int)
   * @param recordNum - record number (byte)
   * @return - database column name
   */
  public String getColumnName(int fldIdInt, byte recordNum) {
    // Same signed widening as in getIptcTableName: only 1, 2 and 3 select a table.
    int recNum = recordNum;
    Integer fldId = new Integer(fldIdInt);
    
    // A field id absent from the chosen record's table returns null, the same as an unknown
    // record.
    switch(recNum) {
      case 1:  return (String)iptcColumn1.get(fldId);
      case 2:  return (String)iptcColumn2.get(fldId);
      case 3:  return (String)iptcColumn3.get(fldId); //TODO: populate iptcColumn3
      default: return null;
    }
  }

}
