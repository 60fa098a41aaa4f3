/*
 * Shared routines that convert metadata models and assets into the legacy UoiMetadata structures.
 * populateUoiMetadata is the main path. It builds common fields from the asset, fetches vocabulary
 * term assignments and link destinations through tasks, and resolves the field-to-legacy-id map.
 * It then fills category, node, link and user-group data. buildCategoryDataForModel maps each
 * category element to scalar or table data by legacy id and, when copying, looks up values by
 * element id, formatted by getValueAsString. Other helpers load an asset with thumbnail and
 * preview, build shortcuts, and load a deep-cloned model pruned to editable fields.
 */
package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.legacy.util.LegacyAssetUtil;
import com.eldanex.server.asset.links.task.RetrieveLinksTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.vocabulary.task.RetrieveTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.legacy.util.LegacyLinksUtil;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;
import com.eldanex.server.metadata.util.MetadataTaskUtils;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.vocabulary.entity.TermEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.CategoryData;
import evsara.uoi.engine.LinkData;
import evsara.uoi.engine.MasterFields;
import evsara.uoi.engine.MetaScalar;
import evsara.uoi.engine.MetaTable;
import evsara.uoi.engine.NodeData;
import evsara.uoi.engine.Shortcut;
import evsara.uoi.engine.UoiData;
import evsara.uoi.engine.UoiMetaCommonFields;
import evsara.uoi.engine.UoiMetadata;

/**
 * Due to the fact that there were so many shared methods between legacy methods
 * that deal with the UoiMetadata object, these are delegated here.
 * 
 **/
public final class LegacyMetaTaskHelper {

    private static final Log log = LogFactory.getLog(LegacyMetaTaskHelper.class);

    /**
     * Shared instance, used only to apply permission filtering to a loaded model entity.
     */
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils
	    .getInstance();

    private TaskRequest _request;

    private SecuritySession _session;

    /**
     * Sets only the master fields (null and zero parts) and an empty link-type array; every other
     * common field keeps the constructor's defaults.
     */
    protected static UoiMetaCommonFields getUoiMetaCommonFieldsForNullAsset() {
	UoiMetaCommonFields c = new UoiMetaCommonFields();
	c.setMasterFields(new MasterFields(null, null, 0l, null));
	c.setLinkTypes(new String[0]);
	return c;
    }

    /**
     * The order of checks matters: a domain value yields its display value, a Date yields the
     * legacy date format, and any other non-cascading value uses toString (an Integer 5 gives
     * "5"). A cascading value yields its field value cast to String. A null value or a null inner
     * value yields null.
     */
    protected static String getValueAsString(MetadataValue value) {
	String ret = null;
	if (value != null && value.getValue() != null) {
	    if (value.isDomainValue()) {
		ret = ((DomainValue) value.getValue()).getDisplayValue();
	    } else if (value.getValue() instanceof Date) {
		ret = LegacyDateUtil.formatMetadataDate((Date) value.getValue());
	    } else if (value.isCascadingDomainValue() == false
		    && value.getValue() instanceof CascadingDomainValue == false) {
		ret = value.getValue().toString();
	    } else if (value.isCascadingDomainValue()) {
		ret = (String) ((CascadingDomainValue) value.getValue()).getFieldValue();
	    }
	}
	return ret;
    }

    /**
     * Uses the passed asset array to extract the information and create a map of
     * the assets uuid to UoiMetaCommonFields as the map value.
     * 
     */
    protected static Map buildIdToUoiMetaCommonFieldsMap(AssetEntity[] assets) {

	log.trace(">>buildIdToUoiMetaCommonFieldsMap()");

	// Null array entries are skipped, so the map can hold fewer entries than the array; a repeated
	// asset id keeps the last entry.
	Map<Object,Object> ret = new HashMap<Object,Object>(assets.length);
	boolean debug = log.isDebugEnabled();
	for (int i = 0; i < assets.length; i++) {
	    if (assets[i] != null) {
		if (debug) {
		    log.debug("Processing asset " + assets[i].getAsset().getAssetId());
		}
		UoiMetaCommonFields common = new UoiMetaCommonFields();
		LegacyAssetUtil.fillUoiMetaCommonFields(common, assets[i]);
		ret.put(assets[i].getAsset().getAssetId(), common);
	    }
	}

	log.trace("<<buildIdToUoiMetaCommonFieldsMap()");

	return ret;
    }

