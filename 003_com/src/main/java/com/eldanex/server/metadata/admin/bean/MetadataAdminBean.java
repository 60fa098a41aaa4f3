package com.eldanex.server.metadata.admin.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.DomainValue;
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
import com.eldanex.server.metadata.admin.task.RetrieveAllPotentialMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveCascadingDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveDomainValuesForTableAndColumnsTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableCascadingDomainTableTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableLookupDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableLookupDomainsTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveLookupDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataConfigurationTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataReferenceDataTask;
import com.eldanex.server.metadata.admin.task.RevertMetadataWorkInProgressTask;
import com.eldanex.server.metadata.admin.task.SaveMetadataWorkInProgressTask;
import com.eldanex.server.metadata.admin.task.UpdateCascadingDomainTableValuesTask;
import com.eldanex.server.metadata.admin.task.UpdateDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.UpdateLookupTableValuesTask;
import com.eldanex.server.metadata.admin.task.ValidateMetadataConfigurationTask;

import java.util.List;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * Stateless and clustered, so no state is kept between calls, and every call passes its own
 * security session.
 */
@Stateless
@Local(MetadataAdminServiceLocal.class)
@Remote(MetadataAdminService.class)
@Resources(value =
{
        @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb")
        , @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA")
        , @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events")
})
@Clustered
public class MetadataAdminBean extends TeamsSessionBean
{
    // A single static logger is shared by every bean instance.
    private static final Log log = LogFactory.getLog(MetadataAdminBean.class);

    /**
     * Retrieve the current metadata configuration.
     * 
     * @param session - the security session
     * @param forceLoadFromDB - whether to load the configuration from the database
     * @param loadDomainValues - whether to load the domain values
     * @return the metadata configuration.
     */
    public MetadataConfiguration retrieveMetadataConfiguration( 
            SecuritySession session, boolean forceLoadFromDB, boolean loadDomainValues)
            throws BaseTeamsException
    {
    	// Logs both flags, since they choose between a database load and domain value loading.
    	log.debug( ">>retrieveMetadataConfiguration() " + forceLoadFromDB + " loadDomainValues " + loadDomainValues);
        RetrieveMetadataConfigurationTask task = new RetrieveMetadataConfigurationTask( forceLoadFromDB, loadDomainValues);
        MetadataConfiguration config = (MetadataConfiguration) super.executeTask(
                task, session).getResultObject();

    	log.debug( "<<retrieveMetadataConfiguration()");
        return config;
    }

    /**
     * Save the data changes to the metadata configuration
     * 
     * @param xmlData
     *            the XML value representing the current state of the metadata
     *            configuration
     * @param session
     *            security session
     */
    public void saveMetadataWorkInProgress(String xmlData, 
            SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>saveMetadataWorkInProgress()");

        SaveMetadataWorkInProgressTask task = new SaveMetadataWorkInProgressTask(
                xmlData);
        // The result object is fetched and thrown away, so only the task's side effects matter
        // here.
        super.executeTask(task, session).getResultObject();

        log.trace( "<<saveMetadataWorkInProgress()");
    }

    /**
     * Revert the metadata work in progress.
     * 
     * @return the reverted metadata configuration
     */
    public MetadataConfiguration revertWorkInProgress(SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>revertWorkInProgress()");

        RevertMetadataWorkInProgressTask task = new RevertMetadataWorkInProgressTask();
        MetadataConfiguration config = (MetadataConfiguration) super.executeTask(
                task, session).getResultObject();

        log.trace( "<<revertWorkInProgress()");
        return config;
    }

    /**
     * Applies the metadata configuration to the application.
     * 
     * @param metadataConfiguration
     *            the configuration to apply
     * @param session
     *            security session
     * @return a list of metadata validation messages
     */
    public List<MetadataValidationMessage> applyMetadataConfiguration(
            MetadataConfiguration metadataConfiguration
            , SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>applyMetadataConfiguration()");

        ApplyMetadataConfigurationTask task = new ApplyMetadataConfigurationTask(
                metadataConfiguration);
        // The cast is unchecked, so the task must return a list of validation messages.
        List<MetadataValidationMessage> messages = (List<MetadataValidationMessage>) super.executeTask(
                task, session).getResultObject();

        log.trace( "<<applyMetadataConfiguration()");

        return messages;
    }

