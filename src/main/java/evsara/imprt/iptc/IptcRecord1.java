/*
 * Holds the string values of IPTC record 1 fields decoded from metadata bytes and writes them out
 * as columns of a metadata load file. The inherited extractInfo scans the bytes and passes each
 * record 1 field to updateValue, which routes it by field id to the matching setter. isANumber
 * tells that scan which ids to decode as unsigned integers instead of text. Afterwards writeInfo
 * emits the set fields through the shared MetadataMapper, hasData tells whether anything was
 * found, and reset clears the record 1 fields before the instance is filled again.
 */
package evsara.imprt.iptc;

/*
     This is what a record 1 IPTC field looks like in hex
     ------------------------------------------------------
     1c [Tag marker]
     01 [Record number]
     05 [Field ID no.]
     00 0d [Field size, high byte first]
     ... [Field data]
    ------------------------------------------------------   */

public class IptcRecord1 extends IptcRecords {

    /**
     * Matched against the record byte of each field during the scan, and passed with a field id to
     * the mapper to pick a column name.
     */
    public static final byte IPTC_RECORD_NUM_01 = 1;
    /**
     * Every record 1 id here is below 128, so the sign extension of the field id byte in the scan
     * leaves them unchanged and they match as plain int cases.
     */
    public static final byte DESTINATION_ID = 5;
    public static final byte FILE_FORMAT_ID = 20;
    public static final byte FILE_FORMAT_VERSION_ID = 22;
    public static final byte SERVICE_IDENTIFIER_ID = 30;
    public static final byte ENVELOPE_NUMBER_ID = 40;
    public static final byte PRODUCT_ID_ID = 50;
    public static final byte ENVELOPE_PRIORITY_ID = 60;
    public static final byte DATE_SENT_ID = 70;
    public static final byte TIME_SENT_ID = 80;
    public static final byte CODED_CHARACTER_SET_ID = 90;
    public static final byte UNO_ID = 100;
    public static final byte ARM_IDENTIFIER_ID = 120;
    public static final byte ARM_VERSION_ID = 122;

    // Record 1 fields
    private String destination = null;
    /**
     * Each of these fields stays null until its id is read; null means absent and keeps the field
     * out of writeInfo, printAllFields and hasData.
     */
    private String fileFormat = null;
    private String fileFormatVersion = null;
    private String serviceId = null;
    private String envelopeNum = null;
    private String productID = null;
    private String envelopePriority = null;
    private String dateSent = null;
    private String timeSent = null;
    private String codedCharSet = null;
    private String uno = null;
    private String armID = null;
    private String armVersion = null;

    /**
     * The record number is fixed to 1 here, so the inherited scan only picks up fields tagged for
     * record 1.
     */
    public IptcRecord1(MetadataMapper metadataMapper) {
        super(metadataMapper,IPTC_RECORD_NUM_01);
    }

    /**
     * Called once per field found by the scan, so a repeated id simply overwrites the earlier
     * value and the last occurrence wins. fldValue arrives already decoded: a decimal string for
     * ids that isANumber accepts, text otherwise.
     */
    protected void updateValue(int fldId, String fldValue, byte fldIdByte) {
        switch (fldId) {
            case VERSION_ID:
                setVersion(fldValue);
                break;
            case DESTINATION_ID:
                setDestination(fldValue);
                break;
            case FILE_FORMAT_ID:
                setFileFormat(fldValue);
                break;
            case FILE_FORMAT_VERSION_ID:
                setFileFormatVersion(fldValue);
                break;
            case SERVICE_IDENTIFIER_ID:
                setServiceId(fldValue);
                break;
            case ENVELOPE_NUMBER_ID:
                setEnvelopeNum(fldValue);
                break;
            case PRODUCT_ID_ID:
                setProductID(fldValue);
                break;
            case ENVELOPE_PRIORITY_ID:
                setEnvelopePriority(fldValue);
                break;
            case DATE_SENT_ID:
                setDateSent(fldValue);
                break;
            case TIME_SENT_ID:
                setTimeSent(fldValue);
                break;
            case CODED_CHARACTER_SET_ID:
                setCodedCharSet(fldValue);
                break;
            case UNO_ID:
                setUno(fldValue);
                break;
            case ARM_IDENTIFIER_ID:
                setArmID(fldValue);
                break;
            case ARM_VERSION_ID:
                setArmVersion(fldValue);
                break;
            default:
                // Unknown ids are only reported, not stored. An id byte of 0x82 arrives as -126,
                // so toHexString prints ffffff82 rather than 82.
                System.out.println("Unknown iptc field id with hex value of " + Integer.toHexString(fldId) + " with value of " + fldValue);
       }
       return;
    }

