/*
 * Translates IPTC metadata identifiers into database names. A record number selects one of three
 * table names, and a record number plus a field id selects a column name. The constructor fills
 * one Integer-keyed Hashtable per record, mapping field ids to column names. The two getColumnName
 * overloads then read those maps, and the byte form widens its field id before handing off to the
 * int form. An unknown record number or field id yields null rather than an exception.
 */
package evsara.imprt.iptc;

import java.util.Hashtable;

public class MetadataMapper {

  /**
   * These table names are returned as-is by getIptcTableName, one for each of the three
   * record-number constants.
   */
  private String iptcRec1TableName = "IPTC_ENV_RECORDS";
  private String iptcRec2TableName = "IPTC_APP_RECORDS";
  private String iptcRec3TableName = "IPTC_NEWSPHOTO_RECORDS";

  //database column names for various metadata fields
  Hashtable iptcColumn1 = new Hashtable();
  /**
   * Both maps are keyed by Integer, so a lookup has to box the id the same way. Hashtable matches
   * keys through Integer.equals and hashCode, which compare the int value rather than object
   * identity.
   */
  Hashtable iptcColumn2 = new Hashtable();
  Hashtable iptcColumn3 = new Hashtable();

  /**
   * Because the maps are filled here, every lookup method works on a loaded table as soon as the
   * object exists, with no separate initialisation call.
   */
  public MetadataMapper() {
    loadColumnValues();
  }

