/*
 * Declares the in-process form of the configuration service with the same methods and signatures
 * as MetadataConfigurationService, so local callers edit pending configuration through the same
 * calls. Edits go through per-kind save and delete methods suffixed WIP, while
 * revertMetadataConfigurationsWIP, validateMetadataConfigurationsWIP and
 * applyMetadataConfigurationsWIP act on all pending edits at once. Reads return arrays for whole
 * collections and single objects for lookups by TeamsIdentifier, and each method takes a
 * SecuritySession and declares BaseTeamsException.
 */
package com.eldanex.metadata.admin.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CategoryEditPermission;
import com.eldanex.metadata.DomainEditPermission;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.metadata.MetaTableEditPermission;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataFieldEditPermission;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.ModelEditPermission;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataDatatype;
import com.eldanex.metadata.admin.MetadataEdittype;
import com.eldanex.metadata.admin.ModelObjectType;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import java.util.List;

/**
 * Local business interface of MetadataConfigurationBean: the metadata configuration work in progress (models, categories, fields, tables, domains, cascading groups) and its validation and application.
 */
public interface MetadataConfigurationServiceLocal {

	/**
	 * Two booleans follow the session positionally, forceLoadFromDB then loadCategories, so a
	 * swapped call still compiles.
	 */
	MetadataModel[] retrieveAllMetadataModels(SecuritySession session, boolean forceLoadFromDB, boolean loadCategories) throws BaseTeamsException;

	MetadataModel retrieveMetadataModelById(SecuritySession session, TeamsIdentifier modelId, boolean forceLoadFromDB) throws BaseTeamsException;

	/**
	 * isNew is the caller's statement of whether the model is new; the same flag appears on each
	 * save method with the WIP suffix, map saves included.
	 */
	void saveMetadataModelWIP(SecuritySession session, MetadataModel model, boolean isNew) throws BaseTeamsException;

	/**
	 * Deletion needs only the identifier, not the model object, unlike the save call.
	 */
	void deleteMetadataModelByIdWIP(SecuritySession session, TeamsIdentifier modelId) throws BaseTeamsException;

