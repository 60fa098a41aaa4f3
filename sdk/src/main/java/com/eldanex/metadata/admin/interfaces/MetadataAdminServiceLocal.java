/*
 * Declares the in-process counterpart of the admin service, with the same methods and signatures
 * as MetadataAdminService, so code calling one can switch to the other without changing arguments
 * or result handling. Each method takes a SecuritySession and may throw BaseTeamsException. The
 * calls fall into whole-configuration work, database and lookup table upkeep, cascading tables,
 * domain values, lookup domains and metadata locales.
 */
package com.eldanex.metadata.admin.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Local business interface of MetadataAdminBean: reading, saving and applying the whole metadata configuration, and the reference data of the metadata editor.
 */
public interface MetadataAdminServiceLocal {

	/**
	 * Both boolean arguments are positional, so a swapped pair still compiles; forceLoadFromDB
	 * comes first and loadDomainValues second.
	 */
	MetadataConfiguration retrieveMetadataConfiguration(SecuritySession session, boolean forceLoadFromDB, boolean loadDomainValues) throws BaseTeamsException;

	/**
	 * The configuration arrives as a String named xmlData, not as the MetadataConfiguration object
	 * that the apply and validate calls take.
	 */
	void saveMetadataWorkInProgress(String xmlData, SecuritySession session) throws BaseTeamsException;

	MetadataConfiguration revertWorkInProgress(SecuritySession session) throws BaseTeamsException;

	List<MetadataValidationMessage> applyMetadataConfiguration(MetadataConfiguration metadataConfiguration, SecuritySession session) throws BaseTeamsException;

	List<MetadataValidationMessage> validateMetadataConfiguration(MetadataConfiguration metadataConfiguration, SecuritySession session) throws BaseTeamsException;

	/**
	 * Sits beside retrieveEditableMetadataTables; both return lists of DatabaseTable, so only the
	 * method chosen separates potential tables from editable ones.
	 */
	List<DatabaseTable> retrieveAllPotentialMetadataTables(SecuritySession securitySession) throws BaseTeamsException;

	List<DatabaseTable> retrieveLookupDomainTables(SecuritySession session) throws BaseTeamsException;

	MetadataReferenceData retrieveMetadataReferenceData(SecuritySession session) throws BaseTeamsException;

	List<DatabaseTable> retrieveEditableMetadataTables(SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns LookupTable entries, the type that updateLookupTableValues takes back, unlike
	 * retrieveLookupDomainTables, which returns DatabaseTable.
	 */
	List<LookupTable> retrieveEditableLookupDomainTables(SecuritySession session) throws BaseTeamsException;

	/**
	 * Create and delete calls differ in argument: creation takes a DatabaseTable, deletion only
	 * the table name as a String.
	 */
	void createMetadataDatabaseTable(DatabaseTable databaseTable, SecuritySession session) throws BaseTeamsException;

	void createLookupDatabaseTable(DatabaseTable databaseTable, SecuritySession session) throws BaseTeamsException;

	void deleteMetadataDatabaseTable(String databaseTableName, SecuritySession session) throws BaseTeamsException;

	void deleteLookupDatabaseTable(String databaseTableName, SecuritySession session) throws BaseTeamsException;

	void updateDatabaseTable(DatabaseTable databaseTable, SecuritySession session) throws BaseTeamsException;

	void updateLookupTableValues(LookupTable lookupTable, SecuritySession session) throws BaseTeamsException;

	void createCascadingDatabaseTable(DatabaseTable table, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Elements are given as a list of CascadingElement for one DatabaseTable in a single call.
	 */
	void createCascadingTableElements(DatabaseTable table, List<CascadingElement> elements, SecuritySession securitySession) throws BaseTeamsException;

	void deleteCascadingDatabaseTable(String tableName, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns CascadingLookupTable entries, the type updateCascadingDomainTableValues accepts.
	 */
	List<CascadingLookupTable> retrieveEditableCascadingDomainTable(SecuritySession session) throws BaseTeamsException;

	List<DatabaseTable> retrieveCascadingDomainTables(SecuritySession session) throws BaseTeamsException;

	void updateCascadingDomainTableValues(CascadingLookupTable table, SecuritySession session) throws BaseTeamsException;

	List<DomainValue> loadDomainValues(String tableName, String tableKeyColumnName, String columnNameToMap, SecuritySession session) throws BaseTeamsException;

	List<DomainValue> retrieveAllDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	List<DomainValue> retrieveAllValidDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	List<DomainValue> retrieveAllExpiredDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException;

	void regenerateTAssetDtd(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The loadDomainValues flag comes before the session here, unlike
	 * retrieveMetadataConfiguration, where the session leads.
	 */
	List<LookupDomain> retrieveEditableLookupDomains(boolean loadDomainValues, SecuritySession session) throws BaseTeamsException;

	List<MetadataLocale> getAvailableMetadataLocales(SecuritySession session) throws BaseTeamsException;

	List<MetadataLocale> retrieveMetadataLocales(SecuritySession session) throws BaseTeamsException;

	void updateMetadataLocales(List<MetadataLocale> localeList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes and returns a list of LookupDomain; retrieveLookupDomainById reads a single one by
	 * TeamsIdentifier.
	 */
	List<LookupDomain> saveLookupDomains(List<LookupDomain> lookupDomains, SecuritySession session) throws BaseTeamsException;

	LookupDomain retrieveLookupDomainById(TeamsIdentifier lookupDomainId, SecuritySession session) throws BaseTeamsException;

}