  /**
   *  populates the Hastables mapping metadata field ids (Integer)
   *  with database column names for each record type
   */
  private void loadColumnValues() {

    //IPTC environment records
    iptcColumn1.put(new Integer(IptcRecords.VERSION_ID), "VERSION");
    // If two of these constants share a value, the later put replaces the earlier column name,
    // since a Hashtable keeps one value per key.
    iptcColumn1.put(new Integer(IptcRecord1.DESTINATION_ID), "DESTINATION");
    iptcColumn1.put(new Integer(IptcRecord1.FILE_FORMAT_ID),"FILE_FORMAT");
    iptcColumn1.put(new Integer(IptcRecord1.FILE_FORMAT_VERSION_ID), "FILE_FORMAT_VERSION");
    iptcColumn1.put(new Integer(IptcRecord1.SERVICE_IDENTIFIER_ID), "SERVICE_IDENTIFIER");
    iptcColumn1.put(new Integer(IptcRecord1.ENVELOPE_NUMBER_ID), "ENVELOPE_NUMBER");
    iptcColumn1.put(new Integer(IptcRecord1.PRODUCT_ID_ID), "PRODUCT_ID");
    iptcColumn1.put(new Integer(IptcRecord1.ENVELOPE_PRIORITY_ID), "ENVELOPE_PRIORITY");
    iptcColumn1.put(new Integer(IptcRecord1.DATE_SENT_ID), "DATE_SENT");
    iptcColumn1.put(new Integer(IptcRecord1.TIME_SENT_ID), "TIME_SENT");
    iptcColumn1.put(new Integer(IptcRecord1.CODED_CHARACTER_SET_ID), "CODED_CHARACTER_SET");
    iptcColumn1.put(new Integer(IptcRecord1.UNO_ID), "UNO");
    iptcColumn1.put(new Integer(IptcRecord1.ARM_IDENTIFIER_ID), "ARM_IDENTIFIER");
    iptcColumn1.put(new Integer(IptcRecord1.ARM_VERSION_ID), "ARM_VERSION");

    //IPTC Application records
    iptcColumn2.put(new Integer(IptcRecords.VERSION_ID),"VERSION");
    iptcColumn2.put(new Integer(IptcRecord2.OBJ_TYPE_REF_ID), "OBJECT_TYPE_REF");
    iptcColumn2.put(new Integer(IptcRecord2.OBJ_ATT_REF_ID),"OBJECT_ATTRIBUTE_REF");
    iptcColumn2.put(new Integer(IptcRecord2.OBJ_NAME_ID), "OBJECT_NAME");
    iptcColumn2.put(new Integer(IptcRecord2.EDIT_STATUS_ID), "EDIT_STATUS");
    iptcColumn2.put(new Integer(IptcRecord2.EDITORIAL_UPD_ID), "EDITORIAL_UPDATE");
    iptcColumn2.put(new Integer(IptcRecord2.URGENCY_ID), "URGENCY");
    iptcColumn2.put(new Integer(IptcRecord2.SUBJECT_REF_ID), "SUBJECT_REF");
    iptcColumn2.put(new Integer(IptcRecord2.CATEGORY_ID), "CATEGORY");
    iptcColumn2.put(new Integer(IptcRecord2.SUP_CATEGORY_ID), "SUPPLEMENTAL_CATEGORY");
    iptcColumn2.put(new Integer(IptcRecord2.FIXTURE_IDENT_ID), "FIXTURE_ID");
    iptcColumn2.put(new Integer(IptcRecord2.KEYWORD_ID), "KEYWORDS");
    iptcColumn2.put(new Integer(IptcRecord2.CONTENT_LOC_CODE_ID), "CONTENT_LOC_CODE");
    iptcColumn2.put(new Integer(IptcRecord2.CONTENT_LOC_NAME_ID), "CONTENT_LOC_NAME");
    iptcColumn2.put(new Integer(IptcRecord2.RELEASE_DATE_ID), "RELEASE_DATA");
    iptcColumn2.put(new Integer(IptcRecord2.RELEASE_TIME_ID), "RELEASE_TIME");
    iptcColumn2.put(new Integer(IptcRecord2.EXPIRATION_DATE_ID), "EXPIRATION_DATE");
    iptcColumn2.put(new Integer(IptcRecord2.EXPIRATION_TIME_ID), "EXPIRATION_TIME");
    iptcColumn2.put(new Integer(IptcRecord2.SPECIAL_INSTR_ID), "SPECIAL_INSTRUCTIONS");
    iptcColumn2.put(new Integer(IptcRecord2.ACTION_ADVISED_ID), "ACTION_ADVISED");
    iptcColumn2.put(new Integer(IptcRecord2.REFERENCE_SERVICE_ID), "REFERENCE_SERVICE");
    iptcColumn2.put(new Integer(IptcRecord2.REFERENCE_DATE_ID), "REFERENCE_DATE");
    iptcColumn2.put(new Integer(IptcRecord2.REFERENCE_NUM_ID), "REFERENCE_NUM");
    iptcColumn2.put(new Integer(IptcRecord2.CREATE_DATE_ID), "CREATE_DATE");
    iptcColumn2.put(new Integer(IptcRecord2.CREATE_TIME_ID), "CREATE_TIME");
    iptcColumn2.put(new Integer(IptcRecord2.DIGITAL_CR_DATE_ID), "DIGITAL_CREATE_DATE");
    iptcColumn2.put(new Integer(IptcRecord2.DIGITAL_CR_TIME_ID), "DIGITAL_CREATE_TIME");
    iptcColumn2.put(new Integer(IptcRecord2.ORIG_PROGRAM_ID), "ORIG_PROGRAM");
    iptcColumn2.put(new Integer(IptcRecord2.PROGRAM_VERSION_ID), "ORIG_PROGRAM_VER");
    iptcColumn2.put(new Integer(IptcRecord2.OBJ_CYCLE_ID), "OBJECT_CYCLE");
    // Column names do not always echo the constant names: the byline fields land in PHOTOGRAPHER
    // columns and ORIG_TRANS_REF_ID in OTR. Search this table rather than guessing a column from
    // its field.
    iptcColumn2.put(new Integer(IptcRecord2.BYLINE_ID), "PHOTOGRAPHER");
    iptcColumn2.put(new Integer(IptcRecord2.BYLINE_TITLE_ID), "PHOTOGRAPHER_TITLE");
    iptcColumn2.put(new Integer(IptcRecord2.CITY_ID), "CITY");
    iptcColumn2.put(new Integer(IptcRecord2.SUB_LOCATION_ID), "SUB_LOCATION");
    iptcColumn2.put(new Integer(IptcRecord2.STATE_ID), "STATE");
    iptcColumn2.put(new Integer(IptcRecord2.COUNTRY_LOC_CODE_ID), "COUNTRY_CODE");
    iptcColumn2.put(new Integer(IptcRecord2.COUNTRY_LOC_NAME_ID), "COUNTRY_NAME");
    iptcColumn2.put(new Integer(IptcRecord2.ORIG_TRANS_REF_ID), "OTR");
    iptcColumn2.put(new Integer(IptcRecord2.HEADLINE_ID), "HEADLINE");
    iptcColumn2.put(new Integer(IptcRecord2.CREDIT_ID), "CREDIT");
    iptcColumn2.put(new Integer(IptcRecord2.SOURCE_ID), "SOURCE");
    iptcColumn2.put(new Integer(IptcRecord2.COPYRIGHT_ID), "COPYRIGHT");
    iptcColumn2.put(new Integer(IptcRecord2.CONTACT_ID), "CONTACT");
    iptcColumn2.put(new Integer(IptcRecord2.CAPTION_ID), "CAPTION");
    iptcColumn2.put(new Integer(IptcRecord2.CAP_WRITER_ID), "CAPTION_WRITER");
    iptcColumn2.put(new Integer(IptcRecord2.RASTERIZED_CAP_ID), "RASTERIZED_CAPTION");
    iptcColumn2.put(new Integer(IptcRecord2.IMAGE_TYPE_ID), "IMAGE_TYPE");
    iptcColumn2.put(new Integer(IptcRecord2.IMAGE_ORIENTATION_ID), "IMAGE_ORIENTATION");
    iptcColumn2.put(new Integer(IptcRecord2.LANGUAGE_ID_ID), "LANGUAGE_ID");
    iptcColumn2.put(new Integer(IptcRecord2.AUDIO_TYPE_ID), "AUDIO_TYPE");
    iptcColumn2.put(new Integer(IptcRecord2.AUDIO_SAMP_RATE_ID), "AUDIO_SAMPLING_RATE");
    iptcColumn2.put(new Integer(IptcRecord2.AUDIO_SAMP_RES_ID), "AUDIO_SAMPLING_RESOLUTION");
    iptcColumn2.put(new Integer(IptcRecord2.AUDIO_DURATION_ID), "AUDIO_DURATION");
    iptcColumn2.put(new Integer(IptcRecord2.AUDIO_OUTCUE_ID), "AUDIO_OUTCUE");
    iptcColumn2.put(new Integer(IptcRecord2.OBJDATA_PRV_FRMT_ID), "OBJDATA_PREVIEW_FRMT");
    iptcColumn2.put(new Integer(IptcRecord2.OBJDATA_PRV_FRMT_VER_ID), "OBJDATA_PREVIEW_FRMT_VER");
    iptcColumn2.put(new Integer(IptcRecord2.OBJDATA_PRV_DATA_ID), "OBJDATA_PREVIEW_DATA");

    //TODO: populate for IPTC  images records - record 3

  }