    /**
     * Validates the metadata configuration.
     * 
     * @param metadataConfiguration
     *            the configuration to validate
     * @param session
     *            security session
     * @return a list of metadata validation messages
     */
    public List<MetadataValidationMessage> validateMetadataConfiguration(
            MetadataConfiguration metadataConfiguration, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>validateMetadataConfiguration()");

        ValidateMetadataConfigurationTask task = new ValidateMetadataConfigurationTask(
                metadataConfiguration);
        List<MetadataValidationMessage> messages = (List<MetadataValidationMessage>) super.executeTask(
                task, session).getResultObject();

        log.trace( "<<validateMetadataConfiguration()");

        return messages;
    }

    /**
     * Retrieve all the potential metadata tables in the database.
     * 
     * @return a list of metadata tables
     */
    public List<DatabaseTable> retrieveAllPotentialMetadataTables(
            SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>RetrieveAllPotentialMetadataTables");

        RetrieveAllPotentialMetadataTablesTask task = new RetrieveAllPotentialMetadataTablesTask();
        List<DatabaseTable> tableList = (List<DatabaseTable>)super.executeTask( task, session).getResultObject();

        log.trace( "<<<RetrieveAllPotentialMetadataTables");

        return tableList;
    }

    /**
     * Retrieve the lookup domain tables in the database.
     * 
     * @return a list of lookup tables
     */
    public List<DatabaseTable> retrieveLookupDomainTables(SecuritySession session)
        throws BaseTeamsException
    {
        log.trace( ">>>retrieveLookupDomainTables");

        RetrieveLookupDomainTablesTask task = new RetrieveLookupDomainTablesTask();
        List<DatabaseTable> tableList = (List<DatabaseTable>) super.executeTask(task, session).getResultObject();

        log.trace( "<<<retrieveLookupDomainTables");

        return tableList;
    }

    /**
     * Retrieve reference data for metadata.
     * 
     * @return a MetadataReferenceData object
     */
    public MetadataReferenceData retrieveMetadataReferenceData(SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>retrieveMetadataReferenceData");

        RetrieveMetadataReferenceDataTask task = new RetrieveMetadataReferenceDataTask();
        MetadataReferenceData metadataReferenceData = (MetadataReferenceData)super.executeTask(
                task, session).getResultObject();

        log.trace( "<<<retrieveMetadataReferenceData");

        return metadataReferenceData;
    }

    /**
     * Retrieve the editable metadata tables.
     * 
     * @return a list of metadata tables
     */
    public List<DatabaseTable> retrieveEditableMetadataTables(SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>retrieveEditableMetadataTables");

        RetrieveEditableMetadataTablesTask task = new RetrieveEditableMetadataTablesTask();
        List<DatabaseTable> tables = (List<DatabaseTable>)super.executeTask( task, session).getResultObject();

        log.trace( "<<<retrieveEditableMetadataTables");

        return tables;
    }

    /**
     * Retrieve the editable lookup domain tables.
     * 
     * @return a list of lookup tables
     */
    public List<LookupTable> retrieveEditableLookupDomainTables(SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>retrieveEditableLookupDomainTables");

        RetrieveEditableLookupDomainTablesTask task = new RetrieveEditableLookupDomainTablesTask();
        List<LookupTable> tables = (List<LookupTable>)super.executeTask( task, session).getResultObject();

        log.trace( "<<<retrieveEditableLookupDomainTables");

        return tables;
    }

    /**
     * Creates a new metadata table in DB based on the meta data of DatabaseTable
     * Object.
     * @param databaseTable - the table that needs to be created.
     * @param session security session
     * @throws BaseTeamsException
     */
    public void createMetadataDatabaseTable(DatabaseTable databaseTable, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>createMetadataDatabaseTable");

        CreateMetadataDatabaseTableTask task = new CreateMetadataDatabaseTableTask(databaseTable);
        // The task result is ignored, and failure is reported only through BaseTeamsException.
        super.executeTask(task, session);

        log.trace( "<<<createMetadataDatabaseTable");
    }

    /**
     * Creates a new lookup table in DB based on the meta data of DatabaseTable
     * Object.
     * @param databaseTable - the table that needs to be created.
     * @param session security session
     * @throws BaseTeamsException
     */
    public void createLookupDatabaseTable(DatabaseTable databaseTable, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>createLookupDatabaseTable");

        CreateLookupDatabaseTableTask task = new CreateLookupDatabaseTableTask(databaseTable);
        super.executeTask(task, session);

        log.trace( "<<<createLookupDatabaseTable");
    }

