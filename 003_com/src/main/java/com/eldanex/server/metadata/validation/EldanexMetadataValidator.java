/*
 * Checks an in-memory metadata configuration against reference data and the live database, and
 * records numbered validation messages. It also reports whether any message was an ERROR. The
 * configuration covers models, categories, fields, metadata tables, lookup domains, cascading
 * groups and restrictions. validateMetadata stores its inputs in fields, rebuilds the lookup maps
 * from the configuration's mapping arrays, and then runs each check in turn; the checks read those
 * maps instead of re-scanning the configuration. Scalar and tabular fields both pass through
 * validateMetadataField, which fans out to the domain, restriction, cascading, edit-type,
 * table/column and search-usage checks. Several checks query the database through the storage
 * context or run search tasks with the session, and two of them rewrite datatypes on the
 * configuration objects they inspect.
 */
package com.eldanex.server.metadata.validation;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.task.RetrieveSavedSearchListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSavedSearchListByModelIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByModelIdTask;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ELDANEX's implementation of the metadata configuration validation interface.
 */
public class EldanexMetadataValidator implements MetadataValidator
{
	
	private static final Log log = LogFactory.getLog(EldanexMetadataValidator.class);
	
	/**
	 * Column name that editable fields must not map to, and that the model NOT NULL check does not
	 * require to be mapped; it is compared case-insensitively.
	 */
	public static final String COLUMN_NAME_UOI_ID = "UOI_ID";

	/**
	 * Database datatype value that validateColumnDataType treats as an unresolved column type and
	 * reports as message 304.
	 */
	public static final String DATA_TYPE_UNDEFINED = "UNDEFINED";

	/**
	 * Session from the latest validateMetadata call; the search-usage checks return false without
	 * querying when it is null.
	 */
	private SecuritySession session = null;
	
	/**
	 * Leaves the storage context null, so setStorageContext must be called before
	 * validateMetadata; the lookup-domain, domain-query and model-deletion checks open JDBC
	 * connections through it.
	 */
	public EldanexMetadataValidator()
	{
	}
	
	public EldanexMetadataValidator (StorageContext storageContext)
	{		
		_storageContext  = storageContext;
	}
	
	public StorageContext getStorageContext()
	{
		return _storageContext;
	}

	public void setStorageContext(StorageContext context)
	{
		_storageContext = context;
	}

	//reserved system field IDs
	public static final String RESERVED_FIELD_IDS = "ELDANEX.FIELD.RIGHT HOLDER NAME, ELDANEX.FIELD.RIGHT HOLDER TYPE, ELDANEX.FIELD.OBJECT MIME TYPE";

	//reserved system domain IDs
	public static final String RESERVED_DOMAIN_IDS = "ELDANEX.DOMAIN.RIGHT_HOLDER_TYPES, ELDANEX.DOMAIN.RIGHT_HOLDERS, ELDANEX.DOMAIN.MIME_TYPES";

	//local data structures
	Map<String, ArrayList> _categoryToFieldsMap = new HashMap<String, ArrayList>(40);
	/**
	 * Reverse of the category-to-fields map: each field ID maps to every category it is mapped
	 * into, in configuration order; a repeated mapping row stays as a repeated entry.
	 */
	Map<String, ArrayList> _fieldToCategoryMap = new HashMap<String, ArrayList>(400);
	/**
	 * Maps a category ID to the model IDs it appears in, and the next map holds the reverse; both
	 * are filled from the model-category mapping array.
	 */
	Map<String, ArrayList> _categoryToModelMap = new HashMap<String, ArrayList>(40);
	Map<String, ArrayList> _modelToCategoryMap = new HashMap<String, ArrayList>(10);
	/**
	 * Maps a field ID to its field, split by whether the field came from a metadata table
	 * (tabular) or from the scalar field list; validateModelMappings looks in the scalar map
	 * first.
	 */
	Map<String, MetadataField> _tabularFieldMap = new HashMap<String, MetadataField>(200);
	Map<String, MetadataField> _scalarFieldMap = new HashMap<String, MetadataField>(200);
	Map<String, MetadataTable> _metaTableMap = new HashMap<String, MetadataTable>(30);
	/**
	 * Maps a category ID to the IDs of the metadata tables that hold at least one field of that
	 * category; validateModelMappings uses it to find a table that one model reaches twice.
	 */
	Map<String, HashSet> _categoryToMetaTableMap = new HashMap<String, HashSet>(40);
	/**
	 * Table/column/model triples already claimed by a field during this run. The set is kept
	 * across validateMetadataField calls, so a second field on the same column in the same model
	 * is reported.
	 */
	HashSet<TableColumnModelKey> _tableColumnModelSet =	new HashSet<TableColumnModelKey>(200);
	/**
	 * Maps a prompt to the most recently registered field with that prompt; populateFieldMaps
	 * compares each new field only with the field it replaces.
	 */
	Map<String, MetadataField> _promptToFieldMap = new HashMap<String, MetadataField>(200);
	
	//use the following map to catch odd situations by analyzing table.column mappings from scalar and tabular fields
	HashMap<TableColumnKey, ArrayList> _tableColumnMap = new HashMap<TableColumnKey, ArrayList>(200);

	//output data structures
	List<MetadataValidationMessage> _validationMessages = new ArrayList<MetadataValidationMessage>(20);
	
	//configuration data
	private MetadataConfiguration _configuration;
	/**
	 * Holds the database table descriptions, cascading tables and field restrictions that the
	 * configuration is checked against.
	 */
	private MetadataReferenceData _referenceData;
	private StorageContext _storageContext;
	
	//flag
	private boolean _isMetadataValid = true;

	/**
	 * Runs the checks in a fixed order and returns false if any ERROR was recorded. The lookup
	 * maps must be rebuilt before any check reads them, and validateModelMappings relies on
	 * _tableColumnModelSet being cleared here. _isMetadataValid is reset to true at the start
	 * of each run.
	 */
	@Override
	public boolean validateMetadata(MetadataConfiguration configuration,
                                    MetadataReferenceData refData,
									SecuritySession session )
	{
		//reset things
		_configuration = configuration;
		_referenceData = refData;
		this.session = session;
		_validationMessages.clear();
		_tableColumnModelSet.clear();
		_isMetadataValid = true;

		// populate lookup collections
		initializeLookupCollections();

		// validate each part of the configuration
		validateCascadingGroups(); // validate cascading groups
		validateGlobalMappings();
		validateModelMappings();
		validateLookupDomain();
		// Tabular fields are checked before scalar fields, so when one of each claims the same
		// table, column and model, the duplicate is detected while the scalar field is processed.
		validateTabularMetadataFields();
		validateScalarMetadataFields();
		// Runs last. It queries the database and the search tasks for each model that is present
		// in the MODELS table but absent from the configuration.
		validateModelDeletions();
		
		// Every message, warnings included, is also written to the log at info level.
		for (MetadataValidationMessage message : _validationMessages )
		{
			log.info(message.toString());
		}
		
		return _isMetadataValid;
	}

	/**
     * Retrieves the {@link MetadataValidationMessage}s that were
     * generated during the invocation of {@link #validateMetadata}
     * 
     * @return a list of validation messages
     */
	@Override
	public List<MetadataValidationMessage> getValidationMessages()
	{
		// Returns the live list, which the next validateMetadata call clears and refills.
		return _validationMessages;
	}

	//utility method to add a message to the collection
	private void addValidationMessage(int id, 
			MetadataValidationMessage.Severity severity, 
			Object[] params)
	{
		// The message text is looked up by the ID in string form, so 311 becomes "311"; parameters
		// are attached only when given.
		MetadataValidationMessage message = 
			new MetadataValidationMessage(id, MetadataValidationMessage.getString(id+""), severity);
		if(params != null)
			message.setMessageParams(params);
			
		// Any ERROR turns the run's result to false, and nothing sets it back until the next run;
		// a WARNING leaves the result unchanged.
		_validationMessages.add(message);
			
		//if ERROR then the configuration becomes invalid
		if(severity == MetadataValidationMessage.Severity.ERROR)
			_isMetadataValid = false;
	}

   /* 
    * Validate global settings that impact the entire configuration
    */
	private void validateGlobalMappings()
	{
		// Reports a table.column that is shared by at least one scalar field and at least one
		// tabular field; several fields of the same kind sharing a column pass this check.
		for(Iterator<TableColumnKey> tcKeys = _tableColumnMap.keySet().iterator(); tcKeys.hasNext();)
		{
			boolean errorExists = false;
			TableColumnKey tcKey = tcKeys.next();
			ArrayList<MetadataField> fields = _tableColumnMap.get(tcKey);
			if(fields.size() > 1)
			{
				// Names are collected while the loop runs, and the loop stops at the first field
				// of the other kind. The message therefore lists fields up to that one: for scalar
				// S1, scalar S2, tabular T1, scalar S3 the list is "S1, S2, T1" once the trailing
				// separator is cut.
				StringBuffer fieldNames = new StringBuffer(100);
				boolean containsScalarField = false;
				boolean containsTabularField = false;
				for(MetadataField field : fields)
				{
					fieldNames.append(field.getId().asString() + ", ");
					if(field.isTabular())
					{
						containsTabularField = true;
						if(containsScalarField)
						{
							errorExists = true;
							break;
						}
					}
					else
					{
						containsScalarField = true;
						if(containsTabularField)
						{
							errorExists = true;
							break;
						}
					}
				}
				if(errorExists)
				{
					//generate an error
					String errorFields = fieldNames.substring(0, fieldNames.length() - 2);
					Object[] args = {tcKey._tableId, tcKey._columnId, errorFields};
					addValidationMessage(311, MetadataValidationMessage.Severity.ERROR, args);
				}
			}
		}
	}

