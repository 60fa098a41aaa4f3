/*
 * Holds the values of IPTC record 2 datasets for one item as strings. updateValue fills them one
 * dataset at a time, and reset empties them again. updateValue sends each dataset number to a
 * setter. Single-value setters keep the last value seen, while the thirteen ids that
 * isMultiValueField reports have setters that append each value followed by a space. writeInfo
 * asks the inherited mapper for a column name for every non-null value, using record number 2, and
 * writes the pair to the given MetadataLoadFile. Adding a field means touching updateValue,
 * writeInfo, reset, hasData and printAllFields, since each lists the fields by hand.
 */
package evsara.imprt.iptc;

import java.math.BigInteger;

/**
 *
 * This is a class for containing the various meta data values for 
 * IPTC Record02 record
 *
 */
public class IptcRecord2 extends IptcRecords {

    // these are the various Record 2 fields
    // number 0 is for the version information
    public static final byte IPTC_RECORD_NUM_02 = 2;
    /**
     * Ids from here through 125 fit in Java's signed byte range, which ends at 127, so they are
     * byte constants. updateValue's outer switch matches them directly against the int id, because
     * a byte constant widens to the same number.
     */
    public static final byte OBJ_TYPE_REF_ID = 3;
    public static final byte OBJ_ATT_REF_ID = 4;
    public static final byte OBJ_NAME_ID = 5;
    public static final byte EDIT_STATUS_ID = 7;
    public static final byte EDITORIAL_UPD_ID = 8;
    public static final byte URGENCY_ID = 10;
    public static final byte SUBJECT_REF_ID = 12;
    public static final byte CATEGORY_ID = 15;
    public static final byte SUP_CATEGORY_ID = 20;
    public static final byte FIXTURE_IDENT_ID = 22;
    public static final byte KEYWORD_ID = 25;
    public static final byte CONTENT_LOC_CODE_ID = 26;
    public static final byte CONTENT_LOC_NAME_ID = 27;
    public static final byte RELEASE_DATE_ID = 30;
    public static final byte RELEASE_TIME_ID = 35;
    public static final byte EXPIRATION_DATE_ID = 37;
    public static final byte EXPIRATION_TIME_ID = 38;
    public static final byte SPECIAL_INSTR_ID = 40;
    public static final byte ACTION_ADVISED_ID = 42;
    public static final byte REFERENCE_SERVICE_ID = 45;
    public static final byte REFERENCE_DATE_ID = 47;
    public static final byte REFERENCE_NUM_ID = 50;
    public static final byte CREATE_DATE_ID = 55;
    public static final byte CREATE_TIME_ID = 60;
    public static final byte DIGITAL_CR_DATE_ID = 62;
    public static final byte DIGITAL_CR_TIME_ID = 63;
    public static final byte ORIG_PROGRAM_ID = 65;
    public static final byte PROGRAM_VERSION_ID = 70;
    public static final byte OBJ_CYCLE_ID = 75;
    public static final byte BYLINE_ID = 80;
    public static final byte BYLINE_TITLE_ID = 85;
    public static final byte CITY_ID = 90;
    public static final byte SUB_LOCATION_ID = 92;
    public static final byte STATE_ID = 95;
    public static final byte COUNTRY_LOC_CODE_ID = 100;
    public static final byte COUNTRY_LOC_NAME_ID = 101;
    public static final byte ORIG_TRANS_REF_ID = 103;
    public static final byte HEADLINE_ID = 105;
    public static final byte CREDIT_ID = 110;
    public static final byte SOURCE_ID = 115;
    public static final byte COPYRIGHT_ID = 116;
    public static final byte CONTACT_ID = 118;
    public static final byte CAPTION_ID = 120;
    public static final byte CAP_WRITER_ID = 122;
    public static final byte RASTERIZED_CAP_ID = 125;

    // the following tags are image tags
    public static final int IMAGE_TYPE_ID = 130;
    /**
     * From IMAGE_TYPE_ID on, the ids exceed 127 and cannot be byte constants; a byte holding 130
     * reads as -126 in Java. updateValue therefore reaches these ids only in its default branch,
     * after turning the raw id byte into an unsigned value.
     */
    public static final int IMAGE_ORIENTATION_ID = 131;
    
    // the following is the language tag 
    public static final int LANGUAGE_ID_ID = 135;

    // the following tags refer to audio file
    public static final int AUDIO_TYPE_ID = 150;
    /**
     * Like the image ids, the audio ids are int values matched only by the inner switch of
     * updateValue, never by the outer one.
     */
    public static final int AUDIO_SAMP_RATE_ID = 151;
    public static final int AUDIO_SAMP_RES_ID = 152;
    public static final int AUDIO_DURATION_ID = 153;
    public static final int AUDIO_OUTCUE_ID = 154;

    // this is for the object preview
    public static final int OBJDATA_PRV_FRMT_ID = 200;
    /**
     * Ids 200 to 202 follow the same route. updateValue drops id 202, so objDataPrvData can only
     * be filled by calling setObjDataPrvData directly.
     */
    public static final int OBJDATA_PRV_FRMT_VER_ID = 201;
    public static final int OBJDATA_PRV_DATA_ID = 202;
 
