/*
 * Builds an empty, editable-only legacy metadata template for the legacy model id given at
 * construction. The legacy integer id is resolved to a model identifier, and an unknown id throws.
 * The model is loaded with only its editable fields and turned into category data without values,
 * so scalars hold "" and tables have no rows. Common fields get placeholder values, such as
 * version "0", no link types and zeroed master fields, and the result is returned as a TaskResult.
 * No parameter validation is done.
 */
package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.CategoryData;
import evsara.uoi.engine.MasterFields;
import evsara.uoi.engine.UoiMetaCommonFields;
import evsara.uoi.engine.UoiMetadata;

public final class LegacyGetEditableMetadataForModel extends TeamsTask<UoiMetadata> {

    private static final Log log = LogFactory.getLog(LegacyGetEditableMetadataForModel.class);

    private Integer _legacyModelId;

    public LegacyGetEditableMetadataForModel(Integer modelId) {
	_legacyModelId = modelId;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected TaskResult<UoiMetadata> executeTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	log.trace(">>executeTask()");

	// The storage map is keyed by the legacy Integer id and its values are cast to
	// TeamsIdentifier.
	TeamsIdentifier modelId = (TeamsIdentifier) LegacyMetadataEntityStorageManager
		.getInstance().retrieveLegacyIdToModelIdMap(
			request.getStorageContext()).get(_legacyModelId);

	// An unknown legacy id fails here, before any model is loaded.
	if (modelId == null) {
	    throw new BaseTeamsException("ComponentMsg655376",
		    "Invalid model id: " + _legacyModelId);
	}

	MetadataModel model = LegacyMetaTaskHelper
		.retrieveMetadataModelWithOnlyEditableFields(modelId, request,
			session);

	UoiMetadata meta = new UoiMetadata();

	Map idToLegacyIdMap = LegacyMetadataEntityStorageManager
		.getInstance().getFieldIdToLegacyIdMapForModel(modelId,
			request.getStorageContext());
	// A null collection is acceptable only because copyValues is false, so the collection is never
	// read.
	CategoryData[] catData = LegacyMetaTaskHelper
		.buildCategoryDataForModel(model, null, false, idToLegacyIdMap);
	meta.setCategoryData(catData);

	// just fill in the basic data
	UoiMetaCommonFields common = new UoiMetaCommonFields();

	// The common fields carry the legacy integer id passed in, not the resolved identifier.
	common.setModelId(_legacyModelId);
	common.setUoiId(null);
	common.setLogicalUoiId(null);
	common.setVersion("0");
	common.setAssetName(null);
	common.setContentState(null);
	common.setContentStateDate(null);
	common.setContentStateUserId(null);
	common.setContentType(null);
	common.setTheme(null);
	common.setLinkTypes(new String[0]);
	common.setMasterFields(new MasterFields(null, null, 0l, null));
	common.setProperties(0);
	common.setThumbnailLoc(null);
	common.setScreenresLoc(null);
	meta.setCommonFields(common);
	meta.setStatMsg(new StatMsg(null, 0));

	TaskResult<UoiMetadata> result = new TaskResult<UoiMetadata>();
	result.setResultObject(meta);
	log.trace("<<executeTask()");
	return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) {
    }
}