    /**
     * Each non-null field becomes one column, named by the mapper from the field id and record
     * number, and a null field produces no column at all. The lines are attribute text, so they
     * belong between writeTableStart and a tag close on the load file.
     */
    public void writeInfo(MetadataLoadFile metaFile) {
        // Fields are written in field id order
        if (getDestination() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(DESTINATION_ID,IPTC_RECORD_NUM_01),getDestination());
        }
        if (getFileFormat() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(FILE_FORMAT_ID,IPTC_RECORD_NUM_01),getFileFormat());
        }
        if (getFileFormatVersion() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(FILE_FORMAT_VERSION_ID,IPTC_RECORD_NUM_01),getFileFormatVersion());
        }
        if (getServiceId() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(SERVICE_IDENTIFIER_ID,IPTC_RECORD_NUM_01),getServiceId());
        }
        if (getEnvelopeNum() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(ENVELOPE_NUMBER_ID,IPTC_RECORD_NUM_01),getEnvelopeNum());
        }
        if (getProductID() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(PRODUCT_ID_ID,IPTC_RECORD_NUM_01),getProductID());
        }
        if (getEnvelopePriority() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(ENVELOPE_PRIORITY_ID,IPTC_RECORD_NUM_01),getEnvelopePriority());
        }
        if (getDateSent() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(DATE_SENT_ID,IPTC_RECORD_NUM_01),getDateSent());
        }
        if (getTimeSent() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(TIME_SENT_ID,IPTC_RECORD_NUM_01),getTimeSent());
        }
        if (getUno() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(UNO_ID,IPTC_RECORD_NUM_01),getUno());
        }
        if (getArmID() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(ARM_IDENTIFIER_ID,IPTC_RECORD_NUM_01),getArmID());
        }
        if (getArmVersion() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(ARM_VERSION_ID,IPTC_RECORD_NUM_01),getArmVersion());
        }
        return;
    }

    /**
     * Marks the ids whose data is read as an unsigned big endian integer and turned into a decimal
     * string. For example, a file format field holding 00 0b becomes "11". Other ids defer to the
     * base class, which covers the version.
     */
    protected boolean isANumber(int fldId) {
        switch (fldId) {
            case FILE_FORMAT_ID:
            case FILE_FORMAT_VERSION_ID:
            case ARM_IDENTIFIER_ID:
            case ARM_VERSION_ID:
                return true;
            default:
                return super.isANumber(fldId);
        }
    }

    /**
     * Debug dump to standard output of every non-null value, version included.
     */
    public void printAllFields() {
        if (version != null){
            System.out.println("The value of version is " + version);
        }
        if (destination != null){
            System.out.println("The value of destination is " + destination);
        }
        if (fileFormat != null){
            System.out.println("The value of fileFormat is " + fileFormat);
        }
        if (fileFormatVersion != null){
            System.out.println("The value of fileFormatVersion is " + fileFormatVersion);
        }
        if (serviceId != null){
            System.out.println("The value of serviceId is " + serviceId);
        }
        if (envelopeNum != null){
            System.out.println("The value of envelopeNum is " + envelopeNum);
        }
        if (productID != null){
            System.out.println("The value of productID is " + productID);
        }
        if (envelopePriority != null){
            System.out.println("The value of envelopePriority is " + envelopePriority);
        }
        if (dateSent != null){
            System.out.println("The value of dateSent is " + dateSent);
        }
        if (timeSent != null){
            System.out.println("The value of timeSent is " + timeSent);
        }
        if (codedCharSet != null){
            System.out.println("The value of codedCharSet is " + codedCharSet);
        }
        if (uno != null){
            System.out.println("The value of uno is " + uno);
        }
        if (armID != null){
            System.out.println("The value of armID is " + armID);
        }
        if (armVersion != null){
            System.out.println("The value of armVersion is " + armVersion);
        }
    }

    /**
     * Clears the record 1 fields so hasData reports false until the next scan sets one again.
     */
    public void reset() {
        destination = null;
        fileFormat = null;
        fileFormatVersion = null;
        serviceId = null;
        envelopeNum = null;
        productID = null;
        envelopePriority = null;
        dateSent = null;
        timeSent = null;
        codedCharSet = null;
        uno = null;
        armID = null;
        armVersion = null;
        return;
    }

    /**
     * Returns at the first non-null field, so the order of checks does not change the result.
     */
    public boolean hasData() {
        if (destination != null) {
            return(true);
        }
        if (fileFormat != null) {
            return(true);
        }
        if (fileFormatVersion != null) {
            return(true);
        }
        if (serviceId != null) {
            return(true);
        }
        if (envelopeNum != null) {
            return(true);
        }
        if (productID != null) {
            return(true);
        }
        if (envelopePriority != null) {
            return(true);
        }
        if (dateSent != null) {
            return(true);
        }
        if (timeSent != null) {
            return(true);
        }
        if (codedCharSet != null) {
            return(true);
        }
        if (uno != null) {
            return(true);
        }
        if (armID != null) {
            return(true);
        }
        if (armVersion != null) {
            return(true);
        }
        return(false);
    }

    /**
     * The accessors below only hold the decoded strings; updateValue reaches the setters from the
     * scan.
     */
    public String getDestination() {
        return destination;
    }

    public void setDestination(String dest) {
        this.destination = dest;
    }


    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String ff) {
        this.fileFormat = ff;
    }

    public String getFileFormatVersion() {
        return fileFormatVersion;
    }

    public void setFileFormatVersion(String ffVer) {
        this.fileFormatVersion = ffVer;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String srvceId) {
        this.serviceId = srvceId;
    }

    public String getEnvelopeNum() {
        return envelopeNum;
    }

    public void setEnvelopeNum(String envNum) {
        this.envelopeNum = envNum;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String prodId) {
        this.productID = prodId;
    }

    public String getEnvelopePriority() {
        return envelopePriority;
    }

    public void setEnvelopePriority(String envPriority) {
        this.envelopePriority = envPriority;
    }

    public String getDateSent() {
        return dateSent;
    }

    public void setDateSent(String dtSent) {
        this.dateSent = dtSent;
    }

    public String getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(String tmSent) {
        this.timeSent = tmSent;
    }

    public String getCodedCharSet() {
        return codedCharSet;
    }

    public void setCodedCharSet(String cCharSet) {
        this.codedCharSet = cCharSet;
    }

    public String getUno() {
        return uno;
    }

    public void setUno(String uno_) {
        this.uno = uno_;
    }

    public String getArmID() {
        return armID;
    }

    public void setArmID(String armId_) {
        this.armID = armId_;
    }

    public String getArmVersion() {
        return armVersion;
    }

    public void setArmVersion(String armVer) {
        this.armVersion = armVer;
    }



}