    /**
     * Every field starts null, and null means the dataset was not seen. writeInfo, printAllFields
     * and hasData skip null fields, and reset sets them back to null so the next item starts
     * empty.
     */
    private String objTypeRef = null;
    /**
     * objAttRef is one of thirteen fields whose setters append instead of replace. Such a field
     * holds its values joined by single spaces, with a trailing space after the last one.
     */
    private String objAttRef = null;
    private String editStatus = null;
    private String editUpd = null;
    private String objName = null;
    private String urgency = null;
    /**
     * subjRef appends in the same way as objAttRef, so several subject references end up in one
     * space-separated string.
     */
    private String subjRef = null;
    private String category = null;
    private String supplementalCategory = null;
    private String fixtureId = null;
    private String keywordString = null;   // string is used because these can be multiple values
    private String contentLocCode = null;
    private String contentLocName = null;
    private String releaseDate = null;
    private String releaseTime = null;
    private String expirationDate = null;
    private String expirationTime = null;
    private String specialInstructions = null;
    private String actionAdvised = null;
    /**
     * Each of these three keeps its own list. Entries line up by position only if the datasets
     * arrived in matching counts and order.
     */
    private String refService = null;   // The following 3 go together
    private String refDate = null;
    private String refNum = null;
    private String digitalCreateDate = null;
    private String digitalCreateTime = null;
    private String origProgram = null;
    private String origProgramVer = null;
    /**
     * objCycle is stored exactly as received and replaced by any later value.
     */
    private String objCycle = null;
    private String createDate = null;
    private String createTime = null;
    /**
     * photographer is filled from BYLINE_ID and title from BYLINE_TITLE_ID. Both fields append
     * rather than replace.
     */
    private String photographer = null;
    private String title = null;
    private String city = null;
    private String subLocation = null;
    private String state = null;
    private String countryCode = null;
    private String countryName = null;
    /**
     * otr holds the value of ORIG_TRANS_REF_ID, stored as received.
     */
    private String otr = null;
    private String headline = null;
    private String credit = null;
    private String source = null;
    private String copyright = null;
    private String contact = null;
    /**
     * caption holds the output of IptcMetadata.replaceEntities, not the raw dataset text.
     */
    private String caption = null;
    private String captionWriter = null;
    /**
     * updateValue ignores id 125, so only setRasterizedCap ever gives this field a value.
     */
    private String rasterizedCap = null;

    /**
     * The image fields are filled only through the inner switch in updateValue's default branch.
     */
    private String imgType = null;
    private String imageOrientation = null;
    
    /**
     * languageId is filled from LANGUAGE_ID_ID, id 135, once the unsigned id byte has been read.
     */
    private String languageId = null;
    
    /**
     * The audio fields come from ids 150 to 154. Each keeps only its last value.
     */
    private String audioType = null;
    private String audioSampleRate = null;
    private String audioSampleRes = null;
    private String audioDuration = null;
    private String audioOutcue = null; 
    
    /**
     * The preview format and version come from ids 200 and 201, while objDataPrvData is never set
     * by updateValue.
     */
    private String objDataPrvFrmt = null;
    private String objDataPrvFrmtVer = null;
    private String objDataPrvData = null;
    
    /**
     * Passes the mapper and record number 2 up to IptcRecords. writeInfo later reads column names
     * through the inherited mapper field, so the mapper given here decides every column this
     * record writes.
     */
    public IptcRecord2(MetadataMapper mapper_) {
        super(mapper_, IPTC_RECORD_NUM_02);
    }