    /**
     * Builds the object model used by the legacy framework. Basically it is
     * converting the model and the user entered data into terms that make sense
     * for legacy services.
     * 
     * @param model
     *                The model which contains metadata categories / fields and
     *                values. These will be the ones used to mirror to the legacy
     *                model.
     * @param copyValues
     *                If true, this method will use the populated metadata model
     *                to fill in the legacy model's values.
     * @return the category data filled with the populated values.
     */
    public static CategoryData[] buildCategoryDataForModel(MetadataModel model,
	    MetadataCollection modelValuesCollection, boolean copyValues,
	    Map idToLegacyIdMap)
	    throws BaseTeamsException {

	log.trace(">>buildCategoryData()");

	boolean debug = log.isDebugEnabled();

	MetadataCategory[] categories = model.getCategories();

	// One CategoryData per model category, in the model's category order.
	CategoryData[] data = new CategoryData[categories.length];
	for (int catIdx = 0; catIdx < categories.length; catIdx++) {

	    data[catIdx] = new CategoryData();
	    CategoryData cat = data[catIdx];
	    cat.setName(categories[catIdx].getName());
	    cat.setLegacyId(categories[catIdx].getLegacyId());
	    if (debug) {
		log.debug("Processing category with name " + cat.getName());
	    }
	    // Sized by the category's size(); each iterated element fills the next slot through
	    // fldIdx, in iterator order.
	    UoiData[] uoiData = new UoiData[categories[catIdx].size()];
	    cat.setUoiData(uoiData);

	    int fldIdx = 0;
	    Iterator elements = categories[catIdx].getMetadataElementIterator();
	    while (elements.hasNext()) {

		UoiData ud = new UoiData();
		MetadataElement element = (MetadataElement) elements.next();
		// Non-tabular fields become scalars; every other element is cast to MetadataTable.
		if (element.isField() && !element.isTabular()) {

		    // all fields will be scalar values
		    MetadataField field = (MetadataField) element;

		    String valueString;
		    if (copyValues) {
			// When copying, the value collection must be non-null and hold every model field by
			// id, otherwise ComponentMsg655374 is thrown.
			MetadataField valueField = (MetadataField) modelValuesCollection
				.findElementById(field.getId());
			if (valueField != null) {
			    valueString = getValueAsString(valueField
				    .getValue());
			} else {
			    throw new BaseTeamsException(
				    "ComponentMsg655374",
				    "Metadata field with id "
					    + field.getId()
					    + " was not found in the returned collection.");
			}
		    } else {
			// Without copying, scalars carry an empty string, not null.
			valueString = "";
		    }

		    // Every field needs a legacy id; one missing entry aborts the whole build with
		    // ComponentMsg655393.
		    Integer legacyId = (Integer) idToLegacyIdMap.get(field.getId());
		    if (legacyId != null) {
			ud.setScalarData(new MetaScalar(legacyId, valueString));
			if (debug) {
			    log.debug("Added scalar value "
				    + ud.getScalarData());
			}
		    } else {
			throw new BaseTeamsException(
				"ComponentMsg655393",
				"Unable to find legacy id for field id "
					+ field.getId()
					+ ". Verify your metadata configuration is correct.");
		    }
		} else {
		    // just assuming it is a table
		    log.debug("Processing table");
		    MetadataTable table = (MetadataTable) element;

		    MetaTable tableData = new MetaTable();

		    MetadataTableField[] tableFields = table
			    .getTableFields();
		    // promptIds is parallel to tableFields, so column i of the legacy table is table field
		    // i.
		    tableData.setPromptIds(new int[tableFields.length]);
		    for (int tableFldIdx = 0; tableFldIdx < tableFields.length; tableFldIdx++) {

			Integer legacyId = (Integer) idToLegacyIdMap.get(tableFields[tableFldIdx].getId());

			if (legacyId != null) {
			    tableData.getPromptIds()[tableFldIdx] = legacyId;
			    if (debug) {
				log.debug("Added table field "
					+ tableFields[tableFldIdx].getId()
					+ "(" + legacyId + ")");
			    }
			} else {
			    throw new BaseTeamsException(
				    "ComponentMsg655393",
				    "Unable to find legacy id for table field id "
					    + tableFields[tableFldIdx].getId()
					    + ". Verify your metadata configuration is correct.");
			}
		    }

		    // Rows are added only when copying; their column order follows the same tableFields
		    // order as promptIds.
		    if (copyValues) {
			populateTableValues(modelValuesCollection, tableData,
				tableFields);
		    }

		    ud.setTableData(tableData);
		}
		uoiData[fldIdx++] = ud;
	    }
	}

	log.trace("<<buildCategoryData()");
	return data;
    }

