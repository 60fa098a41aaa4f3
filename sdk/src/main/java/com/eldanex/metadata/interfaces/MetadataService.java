/*
 * Declares the remote calls on metadata: lookups of models, categories, fields, tables, lookup
 * domains and cascading groups, plus two void methods that take domain values and a domain id.
 * Every method takes the caller's SecuritySession as its last argument and may throw
 * BaseTeamsException. Callers in this code reach it through MetadataServices, which looks the bean
 * up by name with this interface.
 */
package com.eldanex.metadata.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CascadingTableElementId;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Remote business interface of MetadataBean: models, categories, fields, tables, lookup domains and cascading groups as configured.
 */
public interface MetadataService {

	MetadataCategory[] retrieveAllCategories(SecuritySession session) throws BaseTeamsException;

	/**
	 * MetadataServices returns this array to its own caller unchanged.
	 */
	MetadataModel[] retrieveAllModels(SecuritySession session) throws BaseTeamsException;

	/**
	 * MetadataServices calls this with the id first and the session last.
	 */
	MetadataModel retrieveModelById(TeamsIdentifier modelId, SecuritySession session) throws BaseTeamsException;

	MetadataModel retrieveModelByName(String name, SecuritySession session) throws BaseTeamsException;

	MetadataCategory retrieveCategoryById(TeamsIdentifier categoryId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes one name but returns an array, so several categories can come back for a single name.
	 */
	MetadataCategory[] retrieveCategoriesByName(String categoryName, SecuritySession session) throws BaseTeamsException;

	MetadataTable retrieveTableById(TeamsIdentifier tableId, SecuritySession session) throws BaseTeamsException;

	MetadataTable[] retrieveAllTables(SecuritySession session) throws BaseTeamsException;

	MetadataField[] retrieveAllFields(SecuritySession session) throws BaseTeamsException;

	/**
	 * Batch form: an array of field ids goes in and an array of fields comes out. The signature
	 * does not tie result positions to input positions.
	 */
	MetadataField[] retrieveFieldsByIds(TeamsIdentifier[] fieldIds, SecuritySession session) throws BaseTeamsException;

	MetadataField[] retrieveFieldsByName(String fieldName, SecuritySession session) throws BaseTeamsException;

	/**
	 * Raw TeamsIdMap result. MetadataServices reads the entry for a domain id and casts it to
	 * DomainValue[], so each entry is expected to be of that array type.
	 */
	TeamsIdMap retrieveDomainValuesForDomains(TeamsIdentifier[] domainIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * This method and deleteDomainValue both take an array of values plus the one domain they
	 * belong to, and return nothing.
	 */
	void addDomainValueToDomain(DomainValue[] domainValue, TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	void deleteDomainValue(DomainValue[] domainValue, TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	LookupDomain retrieveDomainById(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Unlike retrieveDomainById, this takes an array of ids and answers with a map keyed by
	 * TeamsIdentifier.
	 */
	Map<TeamsIdentifier, LookupDomain> retrieveDomainByIds(TeamsIdentifier[] domainId, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, LookupDomain> retrieveAllDomains(SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, MetadataField> retrieveAllCascadingMetadataFields(SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, CascadingGroup> retrieveCascadingGroupForMetadataField(List<TeamsIdentifier> fieldIds, SecuritySession session) throws BaseTeamsException;

	List<CascadingDomainValue> retrieveValuesForCascadingGroup(TeamsIdentifier cascadingGroupId, SecuritySession session) throws BaseTeamsException;

	CascadingDomainValue retrieveCascadingDomainValueForFieldValue(String fieldValue, TeamsIdentifier cascadingGroupId, SecuritySession session) throws BaseTeamsException;

	/**
	 * A nested map: the outer key is a TeamsIdentifier, the inner key a String, and the value a
	 * CascadingDomainValue.
	 */
	Map<TeamsIdentifier, Map<String, CascadingDomainValue>> retrieveFieldValueToCascadingDomainValueMap(List<TeamsIdentifier> cascadingGroupIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes two boolean flags, the same pair that retrieveCascadingGroupByIds accepts after its id
	 * list.
	 */
	Map<TeamsIdentifier, CascadingGroup> retrieveAllCascadingGroups(boolean loadValues, boolean loadValuesFromExternalDataSource, SecuritySession session) throws BaseTeamsException;

	Map<String, CascadingGroup> retrieveCascadingGroupByNames(List<String> cascadingGroupNames, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, List<CascadingDomainValue>> retrieveCascadingDomainValuesForAllGroups(SecuritySession session) throws BaseTeamsException;

	/**
	 * parentValues maps CascadingTableElementId keys to untyped Object values.
	 */
	List<DomainValue> retrieveCascadingElementDomainValue(TeamsIdentifier cascadingGroupId, CascadingTableElementId elementId, Map<CascadingTableElementId, Object> parentValues, SecuritySession session) throws BaseTeamsException;

	/**
	 * MetadataServices calls this with a one-element list and reads the group back from the map by
	 * the same id.
	 */
	Map<TeamsIdentifier, CascadingGroup> retrieveCascadingGroupByIds(List<TeamsIdentifier> groupIds, boolean loadValues, boolean loadValuesFromExternalDataSource, SecuritySession session) throws BaseTeamsException;

	List<String> retrieveFieldValuesOfCascadingDomain(TeamsIdentifier groupId, Map<CascadingTableElementId, Object> elementFieldValues, SecuritySession session) throws BaseTeamsException;

	List<DomainValue> retrieveAllValidDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	List<DomainValue> retrieveAllExpiredDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a search string, the domain id and a loadStartersOnly flag, and returns a list rather
	 * than an array.
	 */
	List<DomainValue> retrieveDomainValuesBySearchString(String searchString, TeamsIdentifier domainId, boolean loadStartersOnly, SecuritySession session) throws BaseTeamsException;

	List<MetadataModel> retrieveModelsByObjectType(String objectType, SecuritySession session) throws BaseTeamsException;

}
