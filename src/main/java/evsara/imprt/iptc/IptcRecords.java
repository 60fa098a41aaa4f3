/*
 * Base for the per-record IPTC readers. It scans a byte array for fields of its own record number,
 * decodes each field value and hands it to the subclass through updateValue. Subclasses decide
 * which ids are numeric through isANumber, and what to store, write and reset. The shared
 * MetadataMapper supplies column and table names when writing.
 */
package evsara.imprt.iptc;

import java.math.BigInteger;

public abstract class IptcRecords {

    public static final byte VERSION_ID = 0;
    protected MetadataMapper mapper = null;

    /**
     * Set once by the subclass constructor and compared with the record byte of every field during
     * the scan.
     */
    public byte IPTC_RECORD_NUM = 0;

    // All of the iptc records have a version
    protected String version = null;

    public IptcRecords(MetadataMapper metadataMapper, byte recordNumber) {
        mapper = metadataMapper;
        IPTC_RECORD_NUM = recordNumber;
    }


    /**
     * strtPos should point at the first tag marker. The scan ends at the end of the array, at a
     * byte where a marker is expected but not found, or at a field whose header or data would run
     * past the array.
     */
    public void extractInfo(byte[] byteArray, int strtPos) {

        boolean done = false;

        // Each field: tag marker, record number, field id, 2 byte size, data
        while (!done) {
            if (strtPos < 0 || strtPos >= byteArray.length) {
                done = true;
            } else if (byteArray[strtPos++] == IptcMetadata.IPTC_TAG_MARKER) {
                if (strtPos >= byteArray.length) {
                    done = true;
                } else if (byteArray[strtPos++] == IPTC_RECORD_NUM) {
                    // Three bytes are needed here, one for the field id and two for the size.
                    if (byteArray.length - strtPos < 3) {
                        done = true;
                    } else {
                        byte fieldIdByte = byteArray[strtPos++];
                        int fieldId = fieldIdByte;
                        byte[] fldSize = new byte[2];
                        fldSize[0] = byteArray[strtPos++];
                        fldSize[1] = byteArray[strtPos++];
                        // Signum 1 reads the size unsigned, high byte first: 00 0d gives 13, and
                        // 80 00 gives 32768 rather than a negative number.
                        int fieldLength = new BigInteger(1, fldSize).intValue();
                        if (fieldLength > byteArray.length - strtPos) {
                            done = true;
                        } else {
                            String fieldValue;
                            if (isANumber(fieldId)) {
                                byte [] tmpBytes = new byte[fieldLength];
                                for (int i = 0; i < fieldLength; i++) {
                                    tmpBytes[i] = byteArray[strtPos+i];
                                }
                                // For example, data 00 02 gives "2", and an empty field gives "0".
                                fieldValue = new BigInteger(1,tmpBytes).toString();
                            } else {
                                // Text fields are decoded with the platform default charset.
                                fieldValue = new String(byteArray, strtPos, fieldLength);
                            }
                            updateValue(fieldId,fieldValue, fieldIdByte);
                            // Skipping the data leaves strtPos on the next field's tag marker.
                            strtPos += fieldLength;
                        }
                    }
                }
            } else {
                done = true;
            }
        }
    }

    protected abstract void updateValue(int fldId, String fldValue, byte fldIdByte);

    public abstract void writeInfo(MetadataLoadFile metaFile);

    /**
     * No field is multi valued at this level; a subclass can override this.
     */
    public boolean isMultiValueField(int fldIdInt) {
        return(false);
    }

    public abstract void printAllFields();

    protected boolean isANumber(int fldId) {
        switch (fldId) {
            case VERSION_ID:
                return(true);
        }
        return(false);
    }

    /**
     * Opens the record's table element without closing it. Column values follow as attributes, and
     * writeTagClose ends the element with an empty tag close.
     */
    protected void writeTableStart(MetadataLoadFile metaFile) {
        metaFile.writeTableStart(mapper.getIptcTableName(IPTC_RECORD_NUM));
    }

    protected void writeTagClose(MetadataLoadFile metaFile) {
        metaFile.writeEmptyTagClose();
    }

    public abstract void reset();

    public abstract boolean hasData();

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param ver the version to set
     */
    public void setVersion(String ver) {
        this.version = ver;
    }
}