    /**
     * Asks the asset task to load thumbnail and keywords, and preview with the synopsis flag
     * false. Returns the first entity, or null when the task fails or has no result object.
     */
    public static AssetEntity retrieveAssetWithThumbnailAndPreview(AssetIdentifier assetId, TaskRequest request,
	    SecuritySession session)
	    throws BaseTeamsException {
	log.trace(">>retrieveAssetWithThumbnailAndPreview()");
	AssetEntity asset = null;

	// get the asset from the service
	AssetDataLoadRequest assetRequest = new AssetDataLoadRequest();
	assetRequest.setLoadThumbnailAndKeywords(true, true);
	assetRequest.setLoadPreviewAndSynopsis(true, false);
	TaskResult retrieveResult = new RetrieveAssetsAndDataTask(assetId
		.asAssetIdArray(), assetRequest).execute(request, session);
	if (retrieveResult.isResultSuccessful()
		&& retrieveResult.getResultObject() != null) {
	    // Only one id was requested, so only index 0 is read.
	    asset = ((AssetEntity[]) retrieveResult.getResultObject())[0];
	} else {
	    if (log.isInfoEnabled()) {
		log.info("No asset found: " + assetId);
	    }
	}

	log.trace("<<retrieveAssetWithThumbnailAndPreview()");

	return asset;
    }

    /**
     * A failed vocabulary task throws ComponentMsg131115. The list associated with the asset id is
     * returned as is, and buildNodeData treats null as no terms.
     */
    private static List retrieveAssignedTermEntityList(AssetEntity asset,
	    TaskRequest request, SecuritySession session)
	    throws BaseTeamsException {
	// get the vocabulary assignments for the asset
	TaskResult vocabResult = new RetrieveTermAssignmentsTask(asset
		.asArray()).execute(request, session);
	if (!vocabResult.isResultSuccessful()) {
	    throw new BaseTeamsException("ComponentMsg131115",
		    "Unable to retrieve vocabulary for asset "
			    + asset.getAsset().getAssetId());
	}

	AssetIdMap vocabMap = (AssetIdMap) vocabResult.getResultObject();
	return (List) vocabMap.getAssociatedObjectForAssetId(asset.getAsset()
		.getAssetId());
    }

    private static void populateTableValues(
	    MetadataCollection valuesCollection, MetaTable tableData,
	    MetadataTableField[] tableFields) throws BaseTeamsException {

	log.trace(">>populateTableValues()");

	boolean debug = log.isDebugEnabled();

	// find the appropriate table field and then get its values
	MetadataTableField[] valueTableFields = new MetadataTableField[tableFields.length];
	// All columns are resolved before any row is read, so a missing column fails with
	// ComponentMsg655374 without producing partial values.
	for (int i = 0; i < valueTableFields.length; i++) {
	    valueTableFields[i] = (MetadataTableField) valuesCollection
		    .findElementById(tableFields[i].getId());

	    if (valueTableFields[i] == null) {
		throw new BaseTeamsException("ComponentMsg655374",
			"Metadata field with id " + tableFields[i].getId()
				+ " was not found in the returned collection.");
	    }
	}
	// The row count comes from the first column, and every column is read at those same row
	// indices. For example, two columns with three rows in the first give a 3x2 string array.
	int rows = valueTableFields[0].getRowCount();
	String[][] rowValues = new String[rows][];

	for (int row = 0; row < rows; row++) {
	    String[] values = new String[valueTableFields.length];
	    for (int tableFldIdx = 0; tableFldIdx < valueTableFields.length; tableFldIdx++) {
		values[tableFldIdx] = getValueAsString(valueTableFields[tableFldIdx]
			.getValueAt(row));
		if (debug) {
		    log.debug("Set value " + values[tableFldIdx] + " for row "
			    + row + " and col" + tableFldIdx);
		}

	    }
	    rowValues[row] = values;
	}

	tableData.setValues(rowValues);
	log.trace("<<populateTableValues()");
    }

