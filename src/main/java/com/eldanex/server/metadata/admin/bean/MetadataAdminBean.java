/*
 * Stateless EJB that serves the metadata administration service both locally and remotely, and
 * runs every operation as a task. Each public method wraps its arguments in a task object, passes
 * it with the caller's SecuritySession to the inherited executeTask, and returns that call's
 * result object or drops it when the method is void. The methods cover the configuration lifecycle
 * (retrieve, save work in progress, revert, validate, apply), creating, updating and deleting
 * metadata, lookup and cascading tables, domain value reads, locales and lookup domains. No method
 * reads or writes instance state, so calls are independent and any pooled instance can serve any
 * caller.
 */
package com.eldanex.server.metadata.admin.bean;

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
import com.eldanex.metadata.admin.interfaces.MetadataAdminService;
import com.eldanex.metadata.admin.interfaces.MetadataAdminServiceLocal;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.metadata.admin.task.ApplyMetadataConfigurationTask;
import com.eldanex.server.metadata.admin.task.CreateCascadingDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.CreateCascadingTableElementsTask;
import com.eldanex.server.metadata.admin.task.CreateLookupDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.CreateMetadataDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.DeleteCascadingDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.DeleteDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.GenerateTassetDtdTask;
import com.eldanex.server.metadata.admin.task.GetAllDomainValueValidationsTask;
import com.eldanex.server.metadata.admin.task.GetAvailableMetadataLocalesTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllPotentialMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveCascadingDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveDomainValuesForTableAndColumnsTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableCascadingDomainTableTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableLookupDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableLookupDomainsTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveLocaleListTask;
import com.eldanex.server.metadata.admin.task.RetrieveLookupDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataConfigurationTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataReferenceDataTask;
import com.eldanex.server.metadata.admin.task.RevertMetadataWorkInProgressTask;
import com.eldanex.server.metadata.admin.task.SaveMetadataWorkInProgressTask;
import com.eldanex.server.metadata.admin.task.SaveOrUpdateLookupDomainsTask;
import com.eldanex.server.metadata.admin.task.UpdateCascadingDomainTableValuesTask;
import com.eldanex.server.metadata.admin.task.UpdateDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.UpdateLocaleListTask;
import com.eldanex.server.metadata.admin.task.UpdateLookupTableValuesTask;
import com.eldanex.server.metadata.admin.task.ValidateMetadataConfigurationTask;
import com.eldanex.server.metadata.task.RetrieveAllDomainsTask;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless
@Local(MetadataAdminServiceLocal.class)
@Remote(MetadataAdminService.class)
@Resources ({
	// Each @Resource entry binds a component-environment name to a global JNDI lookup name, for
	// the database, the XA JMS connection factory and the event destination; nothing in this class
	// reads them directly, so they only matter to lookups made through this bean's environment
	// namespace.
	@Resource(name="jdbc/teamsdb",type=DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
	@Resource(name="jms/eldanex/XAConnectionFactory",type=ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
	@Resource(type = javax.jms.Destination.class, name="jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
})
public class MetadataAdminBean extends TeamsSessionBean {

	// Static because stateless bean instances are pooled and share nothing per client; the logger
	// is the only field, so adding per-call fields here would leak state between callers.
	private static final Log log = LogFactory.getLog(MetadataAdminBean.class);
	

	// Both flags go unchanged into the task, so their meaning lives there; unlike most methods
	// here, entry is logged at debug level with the flag values, which makes it visible without
	// enabling trace.
	public MetadataConfiguration retrieveMetadataConfiguration(SecuritySession session,
		boolean forceLoadFromDB, boolean loadDomainValues) throws BaseTeamsException {

		log.debug(">>retrieveMetadataConfiguration() " + forceLoadFromDB + " loadDomainValues " + loadDomainValues);
		RetrieveMetadataConfigurationTask task = new RetrieveMetadataConfigurationTask(forceLoadFromDB, loadDomainValues);
		// super.executeTask and the unqualified executeTask used elsewhere reach the same
		// inherited method, because this class does not override it; if an override is ever added,
		// the super calls would bypass it.
		MetadataConfiguration config = super.executeTask(task, session).getResultObject();
		log.debug("<<retrieveMetadataConfiguration()");
		return config;
	}

	// The work in progress is handed over as a raw XML string; the result object is fetched but
	// discarded, so the caller learns of failure only through BaseTeamsException.
	public void saveMetadataWorkInProgress(String xmlData, SecuritySession session) throws BaseTeamsException {
		log.trace(">>saveMetadataWorkInProgress()");
		SaveMetadataWorkInProgressTask task = new SaveMetadataWorkInProgressTask(xmlData);
		executeTask(task, session).getResultObject();
		log.trace("<<saveMetadataWorkInProgress()");
	}
	
	// Returns the configuration the revert task yields, so the caller can redisplay state without
	// a separate retrieveMetadataConfiguration call.
	public MetadataConfiguration revertWorkInProgress(SecuritySession session) throws BaseTeamsException {
		log.trace(">>revertWorkInProgress()");
		RevertMetadataWorkInProgressTask task = new RevertMetadataWorkInProgressTask();
		MetadataConfiguration config = executeTask(task, session).getResultObject();
		log.trace("<<revertWorkInProgress()");
		return config;
	}

	// Apply and validate take the same MetadataConfiguration and both return validation messages;
	// they differ only in the task class, so a client can validate first and apply the same object
	// afterwards.
	public List<MetadataValidationMessage> applyMetadataConfiguration(MetadataConfiguration metadataConfiguration, SecuritySession session) throws BaseTeamsException {
		log.trace(">>applyMetadataConfiguration()");
		ApplyMetadataConfigurationTask task = new ApplyMetadataConfigurationTask(metadataConfiguration);
		List<MetadataValidationMessage> messages = executeTask(task, session).getResultObject();
		log.trace("<<applyMetadataConfiguration()");
		return messages;
	}
	
	public List<MetadataValidationMessage> validateMetadataConfiguration(MetadataConfiguration metadataConfiguration, SecuritySession session) throws BaseTeamsException {
		log.trace(">>validateMetadataConfiguration()");
		ValidateMetadataConfigurationTask task = new ValidateMetadataConfigurationTask(metadataConfiguration);
		List<MetadataValidationMessage> messages = executeTask(task, session).getResultObject();
		log.trace("<<validateMetadataConfiguration()");
		return messages;
	}
	
	// Parameter name differs from the other methods but is passed the same way; the explicit cast
	// and the uncast assignments elsewhere both take the value from getResultObject.
	public List<DatabaseTable> retrieveAllPotentialMetadataTables(SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>RetrieveAllPotentialMetadataTables");
		RetrieveAllPotentialMetadataTablesTask task = new RetrieveAllPotentialMetadataTablesTask();
		List<DatabaseTable> tableList = (List<DatabaseTable>) super.executeTask(task, securitySession).getResultObject();
		log.trace("<<<RetrieveAllPotentialMetadataTables");
		return tableList;
	}

	public List<DatabaseTable> retrieveLookupDomainTables(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveLookupDomainTables");
		RetrieveLookupDomainTablesTask task = new RetrieveLookupDomainTablesTask();
		List<DatabaseTable> tableList = super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveLookupDomainTables");
		return tableList;
	}
	
	public MetadataReferenceData retrieveMetadataReferenceData(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveMetadataReferenceData");
		RetrieveMetadataReferenceDataTask task = new RetrieveMetadataReferenceDataTask();
		MetadataReferenceData metadataReferenceData = 
			super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveMetadataReferenceData");
		return metadataReferenceData;
	}
	
	public List<DatabaseTable> retrieveEditableMetadataTables(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveEditableMetadataTables");
		RetrieveEditableMetadataTablesTask task = new RetrieveEditableMetadataTablesTask();
		List<DatabaseTable> tables = 
			super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveEditableMetadataTables");
		return tables;
	}

	public List<LookupTable> retrieveEditableLookupDomainTables(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveEditableLookupDomainTables");
		RetrieveEditableLookupDomainTablesTask task = new RetrieveEditableLookupDomainTablesTask();
		List<LookupTable> tables = 
			super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveEditableLookupDomainTables");
		return tables;
	}
	
	// Metadata and lookup tables share the DatabaseTable type, so which kind is created is decided
	// only by the task class chosen here and in createLookupDatabaseTable.
	public void createMetadataDatabaseTable(DatabaseTable databaseTable, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>createMetadataDatabaseTable");
		CreateMetadataDatabaseTableTask task = new CreateMetadataDatabaseTableTask(databaseTable);
		super.executeTask(task, session);
		log.trace("<<<createMetadataDatabaseTable");
	}
	
	public void createLookupDatabaseTable(DatabaseTable databaseTable, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>createLookupDatabaseTable");
		CreateLookupDatabaseTableTask task = new CreateLookupDatabaseTableTask(databaseTable);
		super.executeTask(task, session);
		log.trace("<<<createLookupDatabaseTable");
	}
	
	public void deleteMetadataDatabaseTable(String databaseTableName, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>deleteMetadataDatabaseTable()");
		// Both delete methods use the same task and differ only in this boolean, true here for a
		// metadata table and false in deleteLookupDatabaseTable; swapping the literal would still
		// compile but target the other kind of table.
		DeleteDatabaseTableTask task = new DeleteDatabaseTableTask(databaseTableName, true /* metadata table */);
		super.executeTask(task, session);
		log.trace("<<<deleteMetadataDatabaseTable");
	}
	
	public void deleteLookupDatabaseTable(String databaseTableName, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>deleteLookupDatabaseTable()");
		DeleteDatabaseTableTask task = new DeleteDatabaseTableTask(databaseTableName, false /* lookup table */);
		super.executeTask(task, session);
		log.trace("<<<deleteLookupDatabaseTable");
	}
	
	// One update path serves any DatabaseTable the caller supplies; there is no separate metadata
	// or lookup variant as there is for create and delete.
	public void updateDatabaseTable(DatabaseTable databaseTable, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>updateDatabaseTable()");
		UpdateDatabaseTableTask task = new UpdateDatabaseTableTask(databaseTable);
		super.executeTask(task, session);
		log.trace("<<<updateDatabaseTable");
	}
	
	// Updates the values of a lookup table through its own task, separate from
	// updateDatabaseTable, which takes a DatabaseTable rather than a LookupTable.
	public void updateLookupTableValues(LookupTable lookupTable, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>updateLookupTableValues()");
		UpdateLookupTableValuesTask task = new UpdateLookupTableValuesTask(lookupTable);
		super.executeTask(task, session);
		log.trace("<<<updateLookupTableValues");
	}
	
	// Cascading tables have their own create, element and delete tasks rather than reusing the
	// metadata or lookup ones, so changes to those tasks do not reach cascading tables.
	public void createCascadingDatabaseTable(DatabaseTable table, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>createCascadingDatabaseTable");
		CreateCascadingDatabaseTableTask task = new CreateCascadingDatabaseTableTask(table);
		super.executeTask(task, securitySession);
		log.trace("<<<createCascadingDatabaseTable");
	}
	
	// The table and its element list travel together in one task, so the elements are tied to the
	// table passed alongside them in this call.
	public void createCascadingTableElements(DatabaseTable table, List<CascadingElement> elements, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>createCascadingTableElements");
		CreateCascadingTableElementsTask task = new CreateCascadingTableElementsTask(table, elements);
		super.executeTask(task, securitySession);
		log.trace("<<<createCascadingTableElements");
	}
	
	public void deleteCascadingDatabaseTable(String tableName, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>deleteCascadingDatabaseTable");
		// Deletes by table name alone, unlike DeleteDatabaseTableTask, which also needs the
		// metadata or lookup flag.
		DeleteCascadingDatabaseTableTask task = new DeleteCascadingDatabaseTableTask(tableName);
		super.executeTask(task, securitySession);
		log.trace("<<<deleteCascadingDatabaseTable");
	}
	
	// Returns CascadingLookupTable objects for editing, while retrieveCascadingDomainTables below
	// returns plain DatabaseTable descriptions; callers pick by the type they need.
	public List<CascadingLookupTable> retrieveEditableCascadingDomainTable(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveEditableCascadingDomainTable");
		RetrieveEditableCascadingDomainTableTask task = new RetrieveEditableCascadingDomainTableTask();
		List<CascadingLookupTable> tables = 
			super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveEditableCascadingDomainTable");
		return tables;
	}
	
	
	public List<DatabaseTable> retrieveCascadingDomainTables(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveCascadingDomainTables");
		RetrieveCascadingDomainTablesTask task = new RetrieveCascadingDomainTablesTask();
		List<DatabaseTable> tables = 
			super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveCascadingDomainTables");
		return tables;
	}
	
	// Takes the same CascadingLookupTable type that retrieveEditableCascadingDomainTable returns,
	// so an edited result can be passed straight back.
	public void updateCascadingDomainTableValues(CascadingLookupTable table, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>updateCascadingDomainTableValues");
		UpdateCascadingDomainTableValuesTask task = new UpdateCascadingDomainTableValuesTask(table);
		super.executeTask(task, session);
		log.trace("<<<updateCascadingDomainTableValues");
	}
	
	// Reads values from any table by naming its key column and the column to map, so
	// tableKeyColumnName and columnNameToMap must exist in tableName.
	public List<DomainValue> loadDomainValues(String tableName, String tableKeyColumnName,
		String columnNameToMap, 
		SecuritySession session) throws BaseTeamsException {

		log.trace(">>>loadDomainValues");
		// All three arguments are Strings, so their order (table, key column, mapped column) is
		// enforced only by position; swapping two still compiles and reaches the task with the
		// wrong roles.
		RetrieveDomainValuesForTableAndColumnsTask task = new RetrieveDomainValuesForTableAndColumnsTask(tableName, tableKeyColumnName, columnNameToMap);
		List<DomainValue> domainValues = 
			super.executeTask(task, session).getResultObject();
		log.trace("<<<loadDomainValues");
		return domainValues;
	}

	public List<DomainValue> retrieveAllDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException {
		// The trace messages name the task rather than this method, so search the log for
		// getAllDomainValueValidations to find these calls.
		log.trace(">>>getAllDomainValueValidations");
		// The three domain value methods share one task and differ only in this mode string, here
		// "ALL_VALUES"; because the mode is a plain string, a misspelling compiles and is only
		// noticed when the task runs.
		GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask(domainId, "ALL_VALUES");
		List<DomainValue> domainValues = (List<DomainValue>)super.executeTask(task, session).getResultObject();
		log.trace("<<<getAllDomainValueValidations");
		return domainValues;
	}

	public List<DomainValue> retrieveAllValidDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveAllValidDomainValuesForDomain");
		// Mode "VALIDATED_VALUES" selects the validated subset for the same domain identifier.
		GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask(domainId, "VALIDATED_VALUES");
		List<DomainValue> domainValues = (List<DomainValue>)super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveAllValidDomainValuesForDomain");
		return domainValues;
	}

	public List<DomainValue> retrieveAllExpiredDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveAllExpiredDomainValuesForDomain");
		// Mode "EXPIRED_VALUES" selects the expired subset; the result is cast to a List of
		// DomainValue as in the two methods above.
		GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask(domainId, "EXPIRED_VALUES");
		List<DomainValue> domainValues = (List<DomainValue>)super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveAllExpiredDomainValuesForDomain");
		return domainValues;
	}

	public void regenerateTAssetDtd(SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>regenerateTAssetDtd");
		GenerateTassetDtdTask generateDTDTask = new GenerateTassetDtdTask();
		// The task's result is ignored entirely; only an exception tells the caller that
		// regeneration failed.
		executeTask(generateDTDTask, securitySession);
		log.trace("<<<regenerateTAssetDtd");
	}

	public List<LookupDomain> retrieveEditableLookupDomains(boolean loadDomainValues, SecuritySession session) throws BaseTeamsException {
		// forceLoadFromDB is fixed to true here, whereas retrieveMetadataConfiguration lets the
		// caller choose; only loadDomainValues comes from the caller. Entry is not logged, only
		// exit at debug level.
		RetrieveEditableLookupDomainsTask task = new RetrieveEditableLookupDomainsTask(true/*forceLoadFromDB*/, loadDomainValues);
		List<LookupDomain> excludedDomains = 
			super.executeTask(task, session).getResultObject();
		log.debug("<<<retrieveEditableLookupDomains  loadDomainValues " + loadDomainValues);
		return excludedDomains;
	}

	// Two locale reads use different tasks: this one lists the locales available to choose from,
	// while retrieveMetadataLocales reads the stored locale list that updateMetadataLocales
	// writes.
	public List<MetadataLocale> getAvailableMetadataLocales(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>getAvailableMetadataLocales()");
		GetAvailableMetadataLocalesTask task = new GetAvailableMetadataLocalesTask();
		List<MetadataLocale> localeList = super.executeTask(task, session).getResultObject();
		log.trace("<<<getAvailableMetadataLocales()");
		return localeList;
	}

	public List<MetadataLocale> retrieveMetadataLocales(SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveMetadataLocales()");
		RetrieveLocaleListTask task = new RetrieveLocaleListTask();
		List<MetadataLocale> localeList = super.executeTask(task, session).getResultObject();
		log.trace("<<<retrieveMetadataLocales()");
		return localeList;
	}

	// The list is passed whole to the task, so callers send the complete locale list they want
	// rather than single changes.
	public void updateMetadataLocales(List<MetadataLocale> localeList, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>updateMetadataLocales()");
		UpdateLocaleListTask task = new UpdateLocaleListTask(localeList);
		super.executeTask(task, session);
		log.trace("<<<updateMetadataLocales()");
	}
	

	// Saves or updates the whole batch in one task and returns the list the task yields, held in a
	// variable named excludedDomains; only exit is logged.
	public List<LookupDomain> saveLookupDomains(List<LookupDomain> lookupDomains, SecuritySession session) throws BaseTeamsException {
		SaveOrUpdateLookupDomainsTask task = new SaveOrUpdateLookupDomainsTask(lookupDomains);
		List<LookupDomain> excludedDomains = super.executeTask(task, session).getResultObject();
		log.debug("<<<saveLookupDomains");
		return excludedDomains;
	}

	public LookupDomain retrieveLookupDomainById(TeamsIdentifier lookupDomainId, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>retrieveLookupDomainById()");
		// Loads every domain into a map and then picks one entry, so each lookup costs a full
		// domain load; there is no single-domain query here.
		RetrieveAllDomainsTask retrieveAllDomainsTask = new RetrieveAllDomainsTask();
		Map<TeamsIdentifier, LookupDomain> domainMap = (Map<TeamsIdentifier, LookupDomain>) super.executeTask(retrieveAllDomainsTask, session).getResultObject();
		// Map.get returns null when the identifier is not a key, so an unknown id gives a null
		// LookupDomain rather than an exception, and the match relies on TeamsIdentifier equality
		// because that is the key type.
		LookupDomain lookupDomain = domainMap.get(lookupDomainId);
		log.trace("<<<retrieveLookupDomainById()");
		return lookupDomain;
	}
}