  /**
   *  Returns the database table name for a given IPTC record number
   * @param recordNum - the record number
   * @return - database table name mapped to the record number
   */
  public String getIptcTableName(byte recordNum) {
    // The byte widens with sign extension, so a record byte with its high bit set, such as
    // (byte)0x83, becomes -125 and can only match a negative case. Switching on int works because
    // the record constants are compile-time constants, as case labels require.
    int recNum = recordNum;
    switch(recNum) {
      case IptcRecord1.IPTC_RECORD_NUM_01: return iptcRec1TableName;
      case IptcRecord2.IPTC_RECORD_NUM_02: return iptcRec2TableName;
      case IptcRecord3.IPTC_RECORD_NUM_03: return iptcRec3TableName;
      // Any other record number returns null instead of throwing.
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
    // Masking keeps the field id unsigned before delegating. Byte -6 (0xFA) becomes 250 here,
    // whereas plain widening would give -6 and never match a key of 250.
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
    // No mask is applied to recordNum, unlike the field id in the byte overload, so record bytes
    // are compared signed.
    int recNum = recordNum;
    // Boxing the int gives a key equal to the keys stored by loadColumnValues.
    Integer fldId = new Integer(fldIdInt);
    
    // The switch picks the map for the record, and Hashtable.get returns null for a field id with
    // no entry. A record number outside the three cases also returns null, so null covers both
    // kinds of miss.
    switch(recNum) {
      case IptcRecord1.IPTC_RECORD_NUM_01:  return (String)iptcColumn1.get(fldId);
      case IptcRecord2.IPTC_RECORD_NUM_02:  return (String)iptcColumn2.get(fldId);
      case IptcRecord3.IPTC_RECORD_NUM_03:  return (String)iptcColumn3.get(fldId); //TODO: populate iptcColumn3
      default: return null;
    }
  }

}