    /**
     * Order of work: status message, common fields, term assignments, links, legacy id map,
     * categories with values, nodes, links, then user groups. A failing term or link retrieval
     * throws before any category data is set.
     */
    public static void populateUoiMetadata(UoiMetadata assetMeta,
	    MetadataCollection metaValuesCollection, MetadataModel model,
	    AssetEntity asset, TaskRequest request, SecuritySession session)
	    throws BaseTeamsException {

	log.trace(">>populateUoiMetadata()");

	AssetIdentifier assetId = asset.getAsset().getAssetId();

	assetMeta.setStatMsg(new StatMsg(null, 0));

	// The single asset goes through the id map builder, and its common fields are then read back
	// by asset id.
	Map map = buildIdToUoiMetaCommonFieldsMap(asset.asArray());

	// there is no way that the element is going to be null. if so,
	// something went wrong with the service call and you could not retrieve the
	// asset data
	UoiMetaCommonFields common = (UoiMetaCommonFields) map
		.get(asset.getAsset().getAssetId());
	assetMeta.setCommonFields(common);
	List termEntityList = retrieveAssignedTermEntityList(asset, request,
		session);

	// get the links associated with the asset
	TaskResult linkResult = new RetrieveLinksTask(asset.asArray(),
		null, RetrieveLinksTask.RETRIEVE_LINK_DESTINATIONS).execute(request, session);
	if (!linkResult.isResultSuccessful()) {
	    throw new BaseTeamsException("ComponentMsg131116",
		    "Unable to retrieve links for asset " + assetId);
	}

	LinkEntity[] links = (LinkEntity[]) linkResult
		.getResultObject();

	// The legacy id map is keyed by the asset's own model id, while categories come from the
	// passed model, so every field of that model needs an entry here or the category build throws.
	Map idToLegacyIdMap = LegacyMetadataEntityStorageManager
		.getInstance().getFieldIdToLegacyIdMapForModel(
			asset.getAsset().getMetadataModelId(),
			request.getStorageContext());

	// create the category data with values
	assetMeta.setCategoryData(buildCategoryDataForModel(model,
		metaValuesCollection, true, idToLegacyIdMap));

	// add node data
	assetMeta.setNodeData(buildNodeData(termEntityList));

	// add link data
	assetMeta.setLinkData(buildLinkData(links));

	// add user groups assigned to asset
	List<String> assignedUserGroups = SecurityStorageManager
		.getInstance().retrieveAssignedUserGroupsList(
			asset.getAsset().getAssetId(),
			request.getStorageContext());

	String[] userGroups = null;

	// User groups stay null when no list comes back; otherwise the list is copied into an array.
	if (assignedUserGroups != null) {

	    userGroups = assignedUserGroups
		    .toArray(new String[assignedUserGroups.size()]);
	}
	assetMeta.setUserGroups(userGroups);
	log.trace("<<populateUoiMetadata()");
    }

