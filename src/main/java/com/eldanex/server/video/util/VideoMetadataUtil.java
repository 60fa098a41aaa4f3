/*
 * Reads and builds video metadata for assets by running metadata and content-info retrieval tasks
 * under a caller's TaskRequest and SecuritySession. The instance path is load: it fetches a small
 * fixed field set, reads the content subtype, and resolves either a clip (its SMPTE in/out plus
 * its parent id) or a whole video (the given id, no range), then checks that the range is either
 * fully set or fully empty. The getters expose what the last load stored, so they must be read
 * after load. The static helpers read typed field values, look up the master content's mime type
 * and slash-normalised path, turn VideoData into a collection of internal fields, turn a
 * collection back into master or proxy VideoData, and fetch metadata for a clip's parent or an
 * asset entity.
 */
package com.eldanex.server.video.util;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.video.VideoData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance carries the state of one load call in three fields; every other method is static and
 * touches none of that state, so it can be called without an instance.
 */
public class VideoMetadataUtil {

    private static final Log log = LogFactory.getLog(VideoMetadataUtil.class);

    //metadata field ids

    private static final TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[]{
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID,
            MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE
    };

    /**
     * Default field set for retrieveClipMetadataFromParent when the caller names no fields, and
     * the fixed set for the static retrieveVideoMetadata overload. It mixes identifiers from the
     * common MetadataFieldConstants and from the video package's class of the same name, and it
     * includes every proxy field that createProxyVideoDataFromMetadataCollection reads, so a
     * collection fetched with it can feed that converter.
     */
    private static final TeamsIdentifier[] VIDEO_ASSET_REQUIRED_METADATA_FIELDS = new TeamsIdentifier[]{
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DURATION_SMPTE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_MSEC,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_MSEC,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DURATION_MSEC,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_STANDARD,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_LOC,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_OFFSET,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_LOC,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_MIME_TYPE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_OFFSET,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DIGITAL_ESSENCE_TYPE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAME_HEIGHT,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAME_WIDTH,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_BIT_RATE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CODEC,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CODEC_NAME,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_VIDEO_TRACKS,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_CODEC_NAME,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_PROFILE_NAME,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_RATE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_SIZE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_AUDIO_TRACKS,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CONTENT_SOURCE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE_ID,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_DIGITAL_ESSENCE_LOCATION,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_DIGITAL_ESSENCE_TYPE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_FRAME_HEIGHT,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_FRAME_WIDTH,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_BIT_RATE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_ASPECT_RATIO,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_VIDEO_CODEC,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_VIDEO_CODEC_NAME,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_NUMBER_VIDEO_TRACKS,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_CODEC_NAME,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_PROFILE_NAME,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_SAMPLE_RATE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_SAMPLE_SIZE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_NUMBER_AUDIO_TRACKS,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_VIDEO_CONTENT_SOURCE,
            com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_FRAME_RATE,
    };


    /**
     * SMPTE in value of the clip resolved by the last load; set to null when the asset is a whole
     * video.
     */
    private String smpteIn = null;
    /**
     * SMPTE out value of the clip resolved by the last load; null for a whole video, and
     * validateSmpteRange only lets it be null together with smpteIn.
     */
    private String smpteOut = null;
    /**
     * Identifier of the whole video after load: the parent built from the clip's parent id for a
     * CLIP, or the identifier passed to load for a WHOLE asset.
     */
    private AssetIdentifier assetId = null;

    /**
     * Null before load runs; if load throws after the CLIP branch has assigned the range, the
     * values assigned so far remain here.
     */
    public String getSmpteIn() {
        return smpteIn;
    }

    /**
     * Paired with getSmpteIn; after a successful load both are null or both are non-null.
     */
    public String getSmpteOut() {
        return smpteOut;
    }

    /**
     * For a clip this is not the id passed to load but the parent built from the clip's parent id
     * field, so callers get the whole video to play from.
     */
    public AssetIdentifier getAssetId() {
        return assetId;
    }


    /**
     * Loads the smpte range and the whole video asset id for a clip or whole video asset.
     */
    public void load(AssetIdentifier assetId, TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
        // Rejected up front with an unchecked exception, before any task runs, rather than with
        // the BaseTeamsException used for data problems.
        if (assetId == null) {
            throw new IllegalArgumentException("assetId cannot be null");
        }
        // The guard keeps the string concatenation from running when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("assetId = " + assetId);
        }

        MetadataCollection videoMetadataCollection = null;

        // The private retrieveVideoMetadata throws unless the collection holds exactly as many
        // elements as the four fields it asked for, so the lookups below each find their field.
        videoMetadataCollection = retrieveVideoMetadata(assetId, taskRequest, securitySession);

        // getStringValueFromMetadataCollection throws only when the field itself is missing; a
        // field stored with a null value comes back as null and is handled just below.
        String contentSubtype = VideoMetadataUtil.getStringValueFromMetadataCollection(
                videoMetadataCollection,
                MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE
        );

        // A null subtype gets the same message key as an unknown one, so callers see one "not a
        // video asset" error for both.
        if (contentSubtype == null) {
            throw new BaseTeamsException(
                    "message.error.video.not.video.asset",
                    "the content subtype is not a video type. the content subtype is null."
            );
        }