    /**
     * Sends one dataset value to its setter. fldId selects among ids 0 to 125; fldIdByte, the raw
     * id byte, is used for anything else after an unsigned conversion. For example, id 25 with
     * "sun" calls setKeywordString. A raw byte 0x87 that misses the outer switch becomes 135 and
     * calls setLanguageId.
     */
    @Override
    protected void updateValue(int fldId, String fldValue, byte fldIdByte) {
        switch (fldId) {
            // Id 0 is the record version. setVersion and the version field are not declared here,
            // so they come from IptcRecords.
            case 0:
                setVersion(fldValue);
                break;
            // Each case below hands the value to one setter. Whether it replaces or appends
            // depends on that setter, not on the switch.
            case OBJ_TYPE_REF_ID:
                setObjTypeRef(fldValue);
                break;
            case OBJ_ATT_REF_ID:
                setObjAttRef(fldValue);
                break;
            case OBJ_NAME_ID:
                setObjName(fldValue);
                break;
            case EDIT_STATUS_ID:
                setEditStatus(fldValue);
                break;
            case EDITORIAL_UPD_ID:
                setEditUpd(fldValue);
                break;
            case URGENCY_ID:
                setUrgency(fldValue);
                break;
            case SUBJECT_REF_ID:
                setSubjRef(fldValue);
                break;
            case CATEGORY_ID:
                setCategory(fldValue);
                break;
            case SUP_CATEGORY_ID:
                setSupplementalCategory(fldValue);
                break;
            case FIXTURE_IDENT_ID:
                setFixtureId(fldValue);
                break;
            // Keywords may repeat within one record, and each call extends the same string. For
            // example, "sun" then "sea" gives "sun sea ".
            case KEYWORD_ID:
                setKeywordString(fldValue);
                break;
            case CONTENT_LOC_CODE_ID:
                setContentLocCode(fldValue);
                break;
            case CONTENT_LOC_NAME_ID:
                setContentLocName(fldValue);
                break;
            case RELEASE_DATE_ID:
                setReleaseDate(fldValue);
                break;
            case RELEASE_TIME_ID:
                setReleaseTime(fldValue);
                break;
            case EXPIRATION_DATE_ID:
                setExpirationDate(fldValue);
                break;
            case EXPIRATION_TIME_ID:
                setExpirationTime(fldValue);
                break;
            case SPECIAL_INSTR_ID:
                setSpecialInstructions(fldValue);
                break;
            case ACTION_ADVISED_ID:
                setActionAdvised(fldValue);
                break;
            case REFERENCE_SERVICE_ID:
                setRefService(fldValue);
                break;
            case REFERENCE_DATE_ID:
                setRefDate(fldValue);
                break;
            case REFERENCE_NUM_ID:
                setRefNum(fldValue);
                break;
            case CREATE_DATE_ID:
                setCreateDate(fldValue);
                break;
            case CREATE_TIME_ID:
                setCreateTime(fldValue);
                break;
            case DIGITAL_CR_DATE_ID:
                setDigitalCreateDate(fldValue);
                break;
            case DIGITAL_CR_TIME_ID:
                setDigitalCreateTime(fldValue);
                break;
            case ORIG_PROGRAM_ID:
                setOrigProgram(fldValue);
                break;
            case PROGRAM_VERSION_ID:
                setOrigProgramVer(fldValue);
                break;
            case OBJ_CYCLE_ID:
                setObjCycle(fldValue);
                break;
            // The byline dataset goes into the photographer field and the byline title into title;
            // both append.
            case BYLINE_ID:
                setPhotographer(fldValue);
                break;
            case BYLINE_TITLE_ID:
                setTitle(fldValue);
                break;
            case CITY_ID:
                setCity(fldValue);
                break;
            case SUB_LOCATION_ID:
                setSubLocation(fldValue);
                break;
            case STATE_ID:
                setState(fldValue);
                break;
            case COUNTRY_LOC_CODE_ID:
                setCountryCode(fldValue);
                break;
            case COUNTRY_LOC_NAME_ID:
                setCountryName(fldValue);
                break;
            case ORIG_TRANS_REF_ID:
                setOtr(fldValue);
                break;
            case HEADLINE_ID:
                setHeadline(fldValue);
                break;
            case CREDIT_ID:
                setCredit(fldValue);
                break;
            case SOURCE_ID:
                setSource(fldValue);
                break;
            case COPYRIGHT_ID:
                setCopyright(fldValue);
                break;
            case CONTACT_ID:
                setContact(fldValue);
                break;
            // setCaption stores the value after passing it through IptcMetadata.replaceEntities.
            case CAPTION_ID:
                setCaption(fldValue);
                break;
            case CAP_WRITER_ID:
                setCaptionWriter(fldValue);
                break;
            // Because this case only breaks, rasterizedCap stays null after parsing. writeInfo
            // then writes no rasterized caption column unless setRasterizedCap was called
            // directly.
            case RASTERIZED_CAP_ID:
                // ignore this
                break;
            default:    // let us handle remaining cases here
                // BigInteger with signum 1 reads the byte as a positive magnitude. So 0x82, which
                // is -126 as a Java byte, becomes 130 and matches IMAGE_TYPE_ID, and intValue
                // yields 0 to 255.
                byte[] nextBytes = {fldIdByte};
                BigInteger fldIdBigInt = new BigInteger(1,nextBytes);
                
                // Ids below 128 that the outer switch does not list, such as 1, 2 or 6, also
                // arrive here. Their unsigned value matches none of the int ids, so they reach the
                // unknown branch.
                switch (fldIdBigInt.intValue()) {
                    case IMAGE_TYPE_ID:
                        setImgType(fldValue);
                        break;
                    case IMAGE_ORIENTATION_ID:
                        setImageOrientation(fldValue);
                        break;
                    case LANGUAGE_ID_ID:
                        setLanguageId(fldValue);
                        break;
                    case AUDIO_TYPE_ID:
                        setAudioType(fldValue);
                        break;
                    case AUDIO_SAMP_RATE_ID:
                        setAudioSampleRate(fldValue);
                        break;
                    case AUDIO_SAMP_RES_ID:
                        setAudioSampleRes(fldValue);
                        break;
                    case AUDIO_DURATION_ID:
                        setAudioDuration(fldValue);
                        break;
                    case AUDIO_OUTCUE_ID:
                        setAudioOutcue(fldValue);
                        break;
                    case OBJDATA_PRV_FRMT_ID:
                        setObjDataPrvFrmt(fldValue);
                        break;
                    case OBJDATA_PRV_FRMT_VER_ID:
                        setObjDataPrvFrmtVer(fldValue);
                        break;
                    // The preview data is not stored, so objDataPrvData keeps whatever a direct
                    // setter call left in it.
                    case OBJDATA_PRV_DATA_ID:
                      // ignore this
                        break;
                    default:   // let us print the hex value and the said string atleast to examine the alien
                        // The hex shown is of fldId as passed in, not the unsigned value computed
                        // above. After printing, the value is discarded and no field changes.
                        System.out.println("Unknown iptc field id with hex value of "+Integer.toHexString(fldId)+" with value of "+fldValue);
                        break;
                }
                // This break ends the outer default branch once the inner switch has handled or
                // reported the id.
                break;
        }
    }

