/*
 * Static helpers for the transformation code. Two of them build an asset event and publish it
 * through EventPublisher: one when an asset is converted on import, listing the source and
 * rendition names, and one for a transformation, naming the transformer and MIME type. The third
 * loads a single asset entity by id through a retrieval task. A Jackson mapper is set up once when
 * the class loads.
 */
package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformationUtil {

	private static final Log log = LogFactory.getLog(TransformationUtil.class);
	private static ObjectMapper MAPPER = null;
	
	static {
		// The static block runs once per class load, so every caller shares this one configured
		// mapper.
		MAPPER = new ObjectMapper();
		MAPPER.setPropertyNamingStrategy(PropertyNamingStrategy.LOWER_CAMEL_CASE);
		// Properties keep lower camel case names, and null-valued properties are left out of the
		// serialized JSON.
		MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}
	
	/**
	 * Builds an INFO event at level 5, with a "From" entry holding the asset name and one "To"
	 * entry for each output that is present. "To" is used as the key for every output, so the data
	 * list can hold up to five entries under the same key.
	 */
	public static void sendAssetConvertedImportEvent(Asset asset, ImportTransformationResult transResult,
			SecuritySession session) throws BaseTeamsException {
		Event event = new Event(EventConstants.EventContextType.INFO, 5,EventConstants.ASSET_IMPORT_CONVERSION_STATUS_EVENT_ID);
		event.setObjectType("ASSET");
		event.setObjectId(asset.getAssetId().asString());
		event.setObjectName(asset.getName());
		event.setMessage("Asset is being converted on Import");

		List<NameValue> dataList = new ArrayList<NameValue>();
		dataList.add(new NameValue("From", asset.getName()));
		// transResult may be null, and then no text-content entry is added.
		if (transResult != null && transResult.getTextContentFile() != null) {
			dataList.add(new NameValue("To", transResult.getTextContentFile().getName()));
		}
		// Each rendition is checked on its own, so an asset with only a thumbnail adds exactly one
		// "To" entry here.
		if (asset.getRenditionContent() != null) {
			if (asset.getRenditionContent().getThumbnailContent() != null) {
				dataList.add(new NameValue("To", asset.getRenditionContent().getThumbnailContent().getName()));
			}
			if (asset.getRenditionContent().getPreviewContent() != null) {
				dataList.add(new NameValue("To", asset.getRenditionContent().getPreviewContent().getName()));
			}
			if (asset.getRenditionContent().getPdfPreviewContent() != null) {
				dataList.add(new NameValue("To", asset.getRenditionContent().getPdfPreviewContent().getName()));
			}
			if (asset.getRenditionContent().getPreview3DContent() != null) {
				dataList.add(new NameValue("To", asset.getRenditionContent().getPreview3DContent().getName()));
			}

		}
		event.setData(dataList);

		EventPublisher.sendTeamsEvent(event, false, session);

	}
	
	public static void sendTransformationEvent(Asset asset, TeamsIdentifier eventId, String transformerId,
			String mimeType, SecuritySession session) throws BaseTeamsException {

		log.trace(">>sendTransformationEvent()");

		/*
		 * Create the event to send
		 */
		Event[] events = new Event[1];
		// The transformer id and MIME type go into the event's name-value pairs, not into its data
		// list.
		NameValue[] nv = { new NameValue("TRANSFORMER_ID", transformerId), new NameValue("MIMETYPE", mimeType) };
		Event event = new Event(EventConstants.EventContextType.TRANSFOMATION, 5,
				eventId, nv);
		event.setObjectType("ASSET");
		event.setObjectName(asset.getName());
		event.setObjectId(asset.getAssetId().asString());
		events[0] = event;

		/*
		 * Send the events
		 */
		EventPublisher.sendTeamsEvents(events, false, session);

		log.trace("<<sendTransformationEvent()");
	}
	
	public static AssetEntity retrieveAsset(String assetId, AssetDataLoadRequest dataRequest,TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>retrieveAsset()");

		// The single id is wrapped in an array because the retrieval task takes an array of ids.
		AssetIdentifier[] assetIdArray = new AssetIdentifier(assetId).asAssetIdArray();

		RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(assetIdArray, dataRequest);
		TaskResult< AssetEntity[]> result =  retrTask.execute(request, session);
		AssetEntity[] assetEntities = result.getResultObject();

		log.trace("<<retrieveAsset()");
		// Only the first entity is returned; an empty result array throws
		// ArrayIndexOutOfBoundsException.
		return assetEntities[0];
	}
	
}