   /* 
    * Validate model definitions
    */
	private void validateModelMappings()
	{
		// Keys combine model and category, so a category counts as repeated only when the same
		// model lists it twice; the set itself spans all models.
		HashSet modelIdCategoryName = new HashSet(20);
		MetadataModel[] models = _configuration.getModels();
		if(models != null)
		{
			//prompts must be unique within a model
			HashSet<ModelFieldPromptKey> modelFieldPromptSet = new HashSet<ModelFieldPromptKey>(200); 
			
			//get the table definitions in a format we can use
			DatabaseTable[] dbTableArray = _referenceData.getMetadataTables();
			// Maps a table name to the names of its NOT NULL columns. It is built once from the
			// reference data and shared by every model's check below.
			Map<String, List<String>> tableToNotNullColumns = new HashMap<String, List<String>>();
			// Nothing is collected if the reference data has no metadata tables. Null
			// entries inside the array are skipped.
			if(dbTableArray != null)
			for(DatabaseTable table : dbTableArray)
			{
				if(table != null)
				{
					DatabaseColumn[] columns = table.getColumns();
					List<String> notNullColumns = new ArrayList<String>();
					for(DatabaseColumn column : columns)
					{
						if(column.isNullable() != true)
							notNullColumns.add(column.getColumnName());
					}
					tableToNotNullColumns.put(table.getTableName(), notNullColumns);
				}
			}
			
			for(MetadataModel model : models)
			{
				// Metadata table IDs this model has already reached through an earlier category; a
				// second category that leads to the same metadata table gives message 103.
				HashSet<String> modelMetaTableIds = new HashSet<String>(10);
				// Maps a database table to the columns this model's fields map to, gathered across
				// all of the model's categories; the result is compared with the NOT NULL list.
				Map<String, List<String>> tableToAssociatedColumns = new HashMap<String, List<String>>();
				
				String modelId = model.getId().asString();
				// Categories come from the model-category mapping array, not from the model
				// object. A model with no mapping skips the category checks and reaches the NOT
				// NULL check with nothing mapped.
				ArrayList<String> categories = _modelToCategoryMap.get(modelId);
				
				if(categories != null)
				{
					for(String categoryId : categories)
					{
						ModelCategoryNameKey modelCatNameKey = new ModelCategoryNameKey(modelId, categoryId);
						if(!modelIdCategoryName.add(modelCatNameKey))
						{
							//generate an error message
							Object[] args = {modelId, categoryId};
							addValidationMessage(601, MetadataValidationMessage.Severity.ERROR, args);
						}
						
						//retrieve the list of fields
						ArrayList<String> fields =_categoryToFieldsMap.get(categoryId);
						// A category that the model lists but that has no field mappings is only a
						// warning.
						if(fields == null)
						{
							Object[] args = {modelId, categoryId};
							addValidationMessage(600, MetadataValidationMessage.Severity.WARNING, args);
						}
						else
						{
							for(String fieldId : fields)
							{
								MetadataField field = null;
								// The scalar lookup comes first, so an ID present in both maps
								// resolves to the scalar field; an ID found in neither map
								// contributes no column.
								field = _scalarFieldMap.get(fieldId);
								if(field == null)
									field = _tabularFieldMap.get(fieldId);
									
								//record the columns each table is mapped to
								if(field != null)
								{
									List<String> mappedColumns = tableToAssociatedColumns.get(field.getTableName());
									if(mappedColumns == null)
										mappedColumns = new ArrayList<String>();
									
									mappedColumns.add(field.getColumnName());
									tableToAssociatedColumns.put(field.getTableName(), mappedColumns);
								}
							       
								//check for uniqueness of prompts within the model
								ModelFieldPromptKey mfpkey = new ModelFieldPromptKey(modelId, (field != null ? field.getPrompt() : ""));
								// The prompt set spans all models, but its key includes the model,
								// so a prompt may be reused across models. Within one model, two
								// fields sharing a prompt, or one field reached through two
								// categories, give message 605.
								if(!modelFieldPromptSet.add(mfpkey))
								{
									Object[] args = {(field != null ? field.getPrompt() : ""), 
										fieldId, modelId};
									addValidationMessage(605, MetadataValidationMessage.Severity.ERROR, args);
								}
							}
						}
						
						// Only categories that have fields in some metadata table appear in this
						// map, so other categories add nothing to the per-model table check.
						HashSet<String> metaTableIdList = _categoryToMetaTableMap.get(categoryId);
						if(metaTableIdList != null)
						{
							for(String metaTableId : metaTableIdList)
							{
								if(!modelMetaTableIds.add(metaTableId))
								{
									//generate an error
									Object[] args = {metaTableId, modelId};
									addValidationMessage(103, MetadataValidationMessage.Severity.ERROR, args);
								}
							}
						}
					}
				}

				// Comma separated list of default model ids
				String defaultModels = "ELDANEX.MODEL.DEFAULT, ELDANEX.MODEL.PROJECT, ELDANEX.MODEL.PARTICIPANT, ELDANEX.MODEL.COMMENTS, ELDANEX.MODEL.BASIC FOLDER";
				boolean isDefault = false;
				// Membership is a String.contains test against the comma-separated list of default
				// model IDs. A match skips only the NOT NULL check.
				isDefault = defaultModels.contains(modelId);
				//then check to make sure all NOT NULL columns are mapped
				if(!isDefault)	//Validate not null field check only for Non default models.
				{
					// For a table DOC whose NOT NULL columns are UOI_ID, TITLE and OWNER, a model
					// that maps only TITLE gets one warning, for OWNER, with a mapped count of 1;
					// UOI_ID is exempt and the UOIS table is skipped entirely.
					Set<String> mappedTables = tableToAssociatedColumns.keySet();
					if(mappedTables != null)
					{
						for(String table : mappedTables)
						{
							// Skip validation against the "UOIS" table
							if (table != null && !table.equalsIgnoreCase("UOIS"))	
							{
								List<String> mappedColumns = tableToAssociatedColumns.get(table);
								// Tables absent from the reference data have no NOT NULL list and
								// are not checked. Table keys and column names are matched
								// case-sensitively here.
								List<String> notNullColumns = tableToNotNullColumns.get(table);
								if(notNullColumns != null)
								{	
									for(String notNullColumn : notNullColumns)
									{
										//the UOI_ID column does not need to be mapped
										if(notNullColumn != null && !mappedColumns.contains(notNullColumn) && !(notNullColumn.equalsIgnoreCase(COLUMN_NAME_UOI_ID)))
										{
											Object[] args = {modelId, table, mappedColumns.size(), notNullColumn};
											addValidationMessage(107, MetadataValidationMessage.Severity.WARNING, args);
										}
									}
								}
							}
						}
					}	
				}
							
			}
		}
	}