    /**
     * Deletes a metadata database table.
     * 
     * @param databaseTableName
     *            the name of the table to delete
     * @param session
     *            security session
     */
    public void deleteMetadataDatabaseTable(String databaseTableName
            , SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>deleteMetadataDatabaseTable()");

        // The true flag marks this as a metadata table delete, where the lookup delete passes
        // false to the same task.
        DeleteDatabaseTableTask task = new DeleteDatabaseTableTask(
                databaseTableName, true);
        super.executeTask(task, session);

        log.trace( "<<<deleteMetadataDatabaseTable");
    }

    /**
     * Deletes a lookup database table.
     * 
     * @param databaseTableName
     * @param session
     * @throws BaseTeamsException
     */
    public void deleteLookupDatabaseTable(String databaseTableName, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>deleteLookupDatabaseTable()");

        // The false flag separates a lookup table delete from a metadata table delete, which
        // shares this task.
        DeleteDatabaseTableTask task = new DeleteDatabaseTableTask(
                databaseTableName, false);
        super.executeTask(task, session);

        log.trace( "<<<deleteLookupDatabaseTable");
    }

    /**
     * Updates the database table.
     * 
     * @param databaseTable the table to update
     * @param session
     *            security session
     */
    public void updateDatabaseTable(DatabaseTable databaseTable
            , SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>updateDatabaseTable()");

        UpdateDatabaseTableTask task = new UpdateDatabaseTableTask(databaseTable);
        super.executeTask(task, session);

        log.trace( "<<<updateDatabaseTable");
    }

    /**
     * Updates the lookup table values
     * 
     * @param lookupTable the lookup table to update
     * @param session
     *            security session
     */
    public void updateLookupTableValues(LookupTable lookupTable
            , SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>updateLookupTableValues()");

        UpdateLookupTableValuesTask task = new UpdateLookupTableValuesTask( lookupTable);
        super.executeTask(task, session);

        log.trace( "<<<updateLookupTableValues");
    }

    /**
     * Creates a table within the database for cascading domains
     * 
     * @param databaseTable the table to create
     * @param session security session
     */
    public void createCascadingDatabaseTable(DatabaseTable databaseTable, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>createCascadingDatabaseTable");

        CreateCascadingDatabaseTableTask task = new CreateCascadingDatabaseTableTask(databaseTable);
        super.executeTask(task, session);

        log.trace( "<<<createCascadingDatabaseTable");
    }

    /**
     * Creates the elements of a cascading table
     * 
     * @param databaseTable - the cascading table
     * @param rowValues - the elements to create
     * @param session - the security session
     */
    public void createCascadingTableElements(DatabaseTable databaseTable, List<CascadingElement> rowValues, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>createCascadingTableElements");

        // The row values are handed to the task together with the table they belong to.
        CreateCascadingTableElementsTask task = new CreateCascadingTableElementsTask( databaseTable, rowValues);
        super.executeTask(task, session);

        log.trace( "<<<createCascadingTableElements");
    }

    /**
     * Delete a cascaded database table
     * @param databaseTableName
     * @param session
     * @throws BaseTeamsException
     */
    public void deleteCascadingDatabaseTable(String databaseTableName, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace( ">>>deleteCascadingDatabaseTable");

        DeleteCascadingDatabaseTableTask task = new DeleteCascadingDatabaseTableTask(databaseTableName);
        super.executeTask(task, session);

        log.trace( "<<<deleteCascadingDatabaseTable");
    }

    /**
     * Retrieve all cascading domain tables, filtered by tables that are editable
     * @param session
     * @throws BaseTeamsException
     * @return the list of cascading lookup tables that are editable
     */
    public List<CascadingLookupTable> retrieveEditableCascadingDomainTable(SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>retrieveEditableCascadingDomainTable");

        RetrieveEditableCascadingDomainTableTask task = new RetrieveEditableCascadingDomainTableTask();
        List<CascadingLookupTable> tables = (List<CascadingLookupTable>)super.executeTask(
                task, session).getResultObject();

        log.trace( "<<<retrieveEditableCascadingDomainTable");

        return tables;
    }

    /**
     * Retrieve all cascading domain tables  
     * @param session
     * @throws BaseTeamsException
     * @return the list of cascading domain tables
     */
    public List<DatabaseTable> retrieveCascadingDomainTables( SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>retrieveCascadingDomainTables");

        RetrieveCascadingDomainTablesTask task = new RetrieveCascadingDomainTablesTask();
        List<DatabaseTable> tables = (List<DatabaseTable>)super.executeTask( task, session).getResultObject();

        log.trace( "<<<retrieveCascadingDomainTables");

        return tables;
    }
    