        // The match is exact and case-sensitive, so a subtype such as "clip" falls through to the
        // final else and throws; calling equals on contentSubtype is possible here because null
        // was rejected above.
        if (contentSubtype.equals("CLIP")) {
            log.debug("this is a clip video");
            // Either SMPTE value may be null here; a mismatch is only caught by validateSmpteRange
            // at the end of load.
            smpteIn = VideoMetadataUtil.getStringValueFromMetadataCollection(
                    videoMetadataCollection,
                    MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE
            );
            smpteOut = VideoMetadataUtil.getStringValueFromMetadataCollection(
                    videoMetadataCollection,
                    MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE
            );

            // The clip's parent id is stored as a string; it is wrapped below so getAssetId
            // returns the parent rather than the clip.
            String parentUoiId = VideoMetadataUtil.getStringValueFromMetadataCollection(
                    videoMetadataCollection,
                    MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID
            );
            // this.assetId is needed because the parameter of the same name shadows the field.
            this.assetId = new AssetIdentifier(parentUoiId);

        } else if (contentSubtype.equals("WHOLE")) {
            log.debug("this is a whole video");
            // Resetting the range matters when one instance is reused: without it a WHOLE load
            // after a CLIP load would keep the clip's in and out values.
            smpteIn = null;
            smpteOut = null;
            // For a whole video the asset passed in is itself the whole video, so it is stored
            // unchanged.
            this.assetId = assetId;

        } else {
            // Any subtype other than CLIP or WHOLE is treated as a non-video asset, with the
            // offending value in the message.
            throw new BaseTeamsException(
                    "message.error.video.not.video.asset",
                    "the content subtype is not a video type. value = [" + contentSubtype + "]"
            );
        }