    // writes the available values to the metadtafile passed
    @Override
    public void writeInfo(MetadataLoadFile metaFile) {
        // Writes one column per non-null value, in id order from 0 up to 202. Each name comes from
        // mapper.getColumnName with the id and record number 2, so the same id in another record
        // can map to a different column.
        if ( getVersion() != null) {
            // The version has id 0, cast to byte here to match the record number argument.
            metaFile.writeColumnValue(mapper.getColumnName((byte) 0, IPTC_RECORD_NUM_02), getVersion());
        }
        if ( getObjTypeRef() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(OBJ_TYPE_REF_ID, IPTC_RECORD_NUM_02), getObjTypeRef());
        }
        if ( getObjAttRef() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(OBJ_ATT_REF_ID, IPTC_RECORD_NUM_02), getObjAttRef());
        }
        if ( getObjName() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(OBJ_NAME_ID, IPTC_RECORD_NUM_02), getObjName());
        }
        if ( getEditStatus() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(EDIT_STATUS_ID, IPTC_RECORD_NUM_02), getEditStatus());
        }
        if ( getEditUpd() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(EDITORIAL_UPD_ID, IPTC_RECORD_NUM_02), getEditUpd());
        }
        if ( getUrgency() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(URGENCY_ID, IPTC_RECORD_NUM_02), getUrgency());
        }
        if ( getSubjRef() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(SUBJECT_REF_ID, IPTC_RECORD_NUM_02), getSubjRef());
        }
        if ( getCategory() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CATEGORY_ID, IPTC_RECORD_NUM_02), getCategory());
        }
        if ( getSupplementalCategory() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(SUP_CATEGORY_ID, IPTC_RECORD_NUM_02), getSupplementalCategory());
        }
        if ( getFixtureId() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(FIXTURE_IDENT_ID, IPTC_RECORD_NUM_02), getFixtureId());
        }
        // Keywords are written as one column holding the whole space-joined list, trailing space
        // included, for example "sun sea ".
        if ( getKeywordString() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(KEYWORD_ID, IPTC_RECORD_NUM_02), getKeywordString());
        }
        if ( getContentLocCode() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CONTENT_LOC_CODE_ID, IPTC_RECORD_NUM_02), getContentLocCode());
        }
        if ( getContentLocName() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CONTENT_LOC_NAME_ID, IPTC_RECORD_NUM_02), getContentLocName());
        }
        if ( getReleaseDate() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(RELEASE_DATE_ID, IPTC_RECORD_NUM_02), getReleaseDate());
        }
        if ( getReleaseTime() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(RELEASE_TIME_ID, IPTC_RECORD_NUM_02), getReleaseTime());
        }
        if ( getExpirationDate() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(EXPIRATION_DATE_ID, IPTC_RECORD_NUM_02), getExpirationDate());
        }
        if ( getExpirationTime() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(EXPIRATION_TIME_ID, IPTC_RECORD_NUM_02), getExpirationTime());
        }
        if ( getSpecialInstructions() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(SPECIAL_INSTR_ID, IPTC_RECORD_NUM_02), getSpecialInstructions());
        }
        if ( getActionAdvised() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(ACTION_ADVISED_ID, IPTC_RECORD_NUM_02), getActionAdvised());
        }
        // The three reference lists are written as three separate columns. Their entries are still
        // space-joined strings.
        if ( getRefService() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(REFERENCE_SERVICE_ID, IPTC_RECORD_NUM_02), getRefService());
        }
        if ( getRefDate() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(REFERENCE_DATE_ID, IPTC_RECORD_NUM_02), getRefDate());
        }
        if ( getRefNum() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(REFERENCE_NUM_ID, IPTC_RECORD_NUM_02), getRefNum());
        }
        if ( getCreateDate() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CREATE_DATE_ID, IPTC_RECORD_NUM_02), getCreateDate());
        }
        if ( getCreateTime() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CREATE_TIME_ID, IPTC_RECORD_NUM_02), getCreateTime());
        }
        if ( getDigitalCreateDate() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(DIGITAL_CR_DATE_ID, IPTC_RECORD_NUM_02), getDigitalCreateDate());
        }
        if ( getDigitalCreateTime() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(DIGITAL_CR_TIME_ID, IPTC_RECORD_NUM_02), getDigitalCreateTime());
        }
        if ( getOrigProgram() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(ORIG_PROGRAM_ID, IPTC_RECORD_NUM_02), getOrigProgram());
        }
        if ( getOrigProgramVer() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(PROGRAM_VERSION_ID, IPTC_RECORD_NUM_02), getOrigProgramVer());
        }
        if ( getObjCycle() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(OBJ_CYCLE_ID, IPTC_RECORD_NUM_02), getObjCycle());
        }
        // The byline text stored in photographer is written under the column mapped for BYLINE_ID.
        if ( getPhotographer() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(BYLINE_ID, IPTC_RECORD_NUM_02), getPhotographer());
        }
        if ( getTitle() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(BYLINE_TITLE_ID, IPTC_RECORD_NUM_02), getTitle());
        }
        if ( getCity() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CITY_ID, IPTC_RECORD_NUM_02), getCity());
        }
        if ( getSubLocation() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(SUB_LOCATION_ID, IPTC_RECORD_NUM_02), getSubLocation());
        }
        if ( getState() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(STATE_ID, IPTC_RECORD_NUM_02), getState());
        }
        if ( getCountryCode() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(COUNTRY_LOC_CODE_ID, IPTC_RECORD_NUM_02), getCountryCode());
        }
        if ( getCountryName() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(COUNTRY_LOC_NAME_ID, IPTC_RECORD_NUM_02), getCountryName());
        }
        if ( getOtr() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(ORIG_TRANS_REF_ID, IPTC_RECORD_NUM_02), getOtr());
        }
        if ( getHeadline() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(HEADLINE_ID, IPTC_RECORD_NUM_02), getHeadline());
        }
        if ( getCredit() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CREDIT_ID, IPTC_RECORD_NUM_02), getCredit());
        }
        if ( getSource() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(SOURCE_ID, IPTC_RECORD_NUM_02), getSource());
        }
        if ( getCopyright() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(COPYRIGHT_ID, IPTC_RECORD_NUM_02), getCopyright());
        }
        if ( getContact() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CONTACT_ID, IPTC_RECORD_NUM_02), getContact());
        }
        // The caption written here is the converted text that setCaption stored.
        if ( getCaption() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CAPTION_ID, IPTC_RECORD_NUM_02), getCaption());
        }
        if ( getCaptionWriter() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(CAP_WRITER_ID, IPTC_RECORD_NUM_02), getCaptionWriter());
        }
        // updateValue never fills this field, so this column appears only after a direct
        // setRasterizedCap call.
        if ( getRasterizedCap() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(RASTERIZED_CAP_ID, IPTC_RECORD_NUM_02), getRasterizedCap());
        }
        // From here the ids are passed as their int values 130 to 202, not as signed bytes. The
        // mapper is looked up with the same numbers updateValue matched.
        if ( getImgType() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(IMAGE_TYPE_ID, IPTC_RECORD_NUM_02), getImgType());
        }
        if ( getImageOrientation() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(IMAGE_ORIENTATION_ID, IPTC_RECORD_NUM_02), getImageOrientation());
        }
        if ( getLanguageId() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(LANGUAGE_ID_ID, IPTC_RECORD_NUM_02), getLanguageId());
        }
        if ( getAudioType() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(AUDIO_TYPE_ID, IPTC_RECORD_NUM_02), getAudioType());
        }
        if ( getAudioSampleRate() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(AUDIO_SAMP_RATE_ID, IPTC_RECORD_NUM_02), getAudioSampleRate());
        }
        if ( getAudioSampleRes() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(AUDIO_SAMP_RES_ID, IPTC_RECORD_NUM_02), getAudioSampleRes());
        }
        if ( getAudioDuration() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(AUDIO_DURATION_ID, IPTC_RECORD_NUM_02), getAudioDuration());
        }
        if ( getAudioOutcue() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(AUDIO_OUTCUE_ID, IPTC_RECORD_NUM_02), getAudioOutcue());
        }
        if ( getObjDataPrvFrmt() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(OBJDATA_PRV_FRMT_ID, IPTC_RECORD_NUM_02), getObjDataPrvFrmt());
        }
        if ( getObjDataPrvFrmtVer() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(OBJDATA_PRV_FRMT_VER_ID, IPTC_RECORD_NUM_02), getObjDataPrvFrmtVer());
        }
        // objDataPrvData is written only if setObjDataPrvData was called, since updateValue
        // ignores id 202.
        if ( getObjDataPrvData() != null) {
            metaFile.writeColumnValue(mapper.getColumnName(OBJDATA_PRV_DATA_ID, IPTC_RECORD_NUM_02), getObjDataPrvData());
        }
        
    }
 
    @Override
    public boolean isMultiValueField(int fldIdInt) {
        // Returns true for exactly the thirteen ids whose setters append values. When a setter
        // changes between replacing and appending, this list has to change with it. Every id above
        // 127 falls to the default and returns false.
        switch (fldIdInt) {
            case OBJ_ATT_REF_ID:
            case SUBJECT_REF_ID:
            case SUP_CATEGORY_ID:
            case KEYWORD_ID:
            case CONTENT_LOC_CODE_ID:
            case CONTENT_LOC_NAME_ID:
            case REFERENCE_SERVICE_ID: // these go in sync
            case REFERENCE_DATE_ID:
            case REFERENCE_NUM_ID:
            // Byline and byline title are both lists, and their setters append like the others
            // here.
            case BYLINE_ID:
            case BYLINE_TITLE_ID:
            case CONTACT_ID:
            case CAP_WRITER_ID:
                return true;
            default:
                return false;
        }
    }

    // this will display all the fields contained in the class
    // this is useful for debugging
    @Override
    public void printAllFields() {
        // Prints every non-null field as "The value of name is value" on System.out. Unlike
        // hasData, it includes the inherited version, and it lists objName after editUpd rather
        // than in writeInfo's order.
        if ( version != null) {
            System.out.println( "The value of version is "+version);
        }
        if ( objTypeRef != null) {
            System.out.println( "The value of objTypeRef is "+objTypeRef);
        }
        if ( objAttRef != null) {
            System.out.println( "The value of objAttRef is "+objAttRef);
        }
        if ( editStatus != null) {
            System.out.println( "The value of editStatus is "+editStatus);
        }
        if ( editUpd != null) {
            System.out.println( "The value of editUpd is "+editUpd);
        }
        if ( objName != null) {
            System.out.println( "The value of objName is "+objName);
        }
        
        if ( urgency != null) {
            System.out.println( "The value of urgency is "+urgency);
        }
        if ( subjRef != null) {
            System.out.println( "The value of subjRef is "+subjRef);
        }
        if ( category != null) {
            System.out.println( "The value of category is "+category);
        }
        if ( supplementalCategory != null) {
            System.out.println( "The value of supplementalCategory is "+supplementalCategory);
        }
        if ( fixtureId != null) {
            System.out.println( "The value of fixtureId is "+fixtureId);
        }
        // Appending fields print with their trailing space, so "sun sea " shows as it is stored.
        if ( keywordString != null) {
            System.out.println( "The value of keywordString is "+keywordString);
        }
                
        if ( contentLocCode != null) {
            System.out.println( "The value of contentLocCode is "+contentLocCode);
        }
        if ( contentLocName != null) {
            System.out.println( "The value of contentLocName is "+contentLocName);
        }
        if ( releaseDate != null) {
            System.out.println( "The value of releaseDate is "+releaseDate);
        }
        if ( releaseTime != null) {
            System.out.println( "The value of releaseTime is "+releaseTime);
        }
        if ( expirationDate != null) {
            System.out.println( "The value of expirationDate is "+expirationDate);
        }
        
        if ( expirationTime != null) {
            System.out.println( "The value of expirationTime is "+expirationTime);
        }
        if ( specialInstructions != null) {
            System.out.println( "The value of specialInstructions is "+specialInstructions);
        }
        if ( actionAdvised != null) {
            System.out.println( "The value of actionAdvised is "+actionAdvised);
        }
        if ( refService != null) {
            System.out.println( "The value of refService is "+refService);
        }
        if ( refDate != null) {
            System.out.println( "The value of refDate is "+refDate);
        }
        if ( refNum != null) {
            System.out.println( "The value of refNum is "+refNum);
        }
        
        if ( digitalCreateDate != null) {
            System.out.println( "The value of digitalCreateDate is "+digitalCreateDate);
        }
        if ( digitalCreateTime != null) {
            System.out.println( "The value of digitalCreateTime is "+digitalCreateTime);
        }
        if ( origProgram != null) {
            System.out.println( "The value of origProgram is "+origProgram);
        }
        if ( origProgramVer != null) {
            System.out.println( "The value of origProgramVer is "+origProgramVer);
        }
        if ( objCycle != null) {
            System.out.println( "The value of objCycle is "+objCycle);
        }
        if ( createDate != null) {
            System.out.println( "The value of createDate is "+createDate);
        }
        
        if ( createTime != null) {
            System.out.println( "The value of createTime is "+createTime);
        }
        if ( photographer != null) {
            System.out.println( "The value of photographer is "+photographer);
        }
        if ( title != null) {
            System.out.println( "The value of title is "+title);
        }
        if ( city != null) {
            System.out.println( "The value of city is "+city);
        }
        if ( subLocation != null) {
            System.out.println( "The value of subLocation is "+subLocation);
        }
        if ( state != null) {
            System.out.println( "The value of state is "+state);
        }
                
        if ( countryCode != null) {
            System.out.println( "The value of countryCode is "+countryCode);
        }
        if ( countryName != null) {
            System.out.println( "The value of countryName is "+countryName);
        }
        if ( otr != null) {
            System.out.println( "The value of otr is "+otr);
        }
        if ( headline != null) {
            System.out.println( "The value of headline is "+headline);
        }
        if ( credit != null) {
            System.out.println( "The value of credit is "+credit);
        }
        if ( source != null) {
            System.out.println( "The value of source is "+source);
        }
       
        if ( copyright != null) {
            System.out.println( "The value of copyright is "+copyright);
        }
        if ( contact != null) {
            System.out.println( "The value of contact is "+contact);
        }
        if ( caption != null) {
            System.out.println( "The value of caption is "+caption);
        }
        if ( captionWriter != null) {
            System.out.println( "The value of captionWriter is "+captionWriter);
        }
        if ( rasterizedCap != null) {
            // rasterizedCap prints only after a direct setter call, as updateValue does not fill
            // it.
            System.out.println( "The value of rasterizedCap is "+rasterizedCap);
        }
        if ( imgType != null) {
            System.out.println( "The value of imgType is "+imgType);
        }
        if ( imageOrientation != null) {
            System.out.println( "The value of imageOrientation is "+imageOrientation);
        }
        
        if ( languageId != null) {
            System.out.println( "The value of languageId is "+languageId);
        }
        if ( audioType != null) {
            System.out.println( "The value of audioType is "+audioType);
        }
        if ( audioSampleRate != null) {
            System.out.println( "The value of audioSampleRate is "+audioSampleRate);
        }
        if ( audioSampleRes != null) {
            System.out.println( "The value of audioSampleRes is "+audioSampleRes);
        }
        if ( audioDuration != null) {
            System.out.println( "The value of audioDuration is "+audioDuration);
        }
        if ( audioOutcue != null) {
            System.out.println( "The value of audioOutcue is "+audioOutcue);
        }
        if ( objDataPrvFrmt != null) {
            System.out.println( "The value of objDataPrvFrmt is "+objDataPrvFrmt);
        }
        if ( objDataPrvFrmtVer != null) {
            System.out.println( "The value of objDataPrvFrmtVer is "+objDataPrvFrmtVer);
        }
        // objDataPrvData, like rasterizedCap, prints only if it was set directly.
        if ( objDataPrvData != null) {
            System.out.println( "The value of objDataPrvData is "+objDataPrvData);
        }
    }

    // resets all the internal fields except the version to null
    @Override
    public void reset() {
        // version is kept, so a value parsed earlier survives into the next item. Clearing the
        // appending fields matters: their setters test for null, and without reset a new item's
        // values would be joined onto the previous item's list.
        objTypeRef = null;
        objAttRef = null;
        editStatus = null;
        editUpd = null;
        objName = null;
        
        urgency = null;
        subjRef = null;
        category = null;
        supplementalCategory = null;
        fixtureId = null;
        keywordString = null;
                
        contentLocCode = null;
        contentLocName = null;
        releaseDate = null;
        releaseTime = null;
        expirationDate = null;
        
        expirationTime = null;
        specialInstructions = null;
        actionAdvised = null;
        refService = null;
        refDate = null;
        refNum = null;
        
        digitalCreateDate = null;
        digitalCreateTime = null;
        origProgram = null;
        origProgramVer = null;
        objCycle = null;
        createDate = null;
        
        createTime = null;
        photographer = null;
        title = null;
        city = null;
        subLocation = null;
        state = null;
                
        countryCode = null;
        countryName = null;
        otr = null;
        headline = null;
        credit = null;
        source = null;
       
        copyright = null;
        // caption and contact are cleared in the reverse of their declared order, which has no
        // effect since each is simply set to null.
        caption = null;
        contact = null;
        captionWriter = null;
        rasterizedCap = null;
        imgType = null;
        imageOrientation = null;
        
        languageId = null;
        audioType = null;
        audioSampleRate = null;
        audioSampleRes = null;
        audioDuration = null;
        audioOutcue = null;
        objDataPrvFrmt = null;
        objDataPrvFrmtVer = null;
        // After this line every field checked by hasData is null, so hasData returns false until a
        // setter runs again.
        objDataPrvData = null;
      }

    // it will return true if any of the fields inside this class are not null
    // it will return false if all are null
    @Override
    public boolean hasData() {
         // Returns at the first non-null field found, so the order of checks does not change the
         // result. version is not checked, so a record holding only a version reports no data.
         if ( objTypeRef != null) {
            return true;
        }
        if ( objAttRef != null) {
            return true;
        }
        if ( editStatus != null) {
            return true;
        }
        if ( editUpd != null) {
            return true;
        }
        if ( objName != null) {
            return true;
        }
        
         if ( urgency != null) {
            return true;
        }
        if ( subjRef != null) {
            return true;
        }
        if ( category != null) {
            return true;
        }
        if ( supplementalCategory != null) {
            return true;
        }
        if ( fixtureId != null) {
            return true;
        }
        if ( keywordString != null) {
            return true;
        }
                
        if ( contentLocCode != null) {
            return true;
        }
        if ( contentLocName != null) {
            return true;
        }
        if ( releaseDate != null) {
            return true;
        }
        if ( releaseTime != null) {
            return true;
        }
        if ( expirationDate != null) {
            return true;
        }
        
        if ( expirationTime != null) {
            return true;
        }
        if ( specialInstructions != null) {
            return true;
        }
        if ( actionAdvised != null) {
            return true;
        }
        if ( refService != null) {
            return true;
        }
        if ( refDate != null) {
            return true;
        }
        if ( refNum != null) {
            return true;
        }
        
        if ( digitalCreateDate != null) {
            return true;
        }
        if ( digitalCreateTime != null) {
            return true;
        }
        if ( origProgram != null) {
            return true;
        }
        if ( origProgramVer != null) {
            return true;
        }
        if ( objCycle != null) {
            return true;
        }
        if ( createDate != null) {
            return true;
        }
        
        if ( createTime != null) {
            return true;
        }
        if ( photographer != null) {
            return true;
        }
        if ( title != null) {
            return true;
        }
        if ( city != null) {
            return true;
        }
        if ( subLocation != null) {
            return true;
        }
        if ( state != null) {
            return true;
        }
                
        if ( countryCode != null) {
            return true;
        }
        if ( countryName != null) {
            return true;
        }
        if ( otr != null) {
            return true;
        }
        if ( headline != null) {
            return true;
        }
        if ( credit != null) {
            return true;
        }
        if ( source != null) {
            return true;
        }
       
        if ( copyright != null) {
            return true;
        }
        if ( contact != null) {
            return true;
        }
        if ( caption != null) {
            return true;
        }
        if ( captionWriter != null) {
            return true;
        }
        if ( rasterizedCap != null) {
            return true;
        }
        if ( imgType != null) {
            return true;
        }
        if ( imageOrientation != null) {
            return true;
        }
        
        if ( languageId != null) {
            return true;
        }
        if ( audioType != null) {
            return true;
        }
        if ( audioSampleRate != null) {
            return true;
        }
        if ( audioSampleRes != null) {
            return true;
        }
        if ( audioDuration != null) {
            return true;
        }
        if ( audioOutcue != null) {
            return true;
        }
        if ( objDataPrvFrmt != null) {
            return true;
        }
        if ( objDataPrvFrmtVer != null) {
            return true;
        }
        if ( objDataPrvData != null) {
            return true;
        }
          // Reached only when all the fields checked above are null.
          return false;
   }

    public String getObjTypeRef() {
        return objTypeRef;
    }

    /**
     * Replaces any earlier value, so if the dataset repeats, the last occurrence wins.
     */
    public void setObjTypeRef(String obj_type_ref) {
        this.objTypeRef = obj_type_ref;
    }

    public String getObjAttRef() {
        return objAttRef;
    }

    /**
     * The first value becomes the value plus a space, and later ones are added after it. For
     * example, "a" then "b" gives "a b ". After any call, the field is no longer null.
     */
    public void setObjAttRef(String obj_att_ref) {
        if ( objAttRef == null ) {
            this.objAttRef = obj_att_ref + " ";
        }
        else {
            this.objAttRef = objAttRef + obj_att_ref + " ";
        }
    }

    public String getEditStatus() {
        return editStatus;
    }

    public void setEditStatus(String edit_status) {
        this.editStatus = edit_status;
    }

    public String getEditUpd() {
        return editUpd;
    }

    public void setEditUpd(String edit_upd) {
        this.editUpd = edit_upd;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String obj_name) {
        // The object name keeps only the most recent value passed in.
        this.objName = obj_name;
    }

    public String getUrgency() {
        return urgency;
    }

    public void setUrgency(String urg) {
        // Urgency is stored as the string received; no range check or number parsing is done.
        this.urgency = urg;
    }

    public String getSubjRef() {
        return subjRef;
    }

    public void setSubjRef(String subj_ref) {
        // Same append pattern as setObjAttRef. Two subject references "x" and "y" give "x y ".
        if (subjRef == null) {
            this.subjRef = subj_ref + " ";
        }
        else {
            this.subjRef = subjRef + subj_ref + " ";
        }
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String cat) {
        // The category is single-valued here; a second call overwrites the first.
        this.category = cat;
    }

    public String getSupplementalCategory() {
        return supplementalCategory;
    }

    public void setSupplementalCategory(String supCat) {
        // Supplemental categories accumulate. "c1" then "c2" gives "c1 c2 ", and only reset clears
        // the list.
        if ( supplementalCategory == null ) {
            this.supplementalCategory = supCat + " ";
        }
        else {
            this.supplementalCategory = supplementalCategory + supCat + " ";
        }
    }

    public String getFixtureId() {
        return fixtureId;
    }

    public void setFixtureId(String fix_id) {
        this.fixtureId = fix_id;
    }

    public String getKeywordString() {
        return keywordString;
    }

    public void setKeywordString(String keystr) {
        // The null test picks the first-keyword case. After reset, the next keyword starts a fresh
        // list instead of joining the old one.
        if ( keywordString == null ) {
            keywordString = keystr + " ";
        }
        else {
            keywordString = keywordString + keystr + " ";
        }
    }

    public String getContentLocCode() {
        return contentLocCode;
    }

    public void setContentLocCode(String content_loc_code) {
        // Location codes are appended with a trailing space. One code "ABC" is stored as "ABC ".
        if ( contentLocCode == null ) {
            this.contentLocCode = content_loc_code + " ";
        }
        else {
            this.contentLocCode = contentLocCode + content_loc_code + " ";
        }
    }

    public String getContentLocName() {
        return contentLocName;
    }

    public void setContentLocName(String content_loc_name) {
        // Location names build a separate list from the codes. The nth name corresponds to the nth
        // code only if both arrived in the same order.
        if ( contentLocName == null ) {
            contentLocName = content_loc_name + " ";
        }
        else {
            contentLocName = contentLocName + content_loc_name + " ";
        }
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String rel_date) {
        // The date is stored as text, with no parsing or format check.
        this.releaseDate = rel_date;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String rel_time) {
        // The release time is kept as received, and a later value replaces it.
        this.releaseTime = rel_time;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String exp_date) {
        // Stored without parsing; a repeated dataset overwrites it.
        this.expirationDate = exp_date;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String exp_time) {
        this.expirationTime = exp_time;
    }

    public String getSpecialInstructions() {
        return specialInstructions;
    }

    public void setSpecialInstructions(String spInstr) {
        // Special instructions keep only the last value received.
        this.specialInstructions = spInstr;
    }

    public String getActionAdvised() {
        return actionAdvised;
    }

    public void setActionAdvised(String action_advised) {
        this.actionAdvised = action_advised;
    }

    public String getRefService() {
        return refService;
    }

    public void setRefService(String ref_service) {
        // Appends to the reference service list. Each call adds one entry and one space.
        if ( refService == null ) {
            this.refService = ref_service + " ";
        }
        else {
            this.refService = refService + ref_service + " ";
        }
    }

    public String getRefDate() {
        return refDate;
    }

    public void setRefDate(String ref_date) {
        // Appends to the reference date list, kept apart from the service and number lists.
        if ( refDate == null ) {
            this.refDate = ref_date + " ";
        }
        else {
            this.refDate = refDate + ref_date + " ";
        }
    }

    public String getRefNum() {
        return refNum;
    }

    public void setRefNum(String ref_num) {
        // Appends to the reference number list; "1" then "2" gives "1 2 ".
        if ( refNum == null ) {
            this.refNum = ref_num + " ";
        }
        else {
            this.refNum = refNum + ref_num + " ";
        }
    }

    public String getDigitalCreateDate() {
        return digitalCreateDate;
    }

    public void setDigitalCreateDate(String dig_cr_dt) {
        // The digital creation date is stored as given and replaced by later values.
        this.digitalCreateDate = dig_cr_dt;
    }

    public String getDigitalCreateTime() {
        return digitalCreateTime;
    }

    public void setDigitalCreateTime(String dig_cr_time) {
        this.digitalCreateTime = dig_cr_time;
    }

    public String getOrigProgram() {
        return origProgram;
    }

    public void setOrigProgram(String origPrg) {
        // The originating program keeps only its latest value.
        this.origProgram = origPrg;
    }
    
    public String getOrigProgramVer() {
        return origProgramVer;
    }

    public void setOrigProgramVer(String origPrgVer) {
        // The program version is stored separately from the program name, as its own dataset.
        this.origProgramVer = origPrgVer;
    }
    
    public String getObjCycle() {
        return objCycle;
    }

    public void setObjCycle(String obj_cycle) {
        this.objCycle = obj_cycle;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String crDt) {
        // The creation date is stored as raw text, and no date conversion takes place.
        this.createDate = crDt;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String crTm) {
        this.createTime = crTm;
    }

    public String getPhotographer() {
        return photographer;
    }

    public void setPhotographer(String phGrpher) {
        // Several bylines are joined into one string. "A" then "B" gives "A B ".
        if ( photographer == null ) {
            this.photographer = phGrpher + " ";
        }
        else {
            this.photographer = photographer + phGrpher + " ";
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String iptc_title) {
        // Byline titles append like bylines, into a separate list of their own.
        if ( title == null ) {
            this.title = iptc_title + " ";
        }
        else {
            this.title = title + iptc_title + " ";
        }
    }

    public String getCity() {
        return city;
    }

    public void setCity(String cty) {
        // The city is single-valued, so the last value wins.
        this.city = cty;
    }

    public String getSubLocation() {
        return subLocation;
    }

    public void setSubLocation(String sub_loc) {
        this.subLocation = sub_loc;
    }

    public String getState() {
        return state;
    }

    public void setState(String st) {
        this.state = st;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String ctry_code) {
        // The country code is stored as received, without validation.
        this.countryCode = ctry_code;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String ctry_nm) {
        this.countryName = ctry_nm;
    }

    public String getOtr() {
        return otr;
    }

    public void setOtr(String otr_) {
        // Stores the value of ORIG_TRANS_REF_ID, replacing any earlier one.
        this.otr = otr_;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String hline) {
        this.headline = hline;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit_) {
        this.credit = credit_;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source_) {
        this.source = source_;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String cpyrght) {
        this.copyright = cpyrght;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact_) {
        // Contacts accumulate with a trailing space after each value.
        if ( contact == null ) {
            this.contact = contact_ + " ";
        }
        else {
            this.contact = contact + contact_ + " ";
        }
    }

    public String getCaption() {
        // Returns the converted caption, or null if no caption was set since the last reset.
        return caption;
    }

    public void setCaption(String cap) {
        // A second caption replaces the first instead of appending, and it is converted as well.
        this.caption = IptcMetadata.replaceEntities(cap);  // these are xml reserved characters
    }

    public String getCaptionWriter() {
        return captionWriter;
    }

    public void setCaptionWriter(String capWr) {
        // Caption writers append, so "w1" then "w2" gives "w1 w2 ".
        if ( captionWriter == null ) {
            this.captionWriter = capWr + " ";
        }
        else {
            this.captionWriter = captionWriter + capWr + " ";
        }
    }

    public String getRasterizedCap() {
        return rasterizedCap;
    }

    public void setRasterizedCap(String ras_cap) {
        // The only way rasterizedCap gets a value, since updateValue skips id 125.
        this.rasterizedCap = ras_cap;
    }

    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType_) {
        // Filled from id 130 after the unsigned conversion in updateValue.
        this.imgType = imgType_;
    }

    public String getImageOrientation() {
        return imageOrientation;
    }
    
    public void setImageOrientation(String img_or) {
        // Filled from id 131; a later value replaces it.
        this.imageOrientation = img_or;
    }
    
    public String getLanguageId() {
        return languageId;
    }
    
    public void setLanguageId(String lang_id) {
        this.languageId = lang_id;
    }
    
    public String getAudioType() {
        return audioType;
    }
    
    public void setAudioType(String aud_type) {
        this.audioType = aud_type;
    }
    
    public String getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(String aud_sample_rate) {
        // The sample rate is stored as the string passed in, not as a number.
        this.audioSampleRate = aud_sample_rate;
    }

    public String getAudioSampleRes() {
        return audioSampleRes;
    }

    public void setAudioSampleRes(String aud_sample_res) {
        this.audioSampleRes = aud_sample_res;
    }

    public String getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(String aud_dur) {
        // The duration is kept as text, exactly as received.
        this.audioDuration = aud_dur;
    }

    public String getAudioOutcue() {
        return audioOutcue;
    }

    public void setAudioOutcue(String aud_outcue) {
        this.audioOutcue = aud_outcue;
    }
    
    public String getObjDataPrvFrmt() {
        return objDataPrvFrmt;
    }

    public void setObjDataPrvFrmt(String obj_data_prv_frmt) {
        // The preview format from id 200 keeps only its last value.
        this.objDataPrvFrmt = obj_data_prv_frmt;
    }
    
    public String getObjDataPrvFrmtVer() {
        return objDataPrvFrmtVer;
    }

    public void setObjDataPrvFrmtVer(String obj_data_prv_frmt_ver) {
        this.objDataPrvFrmtVer = obj_data_prv_frmt_ver;
    }
    
    public String getObjDataPrvData() {
        return objDataPrvData;
    }

    public void setObjDataPrvData(String obj_data_prv_data) {
        // The only way objDataPrvData gets a value, since updateValue ignores id 202.
        this.objDataPrvData = obj_data_prv_data;
    }
    
}