    /**
     * Update the cascading domain table values
     * @param databaseTable - the table to update
     * @param session - the security session
     * @throws BaseTeamsException
     */
    public void updateCascadingDomainTableValues(CascadingLookupTable databaseTable
            , SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>updateCascadingDomainTableValues");

        UpdateCascadingDomainTableValuesTask task = new UpdateCascadingDomainTableValuesTask( 
                databaseTable);
        super.executeTask(task, session);

        log.trace( "<<<updateCascadingDomainTableValues");
    }
    
    /**
     * Retrieve values from a database table. Used for loading lookup table data
     * @param tableName - the name of the table
     * @param joinColumnName - the join table column name
     * @param displayColumnName - the value to display for the option
     * @param session - the security session
     */
    public List<DomainValue> loadDomainValues(String tableName, String joinColumnName
            , String displayColumnName, SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>loadDomainValues");

        RetrieveDomainValuesForTableAndColumnsTask task = new RetrieveDomainValuesForTableAndColumnsTask(
                tableName, joinColumnName, displayColumnName);
        List<DomainValue> tables = (List<DomainValue>)super.executeTask( task, session).getResultObject();

        log.trace( "<<<loadDomainValues");

        return tables;
    }
    
    /**
     * Retrieve all domain values for a domain.
     * @param domainId - ID of the domain
     * @param session - the security session
     * @return the list of all domain values
     */
    public List<DomainValue> retrieveAllDomainValuesForDomain( TeamsIdentifier domainId
            , SecuritySession session)
        throws BaseTeamsException
    {
        // The trace text names the task rather than this method.
        log.trace( ">>>getAllDomainValueValidations");

        // The ALL_VALUES selector chooses every domain value, with no filtering.
        GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask( domainId
                , "ALL_VALUES");
        List<DomainValue> domainValues = (List<DomainValue>) super.executeTask( task, session).getResultObject();

        log.trace( "<<<getAllDomainValueValidations");

        return domainValues;
    }

    /**
     * Retrieve valid domain values for a domain.
     * @param domainId - ID of the domain
     * @param session - the security session
     * @return the list of valid domain values
     */
    public List<DomainValue> retrieveAllValidDomainValuesForDomain( TeamsIdentifier domainId
            , SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>retrieveAllValidDomainValuesForDomain");

        // The VALIDATED_VALUES selector limits the result to validated values.
        GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask( domainId
                , "VALIDATED_VALUES");
        List<DomainValue> domainValues = (List<DomainValue>) super.executeTask(
                task, session).getResultObject();

        log.trace( "<<<retrieveAllValidDomainValuesForDomain");

        return domainValues;
    }

    /**
     * Retrieve all domain values for a domain that are expired.
     * @param domainId - ID of the domain
     * @param session - the security session
     * @return the list of expired domain values
     */
    public List<DomainValue> retrieveAllExpiredDomainValuesForDomain(
            TeamsIdentifier domainId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace( ">>>retrieveAllExpiredDomainValuesForDomain");

        // The EXPIRED_VALUES selector limits the result to expired values.
        GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask( domainId
                , "EXPIRED_VALUES");
        List<DomainValue> domainValues = (List<DomainValue>) super.executeTask(
                task, session).getResultObject();

        log.trace( "<<<retrieveAllExpiredDomainValuesForDomain");

        return domainValues;
    }

    /**
     * This method causes the common metadata dtd file to be regenerated.
     *  
     * @param session
     * @throws BaseTeamsException
     */
    public void regenerateTAssetDtd( 
            SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>>regenerateTAssetDtd");

        GenerateTassetDtdTask generateDTDTask = new GenerateTassetDtdTask();
        super.executeTask( generateDTDTask, session);

        log.trace( "<<<regenerateTAssetDtd");
    }

    /** Get editable lookup domains.
     *  
     * @param loadDomainValues - whether to load the domain values of the lookup domains
     * @param session - the security session
     * @return the list of editable lookup domains
     * @throws BaseTeamsException
     */
    public List<LookupDomain> retrieveEditableLookupDomains(boolean loadDomainValues, 
            SecuritySession session) throws BaseTeamsException
    {
        // The first argument is fixed at true, so only the loadDomainValues flag is left to the
        // caller.
        RetrieveEditableLookupDomainsTask task = new RetrieveEditableLookupDomainsTask(
                true, loadDomainValues);
        List<LookupDomain> excludedDomains = (List<LookupDomain>) super.executeTask(task, session).getResultObject();

        // Logs only on exit, with no matching entry trace as the other methods have.
        log.debug( "<<<retrieveEditableLookupDomains " + " loadDomainValues " + loadDomainValues);

        return excludedDomains;
    }
}