        // Only the CLIP branch can fail here; the WHOLE branch sets both values to null, which
        // passes. A clip whose in and out are both null also passes.
        validateSmpteRange(smpteIn, smpteOut);
    }


    /**
     * makes sure that if one of smpte in, out is set, then both must be set too
     */
    private void validateSmpteRange(String smpteIn, String smpteOut) throws BaseTeamsException {
        // Case in = null, out = "01:00:10:00": the error map carries both values, with SMPTE_IN
        // holding null, which a HashMap accepts.
        if (smpteIn == null && smpteOut != null) {
            Map errorMap = new HashMap();
            errorMap.put("SMPTE_IN", smpteIn);
            errorMap.put("SMPTE_OUT", smpteOut);
            throw new BaseTeamsException(
                    "message.error.video.invalid.smpte.range",
                    "smpte in cannot be null if smpte out is not null",
                    errorMap
            );
        }
        // Mirror case, in = "01:00:00:00" and out = null; when both are null or both are set,
        // neither branch throws.
        if (smpteOut == null && smpteIn != null) {
            Map errorMap = new HashMap();
            errorMap.put("SMPTE_IN", smpteIn);
            errorMap.put("SMPTE_OUT", smpteOut);
            throw new BaseTeamsException
                    (
                            "message.error.video.invalid.smpte.range",
                            "smpte out cannot be null if smpte in is not null",
                            errorMap
                    );
        }
    }

    /**
     * Fetches only the four fields in metadataFieldIds for a single asset and insists that all are
     * present; the static overload below takes an AssetEntity and applies none of these checks.
     */
    private MetadataCollection retrieveVideoMetadata(
            AssetIdentifier assetId,
            TaskRequest taskRequest,
            SecuritySession securitySession
    ) throws BaseTeamsException {

        log.trace(">>retrieveVideoMetadata()");

        if (log.isDebugEnabled()) {
            log.debug("getting metadata for assetId = " + assetId.asString());
        }

        MetadataCollection metadataCollection = null;

        // asAssetIdArray turns the single id into the array form the task takes; metadataFieldIds
        // names the parent id, content subtype and SMPTE start and end fields.
        RetrieveMetadataTask task = new RetrieveMetadataTask(assetId.asAssetIdArray(), metadataFieldIds);
        TaskResult taskResult = task.execute(taskRequest, securitySession);

        // A failed task becomes a BaseTeamsException here, so load never reads a partial result.
        if (!taskResult.isResultSuccessful()) {
            throw new BaseTeamsException(
                    "message.error.video.retrieving.metadata",
                    "RetrieveMetadataTask was unsuccessful"
            );
        }

        // Here the map comes from getResultDetails().getResultObject(), while the content-info
        // helpers below call getResultObject() on the result directly.
        AssetIdMap assetIdMetadataCollectionMap = (AssetIdMap) taskResult.getResultDetails().getResultObject();

        // The map is keyed by asset id, so the same id that was requested is used to pull this
        // asset's collection out.
        metadataCollection = (MetadataCollection) assetIdMetadataCollectionMap.getAssociatedObjectForAssetId(assetId);
        // No entry for the asset means the task returned nothing for it.
        if (metadataCollection == null) {
            throw new BaseTeamsException(
                    "message.error.video.data.not.found",
                    "couldn't find metadata for asset id = " + assetId.asString()
            );
        }

        log.debug("m/d collection size = " + metadataCollection.size());
        // An empty collection is reported with its own message before the count check, though both
        // share the same message key.
        if (metadataCollection.size() <= 0) {
            throw new BaseTeamsException(
                    "message.error.video.data.not.found",
                    "couldn't find any video metadata for asset id = " + assetId.asString()
            );
        }
        //all of the requested metadata fields must be present
        if (metadataCollection.size() != metadataFieldIds.length) {
            // The collection must hold exactly as many elements as metadataFieldIds has entries,
            // four; for example a collection of three elements throws even if the content subtype
            // is among them.
            throw new BaseTeamsException(
                    "message.error.video.data.not.found",
                    "couldn't find all video metadata for asset id = " + assetId.asString()
            );
        }

        log.trace("<<retrieveVideoMetadata()");

        // The returned collection has passed the success, presence, non-empty and exact-count
        // checks, which load relies on for its field lookups.
        return metadataCollection;
    }


    /**
     * Looks a field up by id and unboxes its value as an Integer. A missing field throws
     * BaseTeamsException; a value that is not an Integer raises ClassCastException, and a null
     * value a NullPointerException on unboxing.
     */
    public static int getIntValueFromMetadataCollection(MetadataCollection p_metadataCollection, TeamsIdentifier p_metadataFieldId)
            throws BaseTeamsException {

        // The element returned by the lookup is cast to MetadataField because only fields carry a
        // value.
        MetadataField l_metadataField = (MetadataField) p_metadataCollection.findElementById(p_metadataFieldId);

        // A missing field becomes a data-not-found error naming the field id.
        if (l_metadataField == null) {

            throw new BaseTeamsException
                    (
                            "message.error.video.data.not.found",
                            "expected field not found in MetadataCollection: " + p_metadataFieldId.toString()
                    );
        }

        MetadataValue metadataFieldValue = l_metadataField.getValue();
        // The cast plus assignment to int unboxes the value, so this line is where a wrong type or
        // null shows up.
        int l_value = (Integer) metadataFieldValue.getValue();

        return l_value;
    }


    /**
     * String counterpart of getIntValueFromMetadataCollection; unlike the int version, a stored
     * null value is returned as null instead of failing, which load depends on for its null
     * subtype check.
     */
    public static String getStringValueFromMetadataCollection(MetadataCollection metadataCollection, TeamsIdentifier metadataFieldId) throws BaseTeamsException {


        // Same lookup and cast as the int reader; the field id is also used to name the missing
        // field in the error.
        MetadataField metadataField = (MetadataField) metadataCollection.findElementById(metadataFieldId);

        if (metadataField == null) {
            throw new BaseTeamsException(
                    "message.error.video.data.not.found",
                    "expected field not found in MetadataCollection: " + metadataFieldId.toString()
            );
        }

        MetadataValue metadataFieldValue = metadataField.getValue();
        // A value that is not a String raises ClassCastException here.
        String stringValue = (String) metadataFieldValue.getValue();

        return stringValue;
    }


    /**
     * Runs a content-info task for the asset and returns the mime type of its master content.
     * createMetadataCollection calls it after buildRepositoryRelativePath, and each call runs its
     * own task.
     */
    public static String retrieveMimeType(AssetIdentifier videoAssetId, TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {

        // The empty default is overwritten by the master content's mime type before the method
        // returns.
        String mimeType = "";

        RetrieveAssetContentInfoTask retrieveAssetContentInfoTask = new RetrieveAssetContentInfoTask(videoAssetId);
        TaskResult taskResult = retrieveAssetContentInfoTask.execute(taskRequest, securitySession);
        // A failed task is reported with the generic default message key rather than a
        // video-specific one.
        if (!taskResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve content for assets");
        }
        // The result object is an AssetIdMap keyed by asset id; the entry for the requested asset
        // holds its AssetContentInfo.
        AssetIdMap assetMap = (AssetIdMap) taskResult.getResultObject();
        AssetContentInfo assetContentInfo = (AssetContentInfo) assetMap.getAssociatedObjectForAssetId(videoAssetId);
        // Only the master content is consulted; other content held in AssetContentInfo is ignored
        // here.
        ContentInfo masterContentInfo = assetContentInfo.getMasterContent();

        mimeType = masterContentInfo.getMimeType();

        return mimeType;
    }


    /**
     * Runs the same content-info task as retrieveMimeType and returns the master content path with
     * every backslash turned into a forward slash, for example "media\clips\a.mov" becomes
     * "media/clips/a.mov".
     */
    public static String buildRepositoryRelativePath(AssetIdentifier videoAssetId, TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {

        RetrieveAssetContentInfoTask retrieveAssetContentInfoTask = new RetrieveAssetContentInfoTask(videoAssetId);
        TaskResult taskResult = retrieveAssetContentInfoTask.execute(taskRequest, securitySession);
        if (!taskResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve content for assets");
        }
        AssetIdMap assetMap = (AssetIdMap) taskResult.getResultObject();
        AssetContentInfo assetContentInfo = (AssetContentInfo) assetMap.getAssociatedObjectForAssetId(videoAssetId);
        ContentInfo masterContentInfo = assetContentInfo.getMasterContent();
        // The master content path is the only input to the slash conversion below.
        String masterLocation = masterContentInfo.getContentPath();

        //Replace backslashes with forward slashes
        StringBuilder pathBuffer = new StringBuilder(masterLocation);

        // Each character is replaced in place one for one, so the length never changes and the
        // loop bound stays valid while it runs.
        for (int i=0; i<pathBuffer.length(); i++) {
            if (pathBuffer.charAt(i) == '\\') {
                pathBuffer.setCharAt(i, '/');
            }
        }

        // A path with no backslashes comes back with the same characters it went in with.
        return pathBuffer.toString();
    }


    /**
     * Builds a new collection of internal video fields from VideoData, the master content path and
     * mime type, and a reference number from the storage manager, then adds the ipvProxyName,
     * standard and content source fields only when VideoData has non-empty values for them.
     */
    public static MetadataCollection createMetadataCollection(AssetIdentifier videoAssetId, VideoData videoData, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        // This call and the next each execute their own content-info task against the same asset.
        String repositoryRelativePath = buildRepositoryRelativePath(videoAssetId, request , session);
        String mimeType = retrieveMimeType(videoAssetId, request, session);
        // The number comes from the VideoAssetStorageManager singleton for the request's storage
        // context and is written below to both the video reference field and the video URLs
        // reference field.
        long videoReferenceNumber = VideoAssetStorageManager.getInstance().retrieveGeneratedVideoReference(request.getStorageContext());
        MetadataCollection metadataCollection = new MetadataCollection();

        {
            // Each field follows the same three steps: create it with its identifier, wrap the
            // VideoData value in a MetadataValue, and add it to the collection.
            MetadataField aspectRatio = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_ASPECT_RATIO);
            aspectRatio.setValue(new MetadataValue(videoData.getAspectRatio()));
            metadataCollection.addMetadataElement(aspectRatio);

            MetadataField audioCodecName = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_AUDIO_CODEC_NAME);
            // The value from getAudioCodec is stored under the audio codec name field; the proxy
            // converter reads its audio codec name field back through setAudioCodec.
            audioCodecName.setValue(new MetadataValue(videoData.getAudioCodec()));
            metadataCollection.addMetadataElement(audioCodecName);

            MetadataField audioProfileName = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_AUDIO_PROFILE_NAME);
            audioProfileName.setValue(new MetadataValue(videoData.getAudioProfileName()));
            metadataCollection.addMetadataElement(audioProfileName);

            MetadataField audioSampleSize = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_AUDIO_SAMPLE_SIZE);
            // int getters are boxed with Integer.valueOf so MetadataValue receives an object;
            // frame rate is boxed as Float and the reference number as Long further down.
            audioSampleSize.setValue(new MetadataValue(Integer.valueOf(videoData.getAudioSampleSize())));
            metadataCollection.addMetadataElement(audioSampleSize);

            MetadataField audioSampleRate = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_AUDIO_SAMPLE_RATE);
            audioSampleRate.setValue(new MetadataValue(Integer.valueOf(videoData.getAudioSampleRate())));
            metadataCollection.addMetadataElement(audioSampleRate);

            MetadataField bitRate = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_BIT_RATE);
            bitRate.setValue(new MetadataValue(Integer.valueOf(videoData.getBitRate())));
            metadataCollection.addMetadataElement(bitRate);

            MetadataField digitalEssenceType = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_DIGITAL_ESSENCE_TYPE);
            digitalEssenceType.setValue(new MetadataValue(videoData.getDigitalEssenceType()));
            metadataCollection.addMetadataElement(digitalEssenceType);

            MetadataField frameHeight = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_FRAME_HEIGHT);
            frameHeight.setValue(new MetadataValue(Integer.valueOf(videoData.getFrameHeight())));
            metadataCollection.addMetadataElement(frameHeight);

            MetadataField frameWidth = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_FRAME_WIDTH);
            frameWidth.setValue(new MetadataValue(Integer.valueOf(videoData.getFrameWidth())));
            metadataCollection.addMetadataElement(frameWidth);

            MetadataField frameRate = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_FRAME_RATE);
            // Frame rate is the one float value; it is boxed as Float, and the converters read
            // such values back with getFloatValue.
            frameRate.setValue(new MetadataValue(Float.valueOf(videoData.getFrameRate())));
            metadataCollection.addMetadataElement(frameRate);

            MetadataField numAudioTracks = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_NUMBER_AUDIO_TRACKS);
            numAudioTracks.setValue(new MetadataValue(Integer.valueOf(videoData.getNumAudioTracks())));
            metadataCollection.addMetadataElement(numAudioTracks);

            MetadataField numVideoTracks = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_NUMBER_VIDEO_TRACKS);
            numVideoTracks.setValue(new MetadataValue(Integer.valueOf(videoData.getNumVideoTracks())));
            metadataCollection.addMetadataElement(numVideoTracks);

            MetadataField videoCodec = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_VIDEO_CODEC);
            videoCodec.setValue(new MetadataValue(videoData.getVideoCodec()));
            metadataCollection.addMetadataElement(videoCodec);

            MetadataField videoCodecName = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_VIDEO_CODEC_NAME);
            videoCodecName.setValue(new MetadataValue(videoData.getVideoCodecName()));
            metadataCollection.addMetadataElement(videoCodecName);

            MetadataField videoContentSource = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_VIDEO_CONTENT_SOURCE);
            videoContentSource.setValue(new MetadataValue(videoData.getVideoContentSource()));
            metadataCollection.addMetadataElement(videoContentSource);

            MetadataField videoReferenceId = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_VIDEO_REFERENCE_ID);
            // This is the reference id carried in VideoData, separate from the generated reference
            // number used in the next two fields.
            videoReferenceId.setValue(new MetadataValue(videoData.getVideoReferenceId()));
            metadataCollection.addMetadataElement(videoReferenceId);

            MetadataField videoReference = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_VIDEO_REFERENCE);
            // Both reference fields get the same generated number, so they always agree within one
            // collection.
            videoReference.setValue(new MetadataValue(Long.valueOf(videoReferenceNumber)));
            metadataCollection.addMetadataElement(videoReference);

            MetadataField videoUrlVideoReference = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_VIDEO_URLS_VIDEO_REFERENCE);
            videoUrlVideoReference.setValue(new MetadataValue(Long.valueOf(videoReferenceNumber)));
            metadataCollection.addMetadataElement(videoUrlVideoReference);

            MetadataField masterLocation = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_MASTER_LOCATION);
            // The master location and the lo-res location both receive the same slash-normalised
            // master path.
            masterLocation.setValue(new MetadataValue(repositoryRelativePath));
            metadataCollection.addMetadataElement(masterLocation);

            MetadataField loResLocation = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
            loResLocation.setValue(new MetadataValue(repositoryRelativePath));
            metadataCollection.addMetadataElement(loResLocation);

            MetadataField masterMimeType = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_MASTER_OBJ_MIME_TYPE);
            // The master and lo-res mime type fields both receive the master content's mime type.
            masterMimeType.setValue(new MetadataValue(mimeType));
            metadataCollection.addMetadataElement(masterMimeType);

            MetadataField proxyMimeType = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_MIME_TYPE);
            proxyMimeType.setValue(new MetadataValue(mimeType));
            metadataCollection.addMetadataElement(proxyMimeType);

            MetadataField loResOffset = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_OFFSET_MSEC);
            // One offset value from VideoData feeds both the lo-res and the master offset fields.
            loResOffset.setValue(new MetadataValue(Integer.valueOf(videoData.getOffset())));
            metadataCollection.addMetadataElement(loResOffset);

            MetadataField masterOffset = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_MASTER_OFFSET_MSEC);
            masterOffset.setValue(new MetadataValue(Integer.valueOf(videoData.getOffset())));
            metadataCollection.addMetadataElement(masterOffset);

            // add the content subtype field to the metadata collection.
            MetadataField contentSubtype = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__INTERNAL_CONTENT_SUBTYPE);
            // The subtype written here is the literal "WHOLE", the same string load compares
            // against to pick the whole-video branch.
            contentSubtype.setValue(new MetadataValue("WHOLE"));
            metadataCollection.addMetadataElement(contentSubtype);
        }

        // Add IPV Proxy name
        if (videoData.getIpvProxyName() != null && videoData.getIpvProxyName().length() > 0) {
            // Added only when ipvProxyName is non-null and non-empty, so an empty name leaves the
            // field out instead of storing "".
            MetadataField ipvProxyName = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__INTERNAL_IPV_PROXY_NAME);
            ipvProxyName.setValue(new MetadataValue(videoData.getIpvProxyName()));
            metadataCollection.addMetadataElement(ipvProxyName);
        }

        // Standard is written under the common VIDEO_STANDARD identifier rather than one of the
        // internal video identifiers used above, and only when it is non-empty.
        if (videoData.getStandard() != null && videoData.getStandard().length() > 0) {
            MetadataField stardard = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_STANDARD);
            stardard.setValue(new MetadataValue(videoData.getStandard()));
            metadataCollection.addMetadataElement(stardard);
        }

        // The content source field is added last.
        if (videoData.getContentSource() != null && !videoData.getContentSource().equals("")) {
            // The empty-string test matches the length checks above; null or "" leaves the content
            // source field out.
            MetadataField contentSource = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SOURCE);
            contentSource.setValue(new MetadataValue(videoData.getContentSource()));
            metadataCollection.addMetadataElement(contentSource);
        }

        // The caller receives a new collection; nothing is stored on any asset by this method.
        return metadataCollection;
    }


    /**
     * Builds VideoData from the proxy fields of a collection. Each field is applied only if it is
     * present, is a MetadataField, and holds a non-null value; otherwise the VideoData keeps
     * whatever new VideoData() set, so absent fields never raise an error.
     */
    public static VideoData createProxyVideoDataFromMetadataCollection(MetadataCollection metadataCollection) {

        log.debug("<<< createProxyVideoDataFromMetadataCollection");

        MetadataElement proxyDigitalEssenceType;
        MetadataValue metadataValue;
        MetadataElement proxyFrameHeight;
        MetadataElement proxyFrameRate;
        MetadataElement proxyFrameWidth;
        MetadataElement proxyBitRate;
        MetadataElement proxyAspectRatio;
        MetadataElement proxyVideoCodec;
        MetadataElement proxyVideoCodecName;
        MetadataElement proxyNumVideoTracks;
        MetadataElement proxyAudioCodecName;
        MetadataElement proxyAudioProfileName;
        MetadataElement proxyAudioSampleRate;
        MetadataElement proxyAudioSampleSize;
        MetadataElement proxyNumAudioTracks;
        MetadataElement proxyVideoContentSource;

        // Starts from a fresh VideoData, so any property not found in the collection keeps its
        // constructor default.
        VideoData proxyData = new VideoData();

        //digital essence type
        proxyDigitalEssenceType = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_DIGITAL_ESSENCE_TYPE);

        // The instanceof test also rejects null, and it skips elements that are not fields, which
        // carry no value.
        if (proxyDigitalEssenceType != null && proxyDigitalEssenceType instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyDigitalEssenceType).getValue();
            // Both a missing MetadataValue and one wrapping null skip the setter, so a stored null
            // never overwrites the default.
            if (metadataValue != null && metadataValue.getValue() != null) {
                // String fields are read with getStringValue, int fields with getIntValue, and
                // frame rate with getFloatValue.
                proxyData.setDigitalEssenceType(metadataValue.getStringValue());
            }
        }

        //frame height
        proxyFrameHeight = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_FRAME_HEIGHT);

        if (proxyFrameHeight != null && proxyFrameHeight instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyFrameHeight).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // Frame height is read as an int, matching the Integer boxing
                // createMetadataCollection applies to frame height.
                proxyData.setFrameHeight(metadataValue.getIntValue());
            }
        }

        //frame rate
        proxyFrameRate = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_FRAME_RATE);

        if (proxyFrameRate != null && proxyFrameRate instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyFrameRate).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // Frame rate goes through getFloatValue, the same float form
                // createMetadataCollection stores with Float.valueOf.
                proxyData.setFrameRate(metadataValue.getFloatValue());
            }
        }

        //frame width
        proxyFrameWidth = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_FRAME_WIDTH);

        if (proxyFrameWidth != null && proxyFrameWidth instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyFrameWidth).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setFrameWidth(metadataValue.getIntValue());
            }
        }

        //bit rate
        proxyBitRate = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_BIT_RATE);

        if (proxyBitRate != null && proxyBitRate instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyBitRate).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setBitRate(metadataValue.getIntValue());
            }
        }

        //aspect ratio
        proxyAspectRatio = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_ASPECT_RATIO);

        if (proxyAspectRatio != null && proxyAspectRatio instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyAspectRatio).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setAspectRatio(metadataValue.getStringValue());
            }
        }

        //video codec
        proxyVideoCodec = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_VIDEO_CODEC);

        if (proxyVideoCodec != null && proxyVideoCodec instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyVideoCodec).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setVideoCodec(metadataValue.getStringValue());
            }
        }

        //video codec name
        proxyVideoCodecName = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_VIDEO_CODEC_NAME);

        if (proxyVideoCodecName != null && proxyVideoCodecName instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyVideoCodecName).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setVideoCodecName(metadataValue.getStringValue());
            }
        }

        //number video tracks
        proxyNumVideoTracks = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_NUMBER_VIDEO_TRACKS);

        if (proxyNumVideoTracks != null && proxyNumVideoTracks instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyNumVideoTracks).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setNumVideoTracks(metadataValue.getIntValue());
            }
        }

        //audio codec name
        proxyAudioCodecName = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_CODEC_NAME);

        if (proxyAudioCodecName != null && proxyAudioCodecName instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyAudioCodecName).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // The proxy audio codec name field is mapped onto setAudioCodec, the counterpart
                // of getAudioCodec feeding the audio codec name field in createMetadataCollection.
                proxyData.setAudioCodec(metadataValue.getStringValue());
            }
        }

        //audio profile name
        proxyAudioProfileName = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_PROFILE_NAME);

        if (proxyAudioProfileName != null && proxyAudioProfileName instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyAudioProfileName).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setAudioProfileName(metadataValue.getStringValue());
            }
        }

        //audio sample size
        proxyAudioSampleSize = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_SAMPLE_SIZE);

        if (proxyAudioSampleSize != null && proxyAudioSampleSize instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyAudioSampleSize).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setAudioSampleSize(metadataValue.getIntValue());
            }
        }

        //audio sample rate
        proxyAudioSampleRate = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_AUDIO_SAMPLE_RATE);

        if (proxyAudioSampleRate != null && proxyAudioSampleRate instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyAudioSampleRate).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setAudioSampleRate(metadataValue.getIntValue());
            }
        }

        //number audio tracks
        proxyNumAudioTracks = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_NUMBER_AUDIO_TRACKS);

        if (proxyNumAudioTracks != null && proxyNumAudioTracks instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyNumAudioTracks).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                proxyData.setNumAudioTracks(metadataValue.getIntValue());
            }
        }

        //video content source
        proxyVideoContentSource = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_VIDEO_CONTENT_SOURCE);

        if (proxyVideoContentSource != null && proxyVideoContentSource instanceof MetadataField) {
            metadataValue = ((MetadataField) proxyVideoContentSource).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // Proxy video content source maps to setVideoContentSource; the proxy digital
                // essence location field, although in the required field list, is not read here.
                proxyData.setVideoContentSource(metadataValue.getStringValue());
            }
        }

        log.debug(">>> createProxyVideoDataFromMetadataCollection");

        // Properties not mapped above, such as the SMPTE values, stay at their defaults in the
        // returned proxy VideoData.
        return proxyData;
    }


    /**
     * Master counterpart of the proxy converter: same presence, type and null checks per field,
     * but it reads the SMPTE start, end and duration, the reference id and content source, the
     * standard, and the master technical fields. Missing fields are skipped rather than reported.
     */
    public static VideoData copyMasterMetadata(MetadataCollection metadataCollection) throws BaseTeamsException {

        log.debug("<<< copyVideoMetadata");

        MetadataElement videoAssetStartSmpte;
        MetadataElement videoAssetEndSmpte;
        MetadataElement videoAssetDurationSmpte;
        MetadataElement videoAssetVideoReferenceId;
        MetadataElement videoAssetVideoContentSource;

        MetadataElement videoParentAssetStandard;
        MetadataElement videoParentAssetVideoFrameRate;
        MetadataElement videoParentAssetVideoFrameWidth;
        MetadataElement videoParentAssetVideoFrameHeight;
        MetadataElement videoParentAssetVideoBitRate;
        MetadataElement videoParentAssetVideoCodec;
        MetadataElement videoParentAssetVideoCodecName;
        MetadataElement videoParentAssetDigitalEssenceType;
        MetadataElement videoParentAssetAspectRatio;
        MetadataElement videoParentAssetNumVideoTracks;
        MetadataElement videoParentAssetAudioCodecName;
        MetadataElement videoParentAssetAudioProfileName;
        MetadataElement videoParentAssetAudioSampleRate;
        MetadataElement videoParentAssetAudioSampleSize;
        MetadataElement videoParentAssetNumAudioTracks;
        MetadataValue metadataValue;

        // Fresh VideoData, so only properties found below are overwritten.
        VideoData masterVideoData = new VideoData();

        //video start smpte
        videoAssetStartSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE);

        if (videoAssetStartSmpte != null && videoAssetStartSmpte instanceof MetadataField) {
            metadataValue = ((MetadataField) videoAssetStartSmpte).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // The SMPTE strings are copied as stored; no check pairs start with end the way
                // validateSmpteRange does in load.
                masterVideoData.setStartSmpte(metadataValue.getStringValue());
            }
        }

        //video end smpte
        videoAssetEndSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE);

        if (videoAssetEndSmpte != null && videoAssetEndSmpte instanceof MetadataField) {
            metadataValue = ((MetadataField) videoAssetEndSmpte).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setEndSmpte(metadataValue.getStringValue());
            }
        }

        //video asset duration smpte
        videoAssetDurationSmpte = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DURATION_SMPTE);

        if (videoAssetDurationSmpte != null && videoAssetDurationSmpte instanceof MetadataField) {
            metadataValue = ((MetadataField) videoAssetDurationSmpte).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setDurationSmpte(metadataValue.getStringValue());
            }
        }

        //video asset reference id
        videoAssetVideoReferenceId = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE_ID);

        if (videoAssetVideoReferenceId != null && videoAssetVideoReferenceId instanceof MetadataField) {
            metadataValue = ((MetadataField) videoAssetVideoReferenceId).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setVideoReferenceId(metadataValue.getStringValue());
            }
        }

        //video asset content source
        videoAssetVideoContentSource = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CONTENT_SOURCE);

        if (videoAssetVideoContentSource != null && videoAssetVideoContentSource instanceof MetadataField) {
            metadataValue = ((MetadataField) videoAssetVideoContentSource).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setVideoContentSource(metadataValue.getStringValue());
            }
        }

        //video parent asset standard
        videoParentAssetStandard = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_STANDARD);

        if (videoParentAssetStandard != null && videoParentAssetStandard instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetStandard).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setStandard(metadataValue.getStringValue());
            }
        }

        //video parent asset frame rate
        videoParentAssetVideoFrameRate = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);

        if (videoParentAssetVideoFrameRate != null && videoParentAssetVideoFrameRate instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetVideoFrameRate).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // Frame rate comes from the common VIDEO_FRAMERATE identifier and is read as a
                // float.
                masterVideoData.setFrameRate(metadataValue.getFloatValue());
            }
        }

        //video parent asset frame width
        videoParentAssetVideoFrameWidth = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_WIDTH);

        // Frame width and height are looked up with identifiers from the common
        // MetadataFieldConstants, while the remaining technical fields use the video package's
        // class.
        if (videoParentAssetVideoFrameWidth != null && videoParentAssetVideoFrameWidth instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetVideoFrameWidth).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setFrameWidth(metadataValue.getIntValue());
            }
        }

        //video parent asset frame height
        videoParentAssetVideoFrameHeight = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_HEIGHT);

        if (videoParentAssetVideoFrameHeight != null && videoParentAssetVideoFrameHeight instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetVideoFrameHeight).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setFrameHeight(metadataValue.getIntValue());
            }
        }

        //video parent asset bit rate
        videoParentAssetVideoBitRate = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_BIT_RATE);

        if (videoParentAssetVideoBitRate != null && videoParentAssetVideoBitRate instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetVideoBitRate).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // Bit rate, like the track counts and sample values below, is read with
                // getIntValue.
                masterVideoData.setBitRate(metadataValue.getIntValue());
            }
        }

        //video parent asset video codec
        videoParentAssetVideoCodec = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CODEC);

        if (videoParentAssetVideoCodec != null && videoParentAssetVideoCodec instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetVideoCodec).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setVideoCodec(metadataValue.getStringValue());
            }
        }

        //video parent asset video codec name
        videoParentAssetVideoCodecName = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CODEC_NAME);

        if (videoParentAssetVideoCodecName != null && videoParentAssetVideoCodecName instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetVideoCodecName).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setVideoCodecName(metadataValue.getStringValue());
            }
        }

        //video parent asset digital essence type
        videoParentAssetDigitalEssenceType = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DIGITAL_ESSENCE_TYPE);

        if (videoParentAssetDigitalEssenceType != null && videoParentAssetDigitalEssenceType instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetDigitalEssenceType).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setDigitalEssenceType(metadataValue.getStringValue());
            }
        }

        //video parent asset aspect ratio
        videoParentAssetAspectRatio = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO);

        if (videoParentAssetAspectRatio != null && videoParentAssetAspectRatio instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetAspectRatio).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setAspectRatio(metadataValue.getStringValue());
            }
        }

        //video parent asset number video tracks
        videoParentAssetNumVideoTracks = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_VIDEO_TRACKS);

        if (videoParentAssetNumVideoTracks != null && videoParentAssetNumVideoTracks instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetNumVideoTracks).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setNumVideoTracks(metadataValue.getIntValue());
            }
        }

        //video parent asset audio codec name
        videoParentAssetAudioCodecName = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_CODEC_NAME);

        if (videoParentAssetAudioCodecName != null && videoParentAssetAudioCodecName instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetAudioCodecName).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setAudioCodec(metadataValue.getStringValue());
            }
        }

        //video parent asset audio profile name
        videoParentAssetAudioProfileName = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_PROFILE_NAME);

        if (videoParentAssetAudioProfileName != null && videoParentAssetAudioProfileName instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetAudioProfileName).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setAudioProfileName(metadataValue.getStringValue());
            }
        }

        //video parent asset audio sample rate
        videoParentAssetAudioSampleRate = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_RATE);

        if (videoParentAssetAudioSampleRate != null && videoParentAssetAudioSampleRate instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetAudioSampleRate).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setAudioSampleRate(metadataValue.getIntValue());
            }
        }

        //video parent asset audio sample size
        videoParentAssetAudioSampleSize = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_SIZE);

        if (videoParentAssetAudioSampleSize != null && videoParentAssetAudioSampleSize instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetAudioSampleSize).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                masterVideoData.setAudioSampleSize(metadataValue.getIntValue());
            }
        }

        //video parent asset number audio tracks
        videoParentAssetNumAudioTracks = metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_AUDIO_TRACKS);

        if (videoParentAssetNumAudioTracks != null && videoParentAssetNumAudioTracks instanceof MetadataField) {
            metadataValue = ((MetadataField) videoParentAssetNumAudioTracks).getValue();
            if (metadataValue != null && metadataValue.getValue() != null) {
                // Number of audio tracks is the last master field copied.
                masterVideoData.setNumAudioTracks(metadataValue.getIntValue());
            }
        }

        log.debug(">>> copyVideoMetadata");

        // The returned VideoData holds only master values; proxy fields are left for
        // createProxyVideoDataFromMetadataCollection.
        return masterVideoData;
    }


    /**
     * Fetches the given fields (all VIDEO_ASSET_REQUIRED_METADATA_FIELDS when fieldIds is null or
     * empty) of a clip's parent video; returns null if the parent has no metadata.
     */
    public static MetadataCollection retrieveClipMetadataFromParent(AssetIdentifier parentAssetId, List<TeamsIdentifier> fieldIds,
            TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Checked before building the field array, so a null parent fails without running any
        // task.
        if (parentAssetId == null) {
            throw new IllegalArgumentException("parentAssetId cannot be null");
        }
        // Null or empty fieldIds selects the whole required field list; a list of two ids becomes
        // a two-element array, so only those two fields are fetched.
        TeamsIdentifier[] requestedFields = (fieldIds == null || fieldIds.isEmpty())
                ? VIDEO_ASSET_REQUIRED_METADATA_FIELDS
                : fieldIds.toArray(new TeamsIdentifier[fieldIds.size()]);

        RetrieveMetadataTask task = new RetrieveMetadataTask(parentAssetId.asAssetIdArray(), requestedFields);
        TaskResult taskResult = task.execute(request, session);
        // A failed task is turned into an exception naming the parent id, unlike the null map case
        // below, which returns null.
        if (!taskResult.isResultSuccessful()) {
            throw new BaseTeamsException(
                    "message.error.video.retrieving.metadata",
                    "RetrieveMetadataTask was unsuccessful for parent asset id = " + parentAssetId.asString()
            );
        }

        // Here the result object is read straight from the TaskResult, as in the content-info
        // helpers.
        AssetIdMap assetIdMap = (AssetIdMap) taskResult.getResultObject();
        if (assetIdMap == null) {
            return null;
        }
        // The parent's collection is returned as the task produced it, with no size or
        // completeness check, so callers must handle absent fields themselves.
        return (MetadataCollection) assetIdMap.getAssociatedObjectForAssetId(parentAssetId);
    }


    /**
     * Static overload taking an AssetEntity: always requests the full required field list and
     * returns the collection for the entity's asset id. Unlike the private overload, the result
     * object is read directly, with no isResultSuccessful test or size check.
     */
    public static MetadataCollection retrieveVideoMetadata(AssetEntity assetEntity, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>> retrieveVideoMetadata");

        RetrieveMetadataTask retrieveMetadata = new RetrieveMetadataTask(assetEntity, VIDEO_ASSET_REQUIRED_METADATA_FIELDS);

        // The generic AssetIdMap<MetadataCollection> type lets the lookup below return a
        // MetadataCollection without a cast.
        AssetIdMap<MetadataCollection> assetIdMap = retrieveMetadata.execute(request, session).getResultObject();

        //Retrieve metadata of the original master asset.
        MetadataCollection metadataCollection = assetIdMap.getAssociatedObjectForAssetId(assetEntity.getAsset().getAssetId());

        // The guard keeps the debug call from running when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Retrieved video metadata fields of original asset.");
        }

        log.trace("<<< retrieveVideoMetadata");

        // The collection for the asset id taken from assetEntity.getAsset() is returned as
        // fetched.
        return metadataCollection;
    }


}
