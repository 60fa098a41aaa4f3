/*
 * Reads IPTC record 3 from metadata bytes but keeps only the version and the picture number. The
 * other record 3 field ids it knows are accepted and dropped, and unknown ones are printed. The
 * inherited extractInfo drives updateValue for each field, while writeInfo writes nothing, so this
 * record adds no columns to the load file.
 */
package evsara.imprt.iptc;

import java.math.BigInteger;

public class IptcRecord3 extends IptcRecords {
    public static final byte IPTC_RECORD_NUM_03 = 3;
    public static final byte PICTURE_NUMBER_ID = 10;
    public static final byte PIXELS_PER_LINE_ID = 20;
    public static final byte NUMBER_OF_LINES_ID = 30;
    public static final byte PIXEL_SIZE_SCAN_DIR_ID = 40;
    public static final byte PIXEL_SIZE_PERP_SCAN_DIR_ID = 50;
    public static final byte SUPPLEMENTAL_TYPE_ID = 55;
    public static final byte COLOR_REPRESENTATION_ID = 60;
    public static final byte INTERCHG_COLOR_SPACE_ID = 64;
    public static final byte COLOR_SEQUENCE_ID = 65;
    public static final byte ICC_INPUT_COLOR_PROFILE_ID = 66;
    public static final byte COLOR_CALIBR_MATRIX_TBL_ID = 70;
    public static final byte LOOKUP_TABLE_ID = 80;
    public static final byte NUM_INDEX_ENTRIES_ID = 84;
    public static final byte COLOR_PALETTE_ID = 85;
    public static final byte BITS_PER_SAMPLE_ID = 86;
    public static final byte SAMPLING_STRUCTURE_ID = 90;
    public static final byte SCANNING_DIRECTION_ID = 100;
    public static final byte IMAGE_ROTATION_ID = 102;
    public static final byte DATA_COMPRESSION_METHOD_ID = 110;
    public static final byte QUANTIZATION_METHOD_ID = 120;
    public static final byte END_POINTS_ID = 125;
    /**
     * These four ids exceed 127, so they cannot be byte constants. They are compared against the
     * unsigned id in the default branch instead of against the sign extended fldId.
     */
    public static final int EXCURSION_TOLERANCE_ID = 130;
    public static final int BITS_PER_COMPONENT_ID = 135;
    public static final int MAX_DENSITY_RANGE_ID = 140;
    public static final int GAMMA_COMPENSATED_VALUE_ID = 145;

    // Record 3 fields
    private String pictureNumber = null;

    public IptcRecord3(MetadataMapper mapper) {
        super(mapper,IPTC_RECORD_NUM_03);
    }

    /**
     * fldId is the id byte widened with its sign, while fldIdByte is the raw byte, which is needed
     * here to recover ids of 128 and above.
     */
    protected void updateValue(int fldId, String fldValue, byte fldIdByte) {
        switch (fldId) {
            case VERSION_ID:
                setVersion(fldValue);
                break;
            case PICTURE_NUMBER_ID:
                this.setPictureNumber(fldValue);
                break;
            case PIXELS_PER_LINE_ID:
            case NUMBER_OF_LINES_ID:
            case PIXEL_SIZE_SCAN_DIR_ID:
            case PIXEL_SIZE_PERP_SCAN_DIR_ID:
            case SUPPLEMENTAL_TYPE_ID:
            case COLOR_REPRESENTATION_ID:
            case INTERCHG_COLOR_SPACE_ID:
            case COLOR_SEQUENCE_ID:
            case ICC_INPUT_COLOR_PROFILE_ID:
            case COLOR_CALIBR_MATRIX_TBL_ID:
            case LOOKUP_TABLE_ID:
            case NUM_INDEX_ENTRIES_ID:
            case COLOR_PALETTE_ID:
            case BITS_PER_SAMPLE_ID:
            case SAMPLING_STRUCTURE_ID:
            case SCANNING_DIRECTION_ID:
            case IMAGE_ROTATION_ID:
            case DATA_COMPRESSION_METHOD_ID:
            case QUANTIZATION_METHOD_ID:
            case END_POINTS_ID:
                // Known ids that carry no stored value end up here and are ignored without a
                // message.
                break;
            default:
                // Ids above 127 arrive sign extended, so read the raw byte as unsigned
                byte [] nextBytes = new byte[1];
                nextBytes[0] = fldIdByte;
                // Signum 1 makes the single byte unsigned: byte 0x82 is -126 as fldId but 130
                // here, which matches EXCURSION_TOLERANCE_ID.
                BigInteger fldIdBigInt = new BigInteger(1,nextBytes);
                switch (fldIdBigInt.intValue()) {
                    case MAX_DENSITY_RANGE_ID:
                    case GAMMA_COMPENSATED_VALUE_ID:
                    case EXCURSION_TOLERANCE_ID:
                    case BITS_PER_COMPONENT_ID:
                        break;
                    default:
                    // Reached only when neither the sign extended id nor the unsigned id is known;
                    // the hex shown is that of the sign extended value.
                    System.out.println("Unknown iptc field id with hex value of " + Integer.toHexString(fldId) + " with value of " + fldValue);
                }
        }
        return;
    }

    /**
     * Emits no columns, so nothing read from record 3 reaches the load file.
     */
    public void writeInfo(MetadataLoadFile metaFile) {
        return;
    }

    public void printAllFields() {
        if (version != null){
            System.out.println("The value of version is " + version);
        }
        if (pictureNumber != null){
            System.out.println("The value of pictureNumber is " + pictureNumber);
        }
    }

    /**
     * Clears the picture number, so hasData reports false until another scan sets it.
     */
    public void reset() {
        pictureNumber = null;
        return;
    }

    /**
     * Only the picture number counts as data for this record.
     */
    public boolean hasData() {
       if (pictureNumber != null) {
           return(true);
        }
        return(false);
    }

    public String getPictureNumber() {
        return pictureNumber;
    }

    public void setPictureNumber(String picNum) {
        this.pictureNumber = picNum;
    }

}