    /**
     * One Shortcut per entity at the same index; an entity whose asset is null leaves a null slot
     * and logs a warning. The import date is always formatted, the update date only when present,
     * and the legacy model id becomes a string (12 gives "12").
     */
    public static Shortcut[] populateShortcuts(AssetEntity[] assetEntities, SecuritySession session) throws BaseTeamsException {
	log.trace(">>populateShortcut()");

	int len = assetEntities.length;
	Shortcut[] shortcuts = new Shortcut[len];

	for (int i = 0; i < len; i++) {
	    Asset asset = assetEntities[i].getAsset();

	    if (asset != null) {
		String createDate = LegacyDateUtil.formatMetadataDate(asset
			.getDateImported());
		String updateDate = null;
		if (asset.getDateLastUpdated() != null) {
		    updateDate = LegacyDateUtil.formatMetadataDate(asset
			    .getDateLastUpdated());
		}
		shortcuts[i] = new Shortcut(asset.getAssetId().asString(),
			asset.getName(), new Integer(asset
				.getLegacyModelId()).toString(), asset
				.getCreatorId().asString(), createDate,
			updateDate);

	    } else {
		log.warn("retrieved null asset");
	    }
	}
	log.trace("<<populateShortcut()");
	return shortcuts;
    }

    /**
     * A null link array gives an empty LinkData array; otherwise each entity is converted in
     * order.
     */
    private static LinkData[] buildLinkData(LinkEntity[] links) {
	log.trace(">>buildLinkData()");

	LinkData[] ret;
	if (links == null) {
	    ret = new LinkData[0];
	} else {
	    ret = new LinkData[links.length];
	    for (int i = 0; i < links.length; i++) {
		ret[i] = LegacyLinksUtil.createLinkDataFromLinkEntity(links[i]);
	    }
	}
	log.trace("<<buildLinkData()");
	return ret;
    }

    /**
     * A null list gives an empty array. The node id is Integer.parseInt of the term id string, so
     * term ids must be decimal integers within int range. The group is the term's facet id.
     */
    private static NodeData[] buildNodeData(List termEntityList) {
	log.trace(">>buildNodeData()");

	NodeData[] ret;
	if (termEntityList == null) {
	    ret = new NodeData[0];
	} else {
	    boolean debug = log.isDebugEnabled();
	    ret = new NodeData[termEntityList.size()];
	    int nodeCount = 0;
	    Iterator terms = termEntityList.iterator();
	    while (terms.hasNext()) {
		TermEntity term = (TermEntity) terms.next();
		NodeData node = new NodeData();
		node.setNodeId(Integer.parseInt(term.getTerm().getId()
			.asString()));
		// set the vocabulary id as the group id
		node.setGroup(term.getFacetId().intValue());
		node.setPath(term.getTerm().getPath());
		node.setDesc(term.getTerm().getName());
		node.setStatus(term.getTerm().getStatus());
		ret[nodeCount++] = node;
		if (debug) {
		    log.debug("Added node " + node);
		}
	    }
	}
	log.trace("<<buildNodeData()");
	return ret;
    }

    /**
     * Loads the model entity and drops the fields the session may not see.
     */
    public static MetadataModel retrieveMetadataModelWithOnlyEditableFields(
	    TeamsIdentifier modelId, TaskRequest request, SecuritySession session)
	    throws BaseTeamsException {
	log.trace(">>retrieveMetadataModelWithOnlyEditableFields()");
	MetadataModelEntity modelEntity = MetadataEntityStorageManager
		.getInstance().retrieveMetadataModelEntityById(
			request.getStorageContext(), modelId);

	// remove any non-permissible fields
	modelEntity = metadataTaskUtils.filterFieldsFromModel(modelEntity,
		request, session);

	log.debug("Got model");
	// now let's go ahead and filter fields from the model so that only
	// editable fields are included
	MetadataModel model = modelEntity.getModel();

	// clone the model first so that subsequent calls will be able to have
	// access to the complete collection
	model = MetadataUtils
		.createDeepClone(model);

	MetadataUtils.removeNonEditableFieldsFromCollection(model);

	// Runs after field removal, because removing non-editable fields can leave collections empty
	// that this step then prunes.
	MetadataUtils.removeEmptyCollectionsFromCollection(model);
	log.trace("<<retrieveMetadataModelWithOnlyEditableFields()");
	return model;
    }
}
