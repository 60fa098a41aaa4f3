/*
 * Declares, for callers inside the server, the same forty-one legacy operations as
 * LegacyAssetMetadataService. They cover metadata reads and saves, vocabulary edits, asset and
 * content locking, deletion, links, bulk edit and id-map lookups. Methods up to getPreviewFiles
 * take a TSecCtx, and those from deleteUoisForPos onward take a SecuritySession. Every method
 * throws BaseTeamsException, so an edit to one signature leaves the two interfaces unlike until it
 * is mirrored.
 */
package com.eldanex.asset.metadata.legacy.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import evsara.admin.security.TSecCtx;
import evsara.bulkedit.engine.BulkEditStatus;
import evsara.bulkedit.engine.PropertyRules;
import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.AssetsAndFields;
import evsara.uoi.engine.CategoryData;
import evsara.uoi.engine.CodeName;
import evsara.uoi.engine.ListPositions;
import evsara.uoi.engine.NodeData;
import evsara.uoi.engine.PreviewFiles;
import evsara.uoi.engine.Shortcut;
import evsara.uoi.engine.UoiContentData;
import evsara.uoi.engine.UoiManagement;
import evsara.uoi.engine.UoiMetaFields;
import evsara.uoi.engine.UoiMetaFieldsRequest;
import evsara.uoi.engine.UoiMetadata;
import evsara.uoi.engine.ViewInfo;
import evsara.uoi.engine.link.LinkEndpt;
import evsara.uoi.engine.link.LinkedItemsRequest;
import evsara.uoi.engine.link.SrcLinksReply;
import evsara.uoi.engine.link.SrcLinksRequest;
import evsara.uoi.engine.link.SrcRelation;
import java.util.Map;

/**
 * Local business interface of LegacyAssetMetadataBean (same methods as the remote one, called inside the server).
 */
public interface LegacyAssetMetadataServiceLocal
{
	/**
	 * Names the asset by a String, as the other TSecCtx methods mostly do, rather than by an
	 * AssetIdentifier.
	 */
	void saveFieldedMetadata(String uoiId, CategoryData uoiData, TSecCtx ctx) throws BaseTeamsException;

	UoiMetadata saveMetadata(String assetIdParm, UoiMetadata metadata, TSecCtx ctx) throws BaseTeamsException;

	/**
	 * Adding and removing vocabulary metadata take the same String id and NodeData array.
	 */
	void addVocabMetadata(String uoiId, NodeData[] nodes, TSecCtx ctx) throws BaseTeamsException;

	void removeVocabMetadata(String uoiId, NodeData[] nodes, TSecCtx ctx) throws BaseTeamsException;

	UoiMetadata retrieveAssetMetadata(String id, TSecCtx ctx) throws BaseTeamsException;

	/**
	 * Both field retrievals return UoiMetaFields arrays but take different request types, one of
	 * them keyed by AssetsAndFields.
	 */
	UoiMetaFields[] retrieveAssetMetadataFields(UoiMetaFieldsRequest request, TSecCtx ctx) throws BaseTeamsException;

	UoiMetaFields[] retrieveAssetMetadataFieldsForIds(AssetsAndFields request, TSecCtx ctx) throws BaseTeamsException;

	/**
	 * Each of the six lock and unlock methods below takes a String asset id and returns a StatMsg,
	 * with a separate unlock call for each kind of lock.
	 */
	StatMsg lockAssetAndContent(String assetId, TSecCtx ctx) throws BaseTeamsException;

	StatMsg unlockAssetAndContent(String assetId, TSecCtx ctx) throws BaseTeamsException;

	StatMsg lockAssetContent(String assetId, TSecCtx ctx) throws BaseTeamsException;

	StatMsg unlockAssetContent(String assetId, TSecCtx ctx) throws BaseTeamsException;

	StatMsg lockAssetMetadata(String assetId, TSecCtx ctx) throws BaseTeamsException;

	StatMsg unlockAssetMetadata(String assetId, TSecCtx ctx) throws BaseTeamsException;

	/**
	 * Returns a raw Map, so entries come back as Object and callers cast them, as with the other
	 * untyped Map returns here.
	 */
	Map getMetadataFieldIdToLegacyIdMapForModel(Integer modelId, TSecCtx ctx) throws BaseTeamsException;