   /* 
    * Validate look up domains.
    */
	private void validateLookupDomain()
	{
		// A domain with a non-blank implementation class is checked only by loading that class.
		// Otherwise, if its query table, join column, datatype and query are all set, its datatype
		// is compared with the join column's database type and its query is run. A domain that
		// matches neither case gets no check here.
		LookupDomain[] domains = _configuration.getLookupDomains();
		if(domains != null)
		{
			for(LookupDomain domain : domains)
			{
				if(domain != null)
				{
					if(domain.getImplementationClass() != null
						&& !domain.getImplementationClass().trim().equals(""))
					{
						String className = domain.getImplementationClass();
						
						//make sure the class name exists locally
						try
						{
							// Class.forName also runs the class's static initialization; a missing
							// class and a linkage failure both give message 408.
							Class.forName(className);
						}
						catch(ClassNotFoundException cnf)
						{
							Object[] args = {domain.getDomainId(), className};
							addValidationMessage(408, MetadataValidationMessage.Severity.ERROR, args);
						}
						catch(LinkageError le)
						{
							Object[] args = {domain.getDomainId(), className};
							addValidationMessage(408, MetadataValidationMessage.Severity.ERROR, args);
						}
						
					}
					else if(domain.getQueryTableName() != null && domain.getQueryJoinColumnName() != null
							&& domain.getDatatype() != null && domain.getQuery() != null) //Query based lookup domain
					{
						// If domain is reserved domain then change it's data type to Number for join column
						if((RESERVED_DOMAIN_IDS.contains(domain.getDomainId().asString())) 
													& domain.getDatatype().equalsIgnoreCase("INTEGER"))
						{
							// The reserved domains are switched from INTEGER to NUMBER on the
							// configuration object itself. This happens before the type comparison
							// below and before validateDomainedField later compares field and
							// domain datatypes.
							domain.setDatatype("NUMBER");
						}
						
						// Lookup data type should match the data type of the join column of the query table.
						String dataType = null;
						ResultSet resultSet = null;
						try
						{
							// The join column's type comes from JDBC DatabaseMetaData, with the
							// table and column names upper-cased, and only the first matching row
							// is read. If no row is found or the lookup fails, dataType stays null
							// and the type comparison is skipped.
							DatabaseMetaData metadata = _storageContext.getJDBCConnection().getMetaData();
							resultSet = metadata.getColumns(null, null, 
									domain.getQueryTableName().toUpperCase(), 
										domain.getQueryJoinColumnName().toUpperCase());
							if (resultSet.next())
							{
							    String name = resultSet.getString("COLUMN_NAME");
							    dataType = resultSet.getString("TYPE_NAME");
							    log.debug(" Requested for Column name: ["+name+"]; type: ["+dataType+"]; for table [" 
							    						+ domain.getQueryTableName().toUpperCase()+"]");
							}
						}
						catch(BaseTeamsException sql)
						{
							log.error("Error while retrieving metadata domain validation with join column [" 
								+ domain.getQueryJoinColumnName()+"] from Table ["
								+ domain.getQueryTableName()+"]");							
						}
						catch(SQLException sql)
						{
							log.error("Error while retrieving data type for join column [" 
									+ domain.getQueryJoinColumnName()+"] from Table ["
									+ domain.getQueryTableName()+"]");														
						}
						finally
						{
							// Only the result set is passed for closing, because
							// DatabaseMetaData.getColumns returns a result set without a statement
							// of this method's own.
							JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, resultSet);
						}
						
						boolean invalid = false;
						// Each domain datatype accepts a fixed set of database type names,
						// compared case-insensitively: a CHAR domain on a VARCHAR2 column passes,
						// while a NUMBER domain on a DECIMAL column gives message 407. An
						// unrecognised domain datatype is only logged.
						if(dataType != null)
						{
							if (domain.getDatatype().equalsIgnoreCase("CHAR"))
							{
								if ( !("CHAR".equalsIgnoreCase(dataType) 
										|| "VARCHAR".equalsIgnoreCase(dataType)
										|| "VARCHAR2".equalsIgnoreCase(dataType)
										|| "NVARCHAR2".equalsIgnoreCase(dataType)
										|| "NVARCHAR".equalsIgnoreCase(dataType)
										|| "NCHAR".equalsIgnoreCase(dataType)))
								{
									invalid = true;
								}
							}
							else if("INTEGER".equalsIgnoreCase(domain.getDatatype()) 
									|| "LONG".equalsIgnoreCase(domain.getDatatype()) 
									|| "NUMBER".equalsIgnoreCase(domain.getDatatype()) 
									|| "FLOAT".equalsIgnoreCase(domain.getDatatype()))
							{
								if ( !(dataType.equalsIgnoreCase("NUMBER") 
										|| dataType.equalsIgnoreCase("NUMERIC")
										|| dataType.equalsIgnoreCase("BIGINT")
										|| dataType.equalsIgnoreCase("INT")))  
								{
									invalid = true;
								}
							}
							else if("CLOB".equalsIgnoreCase(domain.getDatatype()))
							{
								if (!dataType.equalsIgnoreCase("CLOB"))
								{
									invalid = true;
								}
							}
							else if("BLOB".equalsIgnoreCase(domain.getDatatype()))
							{
								if (!dataType.equalsIgnoreCase("BLOB"))
								{
									invalid = true;
								}
							}
							else if("DATE".equalsIgnoreCase(domain.getDatatype()))
							{
								if (!(dataType.equalsIgnoreCase("DATE")
										|| dataType.equalsIgnoreCase("DATETIME")
										|| dataType.equalsIgnoreCase("TIMESTAMP")))
								{
									invalid = true;
								}
							}
							else
							{
								log.error("Lookup domain [" + domain.getDomainId() 
										+ "] is having data type of '"+ domain.getDatatype()
										+"' which is not supported for assigned join ID column ["
										+ domain.getQueryJoinColumnName()+"] of data type '"
										+dataType+"' from Table ["+ domain.getQueryTableName()+"].");								
							}
							if(invalid)
							{
								//generate an error
								Object[] args = {domain.getDomainId(), domain.getDatatype(), dataType};
								
								addValidationMessage(407, 
										MetadataValidationMessage.Severity.ERROR, args);
							}
						}
						
						// The query is run even when the data type check fails.
						validateDomainQuery(domain.getDomainId().asString(),
								             domain.getQuery());
					}
				}
				
			}
		}
	}

   /* 
    * Validate tabular fields. This validation piggy backs on the scalar validation and
    * validates the uniqueness of tables and table columns across all models
    */
	private void validateTabularMetadataFields()
	{
		// A metadata table with no fields yields warning 102 and nothing else; every other table
		// is checked field by field.
		MetadataTable[] metadataTables = _configuration.getAllMetadataTables();
		if(metadataTables != null )
		{
			for(MetadataTable metadataTable : metadataTables )
			{
				String metadataTableId = metadataTable.getId().toString();
				
				MetadataField[] fields = metadataTable.getAllMetadataFields();
				if(fields == null || fields.length == 0)
				{
					Object[] args = {metadataTableId};
					addValidationMessage(102, MetadataValidationMessage.Severity.WARNING, args);
				}
				else
				{
					validateMetadataTableFields(metadataTableId, fields);
				}
			}
		}
	}

	//validate the fields in a metadata table
	private void validateMetadataTableFields(String metaTableId,
			final MetadataField[] metaTableFields)
	{
		// The set is local to one metadata table, so the duplicate-sequence check never crosses
		// tables.
		HashSet<CategoryIdMetaTableIdMetaSequenceKey> 
			categoryIdMetaTableIdMetaSeqSet = new HashSet<CategoryIdMetaTableIdMetaSequenceKey>(50);
		
		// Each of the two consistency checks below reports at most once per table and then stops
		// comparing.
		boolean categoryProblemFound = false;
		boolean databaseTableProblemFound = false;
		ArrayList categoryList = null;
		String databaseTable = null;
		
		for(MetadataField metaTableField : metaTableFields)
		{
			if(!categoryProblemFound)
			{
				String metaFieldId = metaTableField.getId().asString();
				ArrayList fieldCategories = _fieldToCategoryMap.get(metaFieldId);
				// While the reference is still null, each field's list takes its place, so fields
				// without categories at the start of the table are not compared. Order is ignored
				// but size counts: against the reference [C1, C2], a field with [C2, C1] passes
				// and a field with [C1] gives message 100.
				if(categoryList == null)
				{
					categoryList = fieldCategories;
				}
				else
				{
					// The first field's category list is the reference. A later field with no
					// categories does not match it.
					if( (fieldCategories == null)
						|| (fieldCategories.size() != categoryList.size())
						|| (!categoryList.containsAll(fieldCategories)) )
					{
						//generate an error message
						Object[] args = {metaTableId};
						addValidationMessage(100, MetadataValidationMessage.Severity.ERROR, args);
						categoryProblemFound = true;
					}
				}
			}
			
			if(!databaseTableProblemFound)
			{
				// Database table names are compared case-insensitively; as with categories, a null
				// table name on a leading field leaves the reference unset.
				if(databaseTable == null)
				{
					databaseTable = metaTableField.getTableName();
				}
				else
				{
					if(!databaseTable.equalsIgnoreCase(metaTableField.getTableName()))
					{
						//generate error message
						Object[] args = {metaTableId};
						addValidationMessage(101, MetadataValidationMessage.Severity.ERROR, args);
						databaseTableProblemFound = true;
					}
				}
			}
			
			// The cast assumes that every field a metadata table returns is a MetadataTableField.
			MetadataTableField tableField = (MetadataTableField)metaTableField;
			//then check for metatable sequence mismatches
			String fieldId = tableField.getId().asString();
			// For each category of the field, the pair of category and sequence must be new within
			// this table: if F1 and F2 both have sequence 3 in category C, F2 gets message 604.
			// Fields without a sequence are left out of this check.
			ArrayList<String> categoryIdList = _fieldToCategoryMap.get(metaTableField.getId().asString());
			if(categoryIdList != null)
			{
				for(String categoryId : categoryIdList)
				{
					Integer metaTableSeq = tableField.getMetaTableSeq();
					//check to ensure that metaTableSequence is populated
					if(metaTableSeq != null)
					{
						CategoryIdMetaTableIdMetaSequenceKey key =
							new CategoryIdMetaTableIdMetaSequenceKey(categoryId,
								metaTableId, metaTableSeq.toString());
						if(!categoryIdMetaTableIdMetaSeqSet.add(key))
						{
							Object[] args = {fieldId, metaTableId, categoryId};
							addValidationMessage(604, MetadataValidationMessage.Severity.ERROR, args);
						}
					}
				}
			}
			
			//check to see if ParentTableId and MetaTableSequence are merely in conflict
			if(tableField.getParentTableId() != null
				&& tableField.getMetaTableSeq() == null)
			{
				//generate message
				Object[] args = {fieldId};
				// Parent table ID and sequence must be both set or both absent, and each half-set
				// combination has its own message.
				addValidationMessage(106, MetadataValidationMessage.Severity.ERROR, args);
			}
			if(tableField.getParentTableId() == null
				&& tableField.getMetaTableSeq() != null)
			{
				Object[] args = {fieldId};
				addValidationMessage(105, MetadataValidationMessage.Severity.ERROR, args);
			}
			
			// Any sortable tabular field is an ERROR.
			if(tableField.isSortable())
			{
				Object[] args = {fieldId};
				addValidationMessage(104, MetadataValidationMessage.Severity.ERROR, args);
			}
			
			// Tabular fields then receive the same per-field checks as scalar fields.
			validateMetadataField(metaTableField);
		}
	}

   /* 
    * Validate scalar fields
    */
	private void validateScalarMetadataFields()
	{
		// Scalar fields go straight to the shared per-field checks; there is no table-level
		// grouping for them.
		MetadataField[] fields = _configuration.getAllScalarMetadataFields();
		if(fields != null)
			for(MetadataField field : fields)
				validateMetadataField(field);
	}
	
	//validate a field that maps to a column and table
	private void validateMetadataField(MetadataField field)
	{
		// The set is local to this call, so message 602 means this one field reaches the same
		// model through two of its categories. For example, field F in categories C1 and C2, both
		// mapped to model M, gives one 602.
		HashSet<ModelFieldKey> modelFieldSet = new HashSet<ModelFieldKey>(200);
		
		String fieldId = field.getId().asString();
		//reserved system fields use NUMBER instead of INTEGER
		if((RESERVED_FIELD_IDS.contains(fieldId)) 
								& field.getDataType().equalsIgnoreCase("INTEGER"))
		{
			// Reserved fields are switched from INTEGER to NUMBER on the configuration object
			// before any datatype comparison, including the domain and column checks below.
			field.setDataType("NUMBER");
		}
		
		ArrayList<String> categoryIdList = _fieldToCategoryMap.get(fieldId);
		if(categoryIdList != null)
		{
			// Holds the distinct models this field reaches; the table/column check below runs once
			// for each of them.
			HashSet<String> modelIdSet = new HashSet<String>(5);
			for(String categoryId : categoryIdList)
			{
				ArrayList<String> modelIdList = _categoryToModelMap.get(categoryId);
				if(modelIdList != null)
				{
					for(String modelId : modelIdList)
					{
						modelIdSet.add(modelId);
						ModelFieldKey key = new ModelFieldKey(modelId, fieldId);
						if(!modelFieldSet.add(key))
						{
							//generate an error message
							Object[] args = {fieldId, modelId, categoryId};
							addValidationMessage(602, MetadataValidationMessage.Severity.ERROR, args);
						}
					}
				}
			}
			
			//run the check for table column model duplication
			for(String modelId : modelIdSet)
			{
				// Only fields with a non-empty table name and column name take part.
				if(field.getTableName() != null && field.getColumnName() != null &&
						field.getTableName().length() > 0 &&    
						field.getColumnName().length() > 0)
				{
					TableColumnModelKey key = 
						new TableColumnModelKey(field.getTableName(), field.getColumnName(), modelId);
				
					// The set spans the whole run, so the second field to claim a table.column
					// within one model is the one reported.
					if(!_tableColumnModelSet.add(key))
					{
						//generate an error message
						Object[] args = {field.getTableName(), field.getColumnName(), modelId};
						addValidationMessage(310, MetadataValidationMessage.Severity.ERROR, args);
					}
				}
			}
		}
		
		// A cascading group ID, domain ID or restriction ID triggers its check only when its
		// identifier string is non-empty. A field flagged as domained without a domain ID still
		// goes to validateDomainedField.
		if(field.getCascadingGroupId() != null
			&& !field.getCascadingGroupId().getTeamsId().equals(""))
			validateCascadingField(field);
		  
		if (field.isDomained()
				|| (field.getDomainId() != null
						&& !field.getDomainId().getTeamsId().equals(""))) {
			validateDomainedField(field);
		}

		if (field.getRestrictionId() != null
				&& !field.getRestrictionId().getTeamsId().trim().equals("")) {
			validateRestrictedField(field);
		}
		
		// Disabled fields skip the edit-type, table/column, UOI_ID and search checks; a field that
		// is disabled but displayable is only a warning.
		if(field.isEnabled())
		{
			validateFieldEditTypes(field);
			// External fields are exempt from the table and column requirements. For other fields,
			// a missing table or column gives its own message and can also produce a 301 from
			// validateDatabaseTableAndColumn.
			if(!field.isExternal())
			{
				if(field.getTableName() == null)
				{
					Object[] args = {fieldId};
					addValidationMessage(302, MetadataValidationMessage.Severity.ERROR, args);
				}
				if(field.getColumnName() == null)
				{
					Object[] args = {fieldId};
					addValidationMessage(303, MetadataValidationMessage.Severity.ERROR, args);
				}
				validateDatabaseTableAndColumn(field);
			}
			
			//verify that editable fields don't map to a UOI_ID
			if(field.isEditable())
			{
				String columnName = field.getColumnName();
				if((columnName != null) &&  
						(columnName.equalsIgnoreCase(COLUMN_NAME_UOI_ID)))
				{
					Object[] args = {fieldId, field.getTableName()};
					addValidationMessage(309, MetadataValidationMessage.Severity.ERROR, args);
				}
			}
			// Search usage is looked up only for non-searchable fields, and each lookup can run
			// two search tasks. A hit is a warning whose ID depends on whether the field is
			// tabular.
			if(!field.isSearchable() && isFieldUsedInSearches(field.getId(),
					session))
			{
				if(!field.isTabular())
				{
					Object[] args = {field.getId()};
					addValidationMessage(704, MetadataValidationMessage.Severity.WARNING, args);
				}
				else
				{	
					Object[] args = {field.getId()};
					addValidationMessage(705, MetadataValidationMessage.Severity.WARNING, args);
				}
				
			}
		}
		else if(field.isDisplayable())
		{
			Object[] args = {fieldId};
			addValidationMessage(500, MetadataValidationMessage.Severity.WARNING, args);
		}
	}

	/**
	 * Checks that the domained flag and the domain ID agree, that the ID names a configured lookup
	 * domain, that the domain is fully defined, that its query runs, and that its datatype equals
	 * the field's datatype.
	 */
	private void validateDomainedField(MetadataField field)
	{
		String fieldId = field.getId().asString();
		TeamsIdentifier domainId = field.getDomainId();
		
		if(field.isDomained() && (domainId == null))
		{
			//generate error message
			Object[] args = {fieldId};
			addValidationMessage(400, MetadataValidationMessage.Severity.ERROR, args);
		}
		
		if(domainId != null && !field.isDomained())
		{
			//generate error message
			Object[] args = {fieldId};
			addValidationMessage(401, MetadataValidationMessage.Severity.ERROR, args);
		}
		
		if(domainId != null)
		{
			// With no lookup domains configured the ID cannot resolve, so message 402 is recorded
			// and the remaining checks are skipped.
			LookupDomain[] domains = _configuration.getLookupDomains();
			if(domains == null)
			{
				Object[] args = {fieldId, domainId};
				addValidationMessage(402, MetadataValidationMessage.Severity.ERROR, args);
				return;
			}
			
			boolean validDomain = false;
			LookupDomain fieldDomain = null;
			for(LookupDomain domain : domains)
			{
				// Domains are matched with TeamsIdentifier.equals, and the first match wins.
				if(domain.getDomainId().equals(domainId))
				{
					validDomain = true;
					fieldDomain = domain;
					break;
				}
			}
			if(!validDomain)
			{
				Object[] args = {fieldId, domainId};
				addValidationMessage(402, MetadataValidationMessage.Severity.ERROR, args);
			}
			else
			{
				//make sure either the implementation class is specified or all other parameters
				if(fieldDomain.getImplementationClass() == null
					&& (fieldDomain.getQueryJoinColumnName() == null
						|| fieldDomain.getQueryTableName() == null
						|| fieldDomain.getQueryDisplayColumnName() == null
						|| fieldDomain.getQuery() == null) )
				{
					// A domain counts as defined when it has an implementation class, or, without
					// one, when it has a join column, table, display column and query.
					Object[] args = {fieldId};
					addValidationMessage(403, MetadataValidationMessage.Severity.ERROR, args);
				}
				// The query is run here with the field ID as its label. A domain shared by several
				// fields therefore has its query executed once per field, besides any run from
				// validateLookupDomain.
				String domainQuery = fieldDomain.getQuery();
				if(domainQuery != null)
			        validateDomainQuery(fieldId, fieldDomain.getQuery());
			     
			     // Datatypes are compared case-insensitively, and a domain without a datatype
			     // skips this check.
			     String domainDataType = fieldDomain.getDatatype();
			     if(domainDataType != null)
			     {
			    	 if(!domainDataType.equalsIgnoreCase(field.getDataType()))
			    	 {
			    		 //generate error message
			    		 Object[] args = {fieldId, field.getDataType(), fieldDomain.getDatatype()};
			    		 addValidationMessage(406, MetadataValidationMessage.Severity.ERROR, args);
			    	 }
			     }
			}
		}
	}
	
	/**
	 * Metadata validation for field restrictions
	 */
	private void validateRestrictedField(MetadataField field)
	{

		String fieldId = field.getId().asString();
		
		//a field cannot be required and restricted at the same time
		if(field.isRequired())
		{
			//generate error message
			Object[] args = {fieldId};
			// Being required is reported, but the restriction lookup below still runs.
			addValidationMessage(1190, MetadataValidationMessage.Severity.ERROR, args);
		}

		FieldRestriction[] restirctions = _referenceData.getFieldRestrictions();
	    
	    field.getRestrictionId().getTeamsNumberId();
	    
	    boolean valid = false;

	    // The restriction ID must equal one of the restrictions in the reference data; the loop
	    // stops at the first match.
	    for (FieldRestriction restr : restirctions)
	    {
			if(restr.getId().equals( field.getRestrictionId() ) )
			{
				valid = true;
				break;
			}
	    }
	    
	    if (!valid){
	    	//generate error message,
			Object[] args = {fieldId, field.getRestrictionId().asString()};
			addValidationMessage(1191, MetadataValidationMessage.Severity.ERROR, args);
	    }
	}

	/**
	 * Metadata validation for cascading fields
	 */
	private void validateCascadingField(MetadataField field)
	{
		String fieldId = field.getId().asString();
		TeamsIdentifier cascadingGroupId = field.getCascadingGroupId();
		
		
		//should not be also a domained field
		if(field.isDomained())
		{
			//generate error message
			Object[] args = {fieldId};
			addValidationMessage(1170, MetadataValidationMessage.Severity.ERROR, args);
		}
		
		
		// No configured cascading groups, or no group with this ID, both give message 1177; in the
		// first case the method returns at once.
		CascadingGroup[] cascadingGroups = _configuration.getCascadingGroups();
		if(cascadingGroups == null)
		{
			Object[] args = {fieldId, cascadingGroupId};
			addValidationMessage(1177, MetadataValidationMessage.Severity.ERROR, args);
			return;
		}
		
		boolean validCascadingGroup = false;
		CascadingGroup cascadingGroup = null;
		for(CascadingGroup group : cascadingGroups)
		{
			if(group.getId().equals(cascadingGroupId))
			{
				validCascadingGroup = true;
				cascadingGroup = group;
				break;
			}
		}
		
		if(!validCascadingGroup)
		{
			Object[] args = {fieldId, cascadingGroupId};
			addValidationMessage(1177, MetadataValidationMessage.Severity.ERROR, args);
		}
		
		// For an enabled, editable field, validateFieldEditTypes repeats the CHAR and CASCADING
		// checks, so the same message can be recorded twice for one field.
		if (validCascadingGroup)
		{
			// must be CHAR type
			if (!field.getDataType().equalsIgnoreCase("CHAR"))
			{
				Object[] args = {fieldId};
				addValidationMessage(1178, MetadataValidationMessage.Severity.ERROR, args);
			}
			// editType pertains to the metadataField, but since we are using a cascading group,
			// it must have an edit type of cascading
			if (field.getEditType() != null && !field.getEditType().equalsIgnoreCase("CASCADING"))
			{
				Object[] args = {fieldId};
				addValidationMessage(1179, MetadataValidationMessage.Severity.ERROR, args);
			}
		}
	}
	
	/**
	 * Runs a lookup-domain query against the live database and records whether it fails or returns
	 * no rows. The first argument is only the label put into messages: a domain ID or a field ID,
	 * depending on the caller.
	 */
	private void validateDomainQuery(String fieldId, String domainQuery)
	{
		PreparedStatement domainQueryStatement = null;
		ResultSet domainQueryResult = null;
		// Only a leading select is accepted, after trimming and lower-casing: "  SELECT NAME FROM
		// T" passes, while a query starting with any other word gets message 404 and is never run.
		if(!domainQuery.toLowerCase().trim().startsWith("select"))
		{
			log.error("Look up domain query should be a read-only query. It should start with select.");
			String msg = "Look up domain query should be a read-only query. It should start with select.Lookup query for "+fieldId+"is not valid.";
			Object[] args = {fieldId, domainQuery, msg};
			addValidationMessage(404, MetadataValidationMessage.Severity.ERROR, args);
			return ;
		}

		try
		{
			Connection connection = _storageContext.getJDBCConnection();
			domainQueryStatement = connection.prepareStatement(domainQuery);
			domainQueryResult = domainQueryStatement.executeQuery();
			boolean domainQueryResturnsValues = false;
			// Only the first row is fetched, and an empty result is a warning, not an error.
			if(domainQueryResult.next())
			{
				domainQueryResturnsValues = true;
			}
			if(!domainQueryResturnsValues)
			{
				Object[] args = {fieldId, domainQuery};
				addValidationMessage(405, MetadataValidationMessage.Severity.WARNING, args);
			}
		}
		catch(Exception e)
		{
			// Any failure, including a null storage context or an SQL error, becomes message 404
			// carrying the exception text.
			Object[] args = {fieldId, domainQuery,e.toString()};
			addValidationMessage(404, MetadataValidationMessage.Severity.ERROR, args);
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException( domainQueryStatement, domainQueryResult );
		}
		return ;
	}
	
	/**
	 * Reads every model ID and name from the MODELS table. On any failure the error is logged and
	 * the models read so far are returned, so a failed read yields an empty or partial list
	 * instead of an exception.
	 */
	private List<MetadataModel> retreiveMetadataModelsinDB()
    {
		PreparedStatement modelQueryStatement = null;
		ResultSet modelQueryResult = null;
		String modelQuery = "SELECT MODEL_ID,NAME FROM MODELS";
		List<MetadataModel> modelIdList = new ArrayList<MetadataModel>(10);
		try
		{
			Connection connection = _storageContext.getJDBCConnection();
			modelQueryStatement = connection.prepareStatement(modelQuery);
			modelQueryResult = modelQueryStatement.executeQuery();
			while(modelQueryResult.next())
			{
				String modelId = modelQueryResult.getString(1);
				String modelName =  modelQueryResult.getString(2);
				modelIdList.add(new MetadataModel(new TeamsIdentifier(modelId), modelName));
			}
		}
		catch(Exception e)
		{
			log.error("ERROR retrieving list of model Ids: "+e);
			return modelIdList;
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException( modelQueryStatement, modelQueryResult );
		}
		return modelIdList;
    }
	
	
	/**
	 * Counts the UOIS rows whose META_MODEL_ID equals the given ID and reports true when the count
	 * is positive; any failure is logged and treated as not in use.
	 */
	private boolean isModelInUse(String modelId)
	{
		boolean modelInUse = false;
		PreparedStatement modelQueryStatement = null;
		ResultSet modelUsageQueryResult = null;
		String modelUsageQuery = "SELECT COUNT(*) FROM UOIS WHERE META_MODEL_ID = ?";
		List<TeamsIdentifier> modelIdList = new ArrayList<TeamsIdentifier>(10);
		try
		{
			Connection connection = _storageContext.getJDBCConnection();
			modelQueryStatement = connection.prepareStatement(modelUsageQuery);
			modelQueryStatement.setString(1, modelId);
			modelUsageQueryResult = modelQueryStatement.executeQuery();
			while(modelUsageQueryResult.next())
			{
				String strCount = modelUsageQueryResult.getString(1);
				int count = Integer.parseInt(strCount);
				if(count >0)
				{
					modelInUse = true;
				}
			}
		}
		catch(Exception e)
		{
			log.error("ERROR retrieving model usage: "+e);
			return modelInUse;
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException( modelQueryStatement, modelUsageQueryResult);
		}
		return modelInUse;
	}
	
	
	/**
	 * Reports whether any search configuration, or failing that any saved search, refers to the
	 * model, and stops at the first non-empty result. A null session or a task failure gives
	 * false.
	 */
	private boolean isModelUsedInSearches(TeamsIdentifier modelId,
			SecuritySession session) {
		
		if(session == null)
		{
			log.warn("isModelUsedInSearches>>Since Session is passed as null, method doesn't proceed further");	
			return false;
		}
		List<SearchConfiguration> searchConfigurations = null;
		List<Search> searches = null;
		try {
			// The tasks run in a fresh read-only StorageContext shared by both requests, not in
			// the validator's own context.
			StorageContext context = new StorageContext();
			context.setReadOnlyMode(true);
			TaskRequest request = new TaskRequest(context);
			RetrieveSearchConfigurationListByModelIdTask retrieveSearchConfigurationListByModelIdTask = new 
							RetrieveSearchConfigurationListByModelIdTask(modelId,false);
			TaskResult result = retrieveSearchConfigurationListByModelIdTask.execute(request, session);
			searchConfigurations = (List<SearchConfiguration>)result.getResultObject();
			if(searchConfigurations != null && searchConfigurations.size() > 0)
				return true;
		
			RetrieveSavedSearchListByModelIdTask retrieveSavedSearchListByModelIdTask = new 
									RetrieveSavedSearchListByModelIdTask(modelId, "fixed",false);
			result = retrieveSavedSearchListByModelIdTask.execute(request, session);
			searches = (List<Search>)result.getResultObject();
			if(searches != null && searches.size() > 0)
				return true;
			
		} catch (BaseTeamsException bte) {	
			log.error("Error while searching using model : " + modelId.asString() + " session " + session);			
			return false;
		}

		return false;
	}
	
	/**
	 * Uses the same two-step lookup as isModelUsedInSearches, keyed by field ID: search
	 * configurations first, then saved searches. It returns false on a null session or a task
	 * failure.
	 */
	public boolean isFieldUsedInSearches(TeamsIdentifier fieldId,
			SecuritySession session) {	
		
		
		List<SearchConfiguration> searchConfigurations = null;
		List<Search> searches = null;
		if(session == null)
		{
			log.warn("Since Session is passed as null, method doesn't proceed further");	
			return false;
		}

		try {
			StorageContext context = new StorageContext();
			context.setReadOnlyMode(true);
			TaskRequest request = new TaskRequest(context);
			RetrieveSearchConfigurationListByFieldIdTask retrieveSearchConfigurationListByFieldIdTask = new 
				RetrieveSearchConfigurationListByFieldIdTask(fieldId,false);
			TaskResult result = retrieveSearchConfigurationListByFieldIdTask.execute(request, session);
			searchConfigurations = (List<SearchConfiguration>)result.getResultObject();	
		
			if(searchConfigurations != null && searchConfigurations.size() > 0)
				return true;
		
			RetrieveSavedSearchListByFieldIdTask retrieveSavedSearchListByFieldIdTask = new 
			RetrieveSavedSearchListByFieldIdTask(fieldId, "fixed",false);
			result = retrieveSavedSearchListByFieldIdTask.execute(request, session);
			searches = (List<Search>)result.getResultObject();
			if(searches != null && searches.size() > 0)
				return true;
		} catch (BaseTeamsException bte) {
			log.error("isFieldUsedInSearches>>Error while searching using field : " + fieldId.asString() + " session " +
				session + " error is " + bte.getMessage());
			return false;
		}
	
		return false;	
	}
	
	/**
	 * Looks up the field's table and column in the reference tables, case-insensitively, and
	 * passes each matching column to validateColumnDataType.
	 */
	private void validateDatabaseTableAndColumn(MetadataField field)
	{
		String fieldId = field.getId().asString();
		
		DatabaseTable[] dbTableArray = _referenceData.getMetadataTables();
		// Without reference tables there is nothing to compare, so the method records nothing.
		if(dbTableArray == null)
			return;
		
		String columnName = field.getColumnName();
		String tableName = field.getTableName();
		
		boolean dbTableExists = false;
		boolean dbColumnExists = false;
		
		if(tableName != null)
		{
			for(DatabaseTable dbTable : dbTableArray)
			{
				if( dbTable.getTableName().equalsIgnoreCase( tableName) )
				{
					dbTableExists = true;
					DatabaseColumn[] dbColumnArray = dbTable.getColumns();
					if(columnName != null)
					{
						for(DatabaseColumn dbColumn : dbColumnArray)
						{
							// There is no break after a match, so every column whose name matches
							// is type-checked.
							if(dbColumn.getColumnName().equalsIgnoreCase(columnName))
							{
								dbColumnExists = true;
								validateColumnDataType( dbColumn, 
										          field, tableName);
							}
						}
					}
				}
			}
			
			// An unknown table also leaves the column flag false, so it yields both 300 and 301. A
			// known table with a null column name yields 301 naming a null column.
			if(!dbTableExists)
			{
				Object[] args = {fieldId, tableName};
				addValidationMessage(300, MetadataValidationMessage.Severity.ERROR, args);
			}
			if(!dbColumnExists)
			{
				Object[] args = {fieldId, columnName, tableName};
				addValidationMessage(301, MetadataValidationMessage.Severity.ERROR, args);
			}
		}
		else if(columnName != null)	//there should not be a null tableName with a non-null columnName
		{
			Object[] args = {fieldId, columnName, "null"};
			addValidationMessage(301, MetadataValidationMessage.Severity.ERROR, args);
		}
	}

	/**
	 * Compares the field's datatype family with the column's database type using the
	 * MetadataConstants type tests. Separately, it warns when a NOT NULL column backs a field that
	 * is not required.
	 */
	private void validateColumnDataType(final DatabaseColumn column, final MetadataField field, 
			String tableName)
	{
		String fieldId = field.getId().asString();
		
		String columnDataType = column.getDatabaseDatatype();
		String fieldDataType = field.getDataType();
		
		// An undefined column type is reported and the family check is skipped, but the
		// nullability warning below still applies.
		if(columnDataType.equalsIgnoreCase(DATA_TYPE_UNDEFINED))
		{
			Object[] args = {fieldId, column.getColumnName(), tableName};
			addValidationMessage(304, MetadataValidationMessage.Severity.ERROR, args);
		}
		else if(fieldDataType.equalsIgnoreCase("CLOB"))
		{
			if(!MetadataConstants.isClobDatabaseType(columnDataType))
			{
				Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
				addValidationMessage(305, MetadataValidationMessage.Severity.ERROR, args);
			}
		}
		else if(fieldDataType.equalsIgnoreCase("BLOB"))
		{
			if(!MetadataConstants.isBlobDatabaseType(columnDataType))
			{
				Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
				addValidationMessage(305, MetadataValidationMessage.Severity.ERROR, args);
			}
		}
		else if(fieldDataType.equalsIgnoreCase("DATE"))
		{
			if(!MetadataConstants.isDateDatabaseType(columnDataType))
			{
				Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
				addValidationMessage(305, MetadataValidationMessage.Severity.ERROR, args);
			}
		}
		else if(fieldDataType.equalsIgnoreCase("CHAR"))
		{
			if(!MetadataConstants.isCharacterDatabaseType(columnDataType))
			{
				Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
				addValidationMessage(306, MetadataValidationMessage.Severity.ERROR, args);
			}
			//the length is only checked for non-domained fields
			if(!field.isDomained())
			{
				// Length is compared only for non-domained CHAR fields: a field length of 100 on a
				// column of size 50 gives message 307, while 50 on a column of 100 passes.
				int fieldLength = field.getDataLength();
				if(fieldLength > column.getSize())
				{
					Object[] args = {fieldId, column.getColumnName(), tableName, fieldLength,
							column.getSize()};
					addValidationMessage(307, MetadataValidationMessage.Severity.ERROR, args);
				}
			}
		}
		else if(fieldDataType.equalsIgnoreCase("NUMBER")
			|| fieldDataType.equalsIgnoreCase("FLOAT")
			|| fieldDataType.equalsIgnoreCase("INTEGER")
			|| fieldDataType.equalsIgnoreCase("LONG"))
		{
			if(!MetadataConstants.isNumericDatabaseType(columnDataType))
			{
				Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
				addValidationMessage(308, MetadataValidationMessage.Severity.ERROR, args);
			}
		}
		// This check runs after every datatype branch, including datatypes not listed above, which
		// skip the family check entirely.
		if(!column.isNullable() && (field.isRequired() != true))
		{
			String fieldType = null;
			if(field.isTabular())
			    fieldType = "Tabular";
			else 
				fieldType = "Scalar";
			Object[] args = {fieldType, fieldId, column.getColumnName(), tableName};
			addValidationMessage(312, MetadataValidationMessage.Severity.WARNING, args);
		}
	}

	/**
	 * Only editable fields are checked. BLOB, CLOB and LONG fields have no edit-type rule, and
	 * every other editable field needs an edit type that fits its kind.
	 */
	private void validateFieldEditTypes(MetadataField field)
	{
		String fieldId = field.getId().asString();
		// One argument array serves every single-argument message in this method.
		Object[] args = {fieldId};
		
		if(field.isEditable())
		{
			if(!field.isDisplayable())
			{
				addValidationMessage(501, MetadataValidationMessage.Severity.WARNING, args);
			}
			
			String dataType = field.getDataType();
			String editType = field.getEditType();
			
			if(dataType.equalsIgnoreCase("BLOB")
				|| dataType.equalsIgnoreCase("CLOB")
				|| dataType.equalsIgnoreCase("LONG"))
			{
				//we can't have edit types for these fields
			}
			else
			{
				// The kind is decided in order: cascading group first, then domained, then
				// numeric, DATE and CHAR datatypes. Only the first matching kind is checked.
				if(editType == null)
					addValidationMessage(200, MetadataValidationMessage.Severity.ERROR, args);
				else
				{
					// if cascading, editType should be "CASCADING" and dataType should be CHAR
					if(field.getCascadingGroupId() != null
							&& !field.getCascadingGroupId().getTeamsId().equals(""))
					{
						if (!editType.equalsIgnoreCase("CASCADING"))
							addValidationMessage(1179, MetadataValidationMessage.Severity.ERROR, args);
						if (!dataType.equalsIgnoreCase("CHAR"))
							addValidationMessage(1178, MetadataValidationMessage.Severity.ERROR, args);
					}
					else if(field.isDomained())
					{
						if(!editType.equalsIgnoreCase("COMBO") && !editType.equalsIgnoreCase("COMBO_NOTNULL") && !editType.equalsIgnoreCase("TYPE_AHEAD"))
							addValidationMessage(201, MetadataValidationMessage.Severity.ERROR, args);
					}
					else if(dataType.equalsIgnoreCase("NUMBER")
								|| dataType.equalsIgnoreCase("INTEGER")
								|| dataType.equalsIgnoreCase("FLOAT")
								|| dataType.equalsIgnoreCase("LONG"))
					{
						if(!editType.equalsIgnoreCase("SIMPLE"))
							addValidationMessage(202, MetadataValidationMessage.Severity.ERROR, args);
					}
					else if(dataType.equalsIgnoreCase("DATE"))
					{
						if(!editType.equalsIgnoreCase("DATE"))
							addValidationMessage(203, MetadataValidationMessage.Severity.ERROR, args);
					}
					else if(dataType.equalsIgnoreCase("CHAR"))
					{
						if(!editType.equalsIgnoreCase("SIMPLE") 
								&& !editType.equalsIgnoreCase("TEXTAREA")
								&& !editType.equalsIgnoreCase("COMBO")
								&& !editType.equalsIgnoreCase("COMBO_NOTNULL")
								&& !editType.equalsIgnoreCase("TYPE_AHEAD"))
							addValidationMessage(204, MetadataValidationMessage.Severity.ERROR, args);
					}
					// These two checks apply to every edit type, whatever branch ran above: a
					// non-domained CHAR field with COMBO passes the CHAR list but still gets
					// message 205.
					if ((editType.equalsIgnoreCase("COMBO") || editType.equalsIgnoreCase("COMBO_NOTNULL"))
							&& !field.isDomained()) {
						Object[] params = {fieldId, editType};
						addValidationMessage(205, MetadataValidationMessage.Severity.ERROR, params);
					}
					if (editType.equalsIgnoreCase("TYPE_AHEAD") && !field.isDomained())
					{
						String fieldType = null;
						if (field.isTabular())
							fieldType = "tabular";
						else
							fieldType = "scalar";
						Object[] params = {fieldType, fieldId, editType};
						addValidationMessage(206, MetadataValidationMessage.Severity.ERROR, params);
					}
				}
			}
		}
	}
	
	/*
	 * Validates if any models are deleted and whether that model
	 * is being used by any existing metadata objects
	 */
	private void validateModelDeletions()
	{	
		// Each model in the MODELS table that the configuration no longer lists counts as deleted;
		// membership uses MetadataModel equality through List.contains.
		List<MetadataModel> existingModelIdList = retreiveMetadataModelsinDB();
		List<MetadataModel> deletedModels = new ArrayList<MetadataModel>(5);
		List<MetadataModel>  configModelList = null;
		MetadataModel[] models = _configuration.getModels();
		if(models != null)
		{
			configModelList = Arrays.asList(models);
		}
		if(existingModelIdList != null)
		{
		for(MetadataModel model : existingModelIdList)
		{
			if(configModelList != null)
			{
				if(!configModelList.contains(model))
				{
					deletedModels.add(model);				
				}
			}
			else
			{
				// With no models in the configuration, every stored model counts as deleted.
				deletedModels.add(model);				
			}
		}
		}
		for(MetadataModel deletedModel:deletedModels)
		{
			String modelId = deletedModel.getId().asString();
			// A deleted model still referenced by UOIS rows is an ERROR; one referenced only by
			// searches is a warning.
			if(isModelInUse(modelId))
			{
				Object[] args = {modelId};
				addValidationMessage(700, MetadataValidationMessage.Severity.ERROR, args);				
			}
			if(isModelUsedInSearches(deletedModel.getId(), session))
			{
				Object[] args = {modelId};
				addValidationMessage(701, MetadataValidationMessage.Severity.WARNING, args);
			}
		}
	}
	
	/**
	 * Validates the cascading groups
	 */
	private void validateCascadingGroups()
	{
		// Each cascading group needs either a table that exists among the reference cascading
		// tables, compared case-insensitively, or an implementation class.
		CascadingGroup[] cascadingGroups = _configuration.getCascadingGroups();
		
		if (cascadingGroups != null)
		{
			for (CascadingGroup cascadingGroup : cascadingGroups)
			{
				String groupId = cascadingGroup.getId().asString();
				// tableName validation
				DatabaseTable[] dbTableArray = _referenceData.getCascadingTables();
				// With no reference cascading tables, message 1182 is recorded for the first group
				// and the method returns, so the remaining groups are not checked.
				if (dbTableArray == null)
				{
					Object[] args = {groupId, cascadingGroup.getDomainTableName()};
					addValidationMessage(1182, MetadataValidationMessage.Severity.ERROR, args);
					return;
				}
				// A blank table name skips the existence check, and the check below then requires
				// an implementation class instead.
				String tableName = cascadingGroup.getDomainTableName();
				boolean dbTableExists = false;
				boolean dbColumnExists = false;	
	
				// consider only validation  the ones that are actually specified.
				if(tableName != null && tableName.length() > 0)		
				{
					for(DatabaseTable dbTable : dbTableArray)
					{
						// see if table exists
						if( dbTable.getTableName().equalsIgnoreCase( tableName) )
						{
							dbTableExists = true;
						}
					}
					
					if(!dbTableExists)
					{
						Object[] args = {groupId, tableName};
						addValidationMessage(1182, MetadataValidationMessage.Severity.ERROR, args);
					}
				}
				// either there has to be an implementation class or table info
				if((cascadingGroup.getImplementationClass() == null || cascadingGroup.getImplementationClass().length() == 0)
					&& (cascadingGroup.getDomainTableName() == null
						|| cascadingGroup.getDomainTableName().length() == 0))
				{
						Object[] args = {cascadingGroup.getId().asString()};
						addValidationMessage(1176, MetadataValidationMessage.Severity.ERROR, args);
				}
			}
		}
	}

	private void initializeLookupCollections()
	{
		//reset all collections first
		_categoryToFieldsMap.clear();
		_fieldToCategoryMap.clear();
		_categoryToModelMap.clear();
		_modelToCategoryMap.clear();
		_tabularFieldMap.clear();
		_categoryToMetaTableMap.clear();
		_metaTableMap.clear();
		_scalarFieldMap.clear();
		_promptToFieldMap.clear();
		_tableColumnMap.clear();
		
		//populate them now
		initializeFieldCategoryMaps();
		// Any duplicate-sequence messages from building the model maps are recorded here, before
		// any check method runs.
		initializeCategoryModelMaps();
		// initializeMetaTableMaps reads _fieldToCategoryMap, so it must follow
		// initializeFieldCategoryMaps. It also registers tabular fields before
		// initializeScalarFieldMap registers scalar ones, which decides which field the prompt
		// check in populateFieldMaps compares against.
		initializeMetaTableMaps();
		initializeScalarFieldMap();
	}

	private void initializeFieldCategoryMaps()
	{
		// Each category-field mapping row adds one entry in both directions. Repeated rows add
		// repeated entries, which later checks can report as duplicates.
		MetadataCategoryFieldMap[] catFieldMapArray = _configuration.getMetadataCategoryFieldMap();
		if(catFieldMapArray != null)
		{
			for(MetadataCategoryFieldMap mcf : catFieldMapArray)
			{
				String fieldId = mcf.getFieldId();
				String categoryId = mcf.getCategoryId();
				mcf.getFieldSequence().toString();
				
				ArrayList<String> fields = _categoryToFieldsMap.get(categoryId);
				if(fields == null)
				{
					fields = new ArrayList<String>(20);
					_categoryToFieldsMap.put(categoryId, fields);
				}
				fields.add(fieldId);
				
	
				ArrayList<String> categories = _fieldToCategoryMap.get(fieldId);
				if(categories == null)
				{
					categories = new ArrayList<String>(3);
					_fieldToCategoryMap.put(fieldId, categories);
				}
				categories.add(categoryId);
			}
		}
	}
	
	private void initializeCategoryModelMaps()
	{
		//lightweight objects for sequence checking
		HashSet<ModelIdSequenceKey> modelCategorySequenceSet = new HashSet<ModelIdSequenceKey>(50);
		
		// Each model's category sequence numbers must be distinct: if model M lists C1 and C2 both
		// at sequence 2, the row for C2 gives message 603.
		MetadataModelCategoryMap[] modelCatMapArray = _configuration.getMetadataModelCategoryMap();
		if(modelCatMapArray != null)
		{
			for(MetadataModelCategoryMap mcm : modelCatMapArray)
			{
				String modelId = mcm.getModelId();
				String categoryId = mcm.getCategoryId();
				String sequence = mcm.getCategorySequence().toString();
				
				ModelIdSequenceKey key = new ModelIdSequenceKey(modelId, sequence);
				if(!modelCategorySequenceSet.add(key))
				{
					//generate an error
					Object[] args = {categoryId, modelId};
					addValidationMessage(603, MetadataValidationMessage.Severity.ERROR, args);
				}
	
				ArrayList<String> models = _categoryToModelMap.get(categoryId);
				if(models == null)
				{
					models = new ArrayList<String>(20);
					_categoryToModelMap.put(categoryId, models);
				}
				models.add(modelId);
				
	
				ArrayList<String> categories = _modelToCategoryMap.get(modelId);
				if(categories == null)
				{
					categories = new ArrayList<String>(3);
					_modelToCategoryMap.put(modelId, categories);
				}
				categories.add(categoryId);			
			}
		}
	}
	
	private void initializeMetaTableMaps()
	{
		// Registers every field of every metadata table as tabular and links each of the field's
		// categories to the table ID.
		MetadataTable[] metaTables = _configuration.getAllMetadataTables();
		if(metaTables != null)
		{
			for(MetadataTable metaTable : metaTables)
			{
				MetadataField[] fields = metaTable.getAllMetadataFields();
				if(fields != null)
				{
					for(MetadataField field : fields)
					{
						String fieldId = field.getId().asString();
	
						populateFieldMaps(field, true);
						
						ArrayList<String> categoryIdList = _fieldToCategoryMap.get(fieldId);
						if(categoryIdList != null)
							{
								for(String categoryId : categoryIdList)
								{
									HashSet<String> metaTablesSet = _categoryToMetaTableMap.get(categoryId);
									if(metaTablesSet == null)
									{
										metaTablesSet = new HashSet<String>(3);
										_categoryToMetaTableMap.put(categoryId, metaTablesSet);
									}
									metaTablesSet.add(metaTable.getId().asString());
								}
						}
						
					}
				}
				_metaTableMap.put(metaTable.getId().asString(), metaTable);
			}
		}
	}
	
	private void initializeScalarFieldMap()
	{
		MetadataField[] scalarFields = _configuration.getAllScalarMetadataFields();
		if(scalarFields != null)
		{
			for(MetadataField field : scalarFields)
				populateFieldMaps(field, false);
		}
	}

	/**
	 * Records a field by ID, by prompt and by table.column; a later field with the same ID in the
	 * same ID map replaces the earlier one.
	 */
	private void populateFieldMaps(MetadataField field, boolean isTabular)
	{
		MetadataField existingField = null;
		String fieldId = field.getId().asString();
		//track fields by ID
		if(isTabular)
			_tabularFieldMap.put(fieldId, field);
		else
			_scalarFieldMap.put(fieldId, field);

		//track fields by prompt
		String fieldPrompt = field.getPrompt();
		if(fieldPrompt != null)
		{
			// Only the field that held the prompt just before is compared, with table and column
			// names compared case-insensitively. Prompts on A (T1.C1), B (T1.C1) and C (T2.C2),
			// registered in that order, give one 606, naming C.
			existingField = _promptToFieldMap.put(fieldPrompt, field);
			//if they are not the same field then they should map to the same column
			if(existingField != null 
				&& field.getTableName() != null
				&& field.getColumnName() != null )
			{
				if(   !(field.getTableName().equalsIgnoreCase( existingField.getTableName() ) )
					|| !(field.getColumnName().equalsIgnoreCase( existingField.getColumnName()))  )
				{
					Object[] args = {fieldPrompt, fieldId};
					addValidationMessage(606, MetadataValidationMessage.Severity.ERROR, args);
				}
			}
		}

		//keep track of table columns and the fields associated with them
		if(field.getTableName() != null && field.getColumnName() != null)
		{
			// Keys compare table and column names exactly, so DOC.TITLE and doc.title are separate
			// entries for validateGlobalMappings.
			TableColumnKey tcKey = 
				new TableColumnKey(field.getTableName(), field.getColumnName());
			ArrayList<MetadataField> fields = _tableColumnMap.get(tcKey);
			if(fields == null)
			{
				fields = new ArrayList<MetadataField>(3);
				_tableColumnMap.put(tcKey, fields);
			}
			fields.add(field);
		}		
	}
	
	// key class
	class TableColumnModelKey
	{
		private String _tableId;
		private String _columnId;
		private String _modelId;
		
		/**
		 * Null parts become empty strings, so equals and hashCode never meet a null.
		 */
		public TableColumnModelKey(String tableId, String colId, String modelId)
		{
			_tableId = tableId != null ? tableId : "";
			_columnId = colId != null ? colId : "";
			_modelId = modelId != null ? modelId : "";
		}

		public boolean equals(Object o) {
			boolean isEqual = false;
			if(o instanceof TableColumnModelKey)
			{
				TableColumnModelKey testKey = (TableColumnModelKey)o;
				if(   testKey._tableId.equals(_tableId) 
					&& testKey._columnId.equals(_columnId)
					&& testKey._modelId.equals(_modelId))
				{
					isEqual = true;
				}
			}
			return isEqual;
		}
		
		public int hashCode()
		{
			// Summing the part hashes makes the hash ignore order: ("A","B",m) and ("B","A",m)
			// share a hash, and equals then tells them apart.
			return (_tableId.hashCode() + _columnId.hashCode() + _modelId.hashCode());
		}
	}

	// key class
	class TableColumnKey
	{
		private String _tableId;
		private String _columnId;
			
		/**
		 * Null parts become empty strings; the parts are compared case-sensitively in equals.
		 */
		public TableColumnKey(String tableId, String colId)
		{
			_tableId = tableId != null ? tableId : "";
			_columnId = colId != null ? colId : "";
		}

		public boolean equals(Object o) {
			boolean isEqual = false;
			if(o instanceof TableColumnKey)
			{
				TableColumnKey testKey = (TableColumnKey)o;
				if(   testKey._tableId.equals(_tableId) 
					&& testKey._columnId.equals(_columnId) )
				{
					isEqual = true;
				}
			}
			return isEqual;
		}
		
		public int hashCode()
		{
			// The sum gives ("A","B") and ("B","A") the same hash; equals separates them.
			return (_tableId.hashCode() + _columnId.hashCode());
		}
	}

	// key class
	class ModelFieldKey
	{
		private String _modelId;
		private String _fieldId;
		
		/**
		 * Used only by validateMetadataField; null parts become empty strings.
		 */
		public ModelFieldKey(String modelId, String fieldId)
		{
			_modelId = modelId != null ? modelId : "";
			_fieldId = fieldId != null ? fieldId : "";
		}

		public boolean equals(Object o) {
			boolean isEqual = false;
			if(o instanceof ModelFieldKey)
			{
				ModelFieldKey testKey = (ModelFieldKey)o;
				if(   testKey._modelId.equals(_modelId) 
					&& testKey._fieldId.equals(_fieldId) )
				{
					isEqual = true;
				}
			}
			return isEqual;
		}
		
		public int hashCode()
		{
			return (_modelId.hashCode() + _fieldId.hashCode());
		}
	}

	// key class
	class ModelFieldPromptKey
	{
		private String _modelId;
		private String _fieldPrompt;
	
		/**
		 * Used by validateModelMappings. The prompt is compared case-sensitively, so "Title" and
		 * "title" do not clash.
		 */
		public ModelFieldPromptKey(String modelId, String fieldPrompt)
		{
			_modelId = modelId != null ? modelId : "";
			_fieldPrompt = fieldPrompt != null ? fieldPrompt : "";
		}

		public boolean equals(Object o) {
			boolean isEqual = false;
			if(o instanceof ModelFieldPromptKey)
			{
				ModelFieldPromptKey testKey = (ModelFieldPromptKey)o;
				if(   testKey._modelId.equals(_modelId) 
					&& testKey._fieldPrompt.equals(_fieldPrompt) )
				{
					isEqual = true;
				}
			}
			return isEqual;
		}
		
		public int hashCode()
		{
			return (_modelId.hashCode() + _fieldPrompt.hashCode());
		}
	}


	// key class
	class ModelCategoryNameKey
	{
		private String _modelId;
		private String _categoryName;
		
		/**
		 * validateModelMappings passes the category ID as the second part; null parts become empty
		 * strings.
		 */
		public ModelCategoryNameKey(String modelId, String categoryName)
		{
			_modelId = modelId != null ? modelId : "";
			_categoryName = categoryName != null ? categoryName : "";
		}

		public boolean equals(Object o) {
			boolean isEqual = false;
			if(o instanceof ModelCategoryNameKey)
			{
				ModelCategoryNameKey testKey = (ModelCategoryNameKey)o;
				if(   testKey._modelId.equals(_modelId) 
					&& testKey._categoryName.equals(_categoryName) )
				{
					isEqual = true;
				}
			}
			return isEqual;
		}
		
		public int hashCode()
		{
			return (_modelId.hashCode() + _categoryName.hashCode());
		}
	}

	// key class
	class ModelIdSequenceKey
	{
		private String _modelId;
		private String _sequence;
			
		/**
		 * The sequence arrives as the string form of the category sequence, so it is compared as
		 * text.
		 */
		public ModelIdSequenceKey(String modelId, String sequence)
		{
			_modelId = modelId != null ? modelId : "";
			_sequence = sequence != null ? sequence : "";
		}

		public boolean equals(Object o) {
			boolean isEqual = false;
			if(o instanceof ModelIdSequenceKey)
			{
				ModelIdSequenceKey testKey = (ModelIdSequenceKey)o;
				if(   testKey._modelId.equals(_modelId) 
					&& testKey._sequence.equals(_sequence) )
				{
					isEqual = true;
				}
			}
			return isEqual;
		}
		
		public int hashCode()
		{
			return (_modelId.hashCode() + _sequence.hashCode());
		}
	}

	// key class
	class CategoryIdMetaTableIdMetaSequenceKey
	{
		private String _categoryId;
		private String _metaTableId;
		private String _metaTableSeq;
			
		/**
		 * Unlike the other keys, the parts are stored as given. The only caller passes a category
		 * from the lookup map, the table ID and a sequence it has already checked is non-null.
		 */
		public CategoryIdMetaTableIdMetaSequenceKey(String categoryId, 
					String metaTableId, String metaTableSeq)
		{
			_categoryId = categoryId;
			_metaTableId = metaTableId;
			_metaTableSeq = metaTableSeq;
		}

		public boolean equals(Object o) {
			boolean isEqual = false;
			if(o instanceof CategoryIdMetaTableIdMetaSequenceKey)
			{
				CategoryIdMetaTableIdMetaSequenceKey testKey = 
					(CategoryIdMetaTableIdMetaSequenceKey)o;
				if(   testKey._metaTableId.equals(_metaTableId) 
					&& testKey._categoryId.equals(_categoryId)
					&& testKey._metaTableSeq.equals(_metaTableSeq) )
				{
					isEqual = true;
				}
			}
			return isEqual;
		}
		
		public int hashCode()
		{
			// The hash is an order-independent sum, as in the other key classes, with equals
			// checking all three parts.
			return (_metaTableId.hashCode() 
					+ _categoryId.hashCode() 
					+ _metaTableSeq.hashCode());
		}
	}
	
}