	/**
	 * The model-category and category-field maps are read as whole arrays only; this interface has
	 * no by-id read for them.
	 */
	MetadataModelCategoryMap[] retrieveModelCategoryMap(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException;

	/**
	 * The modelId is a String here, although models are read by TeamsIdentifier elsewhere in this
	 * interface.
	 */
	void saveModelCategoryMapWIP(SecuritySession session, String modelId, MetadataModelCategoryMap[] modelCategoryMap, boolean isNew) throws BaseTeamsException;

	MetadataCategoryFieldMap[] retrieveCategoryFieldMap(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException;

	void saveCategoryFieldMapWIP(SecuritySession session, String categoryId, MetadataCategoryFieldMap[] categoryFieldMap, boolean isNew) throws BaseTeamsException;

	/**
	 * Scalar fields use the same all, by-id, save and delete quartet as models, with MetadataField
	 * as the element type.
	 */
	MetadataField[] retrieveAllScalarFields(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException;

	MetadataField retrieveScalarFieldById(SecuritySession session, TeamsIdentifier fieldId, boolean forceLoadFromDB) throws BaseTeamsException;

	void saveScalarFieldWIP(SecuritySession session, MetadataField field, boolean isNew) throws BaseTeamsException;

	void deleteScalarFieldByIdWIP(SecuritySession session, TeamsIdentifier fieldId) throws BaseTeamsException;

	MetadataTable[] retrieveAllMetadataTables(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException;

	MetadataTable retrieveMetadataTableById(SecuritySession session, TeamsIdentifier tableId, boolean forceLoadFromDB) throws BaseTeamsException;

	void saveMetadataTableWIP(SecuritySession session, MetadataTable table, boolean isNew) throws BaseTeamsException;

	void deleteMetadataTableByIdWIP(SecuritySession session, TeamsIdentifier tableId) throws BaseTeamsException;

	MetadataCategory[] retrieveAllCategories(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException;

	MetadataCategory retrieveCategoryById(SecuritySession session, TeamsIdentifier categoryId, boolean forceLoadFromDB) throws BaseTeamsException;

	void saveCategoryWIP(SecuritySession session, MetadataCategory category, boolean isNew) throws BaseTeamsException;

	void deleteCategoryByIdWIP(SecuritySession session, TeamsIdentifier categoryId) throws BaseTeamsException;

	/**
	 * Cascading groups follow the same quartet of read-all, by-id read, save and delete.
	 */
	CascadingGroup[] retrieveAllCascadingGroups(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException;

	CascadingGroup retrieveCascadingGroupById(SecuritySession session, TeamsIdentifier groupId, boolean forceLoadFromDB) throws BaseTeamsException;

	void saveCascadingGroupWIP(SecuritySession session, CascadingGroup group, boolean isNew) throws BaseTeamsException;

	void deleteCascadingGroupByIdWIP(SecuritySession session, TeamsIdentifier groupId) throws BaseTeamsException;

	LookupDomain[] retrieveAllLookupDomains(SecuritySession session, boolean forceLoadFromDB, boolean loadDomainValues) throws BaseTeamsException;

	LookupDomain retrieveLookupDomainById(SecuritySession session, TeamsIdentifier domainId, boolean forceLoadFromDB) throws BaseTeamsException;

	void saveLookupDomainWIP(SecuritySession session, LookupDomain domain, boolean isNew) throws BaseTeamsException;

	void deleteLookupDomainByIdWIP(SecuritySession session, TeamsIdentifier domainId) throws BaseTeamsException;

	/**
	 * forceRefreshCache is taken only by the three metadata table lists; the other retrieveMRD
	 * calls have no refresh flag.
	 */
	DatabaseTable[] retrieveMRDMetadataTables(SecuritySession session, boolean forceRefreshCache) throws BaseTeamsException;

	DatabaseTable[] retrieveMRDTabularMetadataTables(SecuritySession session, boolean forceRefreshCache) throws BaseTeamsException;

	DatabaseTable[] retrieveMRDNonTabularMetadataTables(SecuritySession session, boolean forceRefreshCache) throws BaseTeamsException;

	DatabaseTable[] retrieveMRDCascadingGroupTables(SecuritySession session) throws BaseTeamsException;

	DatabaseTable[] retrieveMRDLookupDomainTables(SecuritySession session) throws BaseTeamsException;

	ModelObjectType[] retrieveMRDModelObjectTypes(SecuritySession session) throws BaseTeamsException;

	MetadataDatatype[] retrieveMRDMetadataDataTypes(SecuritySession session) throws BaseTeamsException;

	MetadataEdittype[] retrieveMRDMetadataEditTypes(SecuritySession session) throws BaseTeamsException;

	ExtMetaDatasource[] retrieveMRDExternalMetadataSources(SecuritySession session) throws BaseTeamsException;

	/**
	 * Five permission lists follow, one per edited kind: fields, categories, models, metadata
	 * tables and domains.
	 */
	MetadataFieldEditPermission[] retrieveMRDMetadataFieldEditPermissions(SecuritySession session) throws BaseTeamsException;

	CategoryEditPermission[] retrieveMRDCategoryEditPermissions(SecuritySession session) throws BaseTeamsException;

	ModelEditPermission[] retrieveMRDModelEditPermissions(SecuritySession session) throws BaseTeamsException;

	MetaTableEditPermission[] retrieveMRDMetadataTableEditPermissions(SecuritySession session) throws BaseTeamsException;

	DomainEditPermission[] retrieveMRDDomainEditPermissions(SecuritySession session) throws BaseTeamsException;

	/**
	 * Restrictions use FieldRestriction from the security field package.
	 */
	FieldRestriction[] retrieveMRDFieldRestrictions(SecuritySession session) throws BaseTeamsException;

	/**
	 * Revert returns nothing, unlike the admin service's revertWorkInProgress, which returns a
	 * MetadataConfiguration.
	 */
	void revertMetadataConfigurationsWIP(SecuritySession session) throws BaseTeamsException;

	/**
	 * Validation takes only the session and returns messages of the same type that apply returns.
	 */
	List<MetadataValidationMessage> validateMetadataConfigurationsWIP(SecuritySession session) throws BaseTeamsException;

	/**
	 * The session id is an Integer object, so the compiler accepts null; callers pass it before
	 * the SecuritySession.
	 */
	List<MetadataValidationMessage> applyMetadataConfigurationsWIP(Integer adminConfigurationSessionId, SecuritySession session) throws BaseTeamsException;

	/**
	 * A plain boolean query a caller can use to choose between applying, reverting or further
	 * editing.
	 */
	boolean isWorkInProgress(SecuritySession session) throws BaseTeamsException;

}