	Map retrieveLegacyIdToPromptMap(TSecCtx ctx) throws BaseTeamsException;

	/**
	 * Takes a table name as a String and returns CodeName entries.
	 */
	CodeName[] getMetadataStatusCodes(String strTableName, TSecCtx ctx) throws BaseTeamsException;

	UoiMetadata retrieveEditableMetadataForModel(Integer modelId, TSecCtx ctx) throws BaseTeamsException;

	/**
	 * Both shortcut retrievals take only the context and return Shortcut arrays.
	 */
	Shortcut[] retrieveAllShortcuts(TSecCtx ctx) throws BaseTeamsException;

	Shortcut[] retrieveMembershipEditableShortcuts(TSecCtx ctx) throws BaseTeamsException;

	/**
	 * Takes a boolean lockMetadata beside the AssetIdentifier, unlike
	 * retrieveEditableMetadataForModel, which takes only a boxed Integer model id.
	 */
	UoiMetadata retrieveEditableMetadataForAsset(AssetIdentifier assetId, boolean lockMetadata, TSecCtx ctx) throws BaseTeamsException;

	PreviewFiles getPreviewFiles(AssetIdentifier assetId, TSecCtx ctx) throws BaseTeamsException;

	/**
	 * From here onward the security argument is a SecuritySession rather than a TSecCtx.
	 */
	UoiManagement deleteUoisForPos(ListPositions listPos, SecuritySession session) throws BaseTeamsException;

	/**
	 * Delete, undelete and purge each take and return a UoiManagement, as the content and version
	 * delete methods below also do.
	 */
	UoiManagement deleteUois(UoiManagement uoiManagement, SecuritySession session) throws BaseTeamsException;

	UoiManagement undeleteUois(UoiManagement uoiManagement, SecuritySession session) throws BaseTeamsException;

	UoiManagement purgeUois(UoiManagement uoiManagement, SecuritySession session) throws BaseTeamsException;

	/**
	 * Link reads take their own request types, while save, add and remove below share one
	 * SrcRelation argument.
	 */
	LinkEndpt[] getLinkedItems(LinkedItemsRequest linkRequest, SecuritySession session) throws BaseTeamsException;

	SrcLinksReply getSrcLinks(SrcLinksRequest request, SecuritySession session) throws BaseTeamsException;

	void saveLinkInfo(SrcRelation linkInfo, SecuritySession session) throws BaseTeamsException;

	void addLinkInfo(SrcRelation linkInfo, SecuritySession session) throws BaseTeamsException;

	void removeLinkInfo(SrcRelation linkInfo, SecuritySession session) throws BaseTeamsException;

	UoiContentData[] getUoiContentData(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a boxed Long set id and returns a ViewInfo.
	 */
	ViewInfo prepareSetForView(Long setId, SecuritySession session) throws BaseTeamsException;

	Map retrieveLegacyIdToModelIdMap(SecuritySession session) throws BaseTeamsException;

	Map retrieveLegacyIdToFieldIdMap(SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes an asset id array with PropertyRules and returns a BulkEditStatus.
	 */
	BulkEditStatus performBulkEdit(AssetIdentifier[] assetIds, PropertyRules pRules,SecuritySession session) throws BaseTeamsException;

	/**
	 * Unlike the raw maps above, this map is typed, from String keys to MetadataField.
	 */
	Map<String, MetadataField> getTableColumnToFieldMap(SecuritySession session) throws BaseTeamsException;

	UoiManagement contentDeleteUois(UoiManagement uoiManagement, SecuritySession session) throws BaseTeamsException;

	UoiManagement deleteUoisVersions(UoiManagement uoiManagement, SecuritySession session) throws BaseTeamsException;

	UoiManagement unDeleteUoisVersions(UoiManagement uoiManagement, SecuritySession session) throws BaseTeamsException;

	UoiManagement contentDeleteUoisVersions(UoiManagement uoiManagement, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a boxed Boolean, so the type allows null, and unboxing a null throws
	 * NullPointerException.
	 */
	Boolean isSelectiveDelete(AssetIdentifier assetID, SecuritySession session) throws BaseTeamsException;

}
