/*
 * Validates a SearchConfiguration for the task subclasses that add or update one.
 * validateParameters first loads every metadata field into _allMetadataFields and builds
 * _tableIdsMap from each table's fields. It then walks the fixed condition list and after it the
 * candidate field list, throwing IllegalArgumentException at the first rule broken.
 * checkIfValidMetadataField and checkIfValidFieldReference read _allMetadataFields, so
 * buildAllMetadataFieldsArray must run before them. checkSearchConfigurationNameExists asks the
 * storage manager whether a name is taken, and getAllUserGroupIds returns the distinct ids of all
 * user groups.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchElementReference;
import com.eldanex.search.SearchFieldReference;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchTableFieldReference;
import com.eldanex.search.SearchTableReference;
import com.eldanex.search.SearchTabularCondition;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.task.RetrieveAllFieldsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extended class to add helper methods for Search Configuration tasks.
 */
public abstract class SearchConfigurationTask extends TeamsTask<SearchConfiguration> {
	/**
	 * Holds the result of RetrieveAllFieldsTask and is null until buildAllMetadataFieldsArray
	 * runs, so calling either check method earlier throws NullPointerException when it reads the
	 * array length.
	 */
	private MetadataField[] _allMetadataFields;
	/**
	 * Maps each field id found in a metadata table to that table's id, so a lookup that returns
	 * null means the field is not tabular. validateParameters builds a new map on each call.
	 */
	private Map<TeamsIdentifier, TeamsIdentifier> _tableIdsMap;

    /**
     * Helper method to check whether the configuration name is already in use.
     */
    protected boolean checkSearchConfigurationNameExists(SearchConfiguration config, StorageContext context, SecuritySession securitySession, SearchEntityStorageManager storageManager) {
    	// Stays null if the storage call throws, and the method then returns false.
    	Long configCount = null;

    	try {
    		// A configuration that already has an id is counted with the name-and-id query, and a
    		// new one without an id is counted by name alone.
    		if (config.getId()!=null) { //update
    			configCount = storageManager.retrieveSearchConfigurationCountByNameID(config, context, securitySession);
    		} else { //add
    			configCount = storageManager.retrieveSearchConfigurationCountByName(config, context, securitySession);
    		}
    	} catch (BaseTeamsException e) {
    		// The exception is printed and swallowed, so a failed lookup never reaches the caller
    		// and reads as "name not in use".
    		e.printStackTrace();
    	}

        // Any positive count means the name is taken. For example, a count of 1 returns true,
        // while 0 or null returns false.
        if (configCount != null && configCount >0) {
    		return true;
        }

    	return false;
    }

    /**
     * Checks the fixed conditions and candidate fields against the system's metadata and returns
     * normally only if every rule holds. mdTableIdList is shared by both passes, so a table named
     * in a tabular condition cannot also be listed as a table reference among the candidates.
     * BaseTeamsException comes from loading fields or tables.
     */
    protected void validateParameters(SearchConfiguration searchConfiguration, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		//validate search fields: make sure the fields in the configuration are valid metadata fields
		buildAllMetadataFieldsArray(request, session);

		//map each tabular field id to the id of its metadata table
		_tableIdsMap = new HashMap<TeamsIdentifier, TeamsIdentifier>();

		// Fetched through the MetadataServices singleton with the caller's session.
		MetadataTable[] allMetadataTables = MetadataServices.getInstance().retrieveAllTables(session);
		for (MetadataTable metadataTable : allMetadataTables) {
			TeamsIdentifier tableId = metadataTable.getId();
	        MetadataField[] metadataFieldList = metadataTable.getAllMetadataFields();
	        for (MetadataField metadataField : metadataFieldList) {
	        	// HashMap.put keeps only the last mapping, so a field listed under two tables maps
	        	// to whichever table is iterated last.
	        	_tableIdsMap.put(metadataField.getId(), tableId);
	        }
        }

		// Table ids already used, either by a tabular condition or by a candidate table reference.
		// Sharing the list rejects repeats across both.
		List<TeamsIdentifier> mdTableIdList = new ArrayList<TeamsIdentifier>(1);
		// Candidate field ids seen so far, covering plain and table field references together, so
		// the same field cannot appear twice in any combination.
		List<TeamsIdentifier> csFieldIdList = new ArrayList<TeamsIdentifier>(1);

		Search search = searchConfiguration.getSearch();
		// A null or empty fixed condition list is allowed and skips every condition check.
		List<SearchCondition> conditionList = search.getFixedConditionList();
		if (conditionList!=null && !conditionList.isEmpty()) { //validate condition list
			// Counts scalar and tabular conditions in list order. Every condition after the first
			// must carry a relational operator joining it to the one before; for example, a second
			// condition with an empty operator throws.
			int conditionIndex = 0;
			for (SearchCondition condition : conditionList) {
				if (condition instanceof SearchScalarCondition)	{
					SearchScalarCondition mCondition = (SearchScalarCondition) condition;
					conditionIndex++;
					String operator = mCondition.getRelationalOperator();
					// The first condition is exempt because there is nothing before it to join to.
					if(conditionIndex > 1 && (operator == null || operator.length() == 0)){
						throw new IllegalArgumentException("Search condition: " + mCondition.getMetadataFieldId().asString() +
								" has missing ADD/OR relational operator.");
					}

					TeamsIdentifier metadataFieldId = mCondition.getMetadataFieldId();
					// A scalar condition must name a non-tabular field, so finding the field in
					// _tableIdsMap is an error.
					TeamsIdentifier metadataGroupId = _tableIdsMap.get(metadataFieldId);
					if (metadataGroupId != null) {
						throw new IllegalArgumentException("SearchScalarCondition: " + metadataFieldId.asString() +
								" contains tabular metadata field");
					}

					// The operator id string, not the relational operator, decides which data-type
					// rule checkIfValidMetadataField applies.
					String metadataOperatorId = mCondition.getRelationalOperatorId().asString();
					//check the metadata field
					String metadataValue = mCondition.getValue();
					// Also rejects an empty operator id, and a field that is not searchable or not
					// found.
					checkIfValidMetadataField(metadataFieldId, metadataOperatorId, metadataValue);
				} else if (condition instanceof SearchTabularCondition) {
					SearchTabularCondition mCondition = (SearchTabularCondition) condition;
					conditionIndex++;
					String operator = mCondition.getRelationalOperator();
					if(conditionIndex > 1 && (operator == null || operator.length() == 0)){
						throw new IllegalArgumentException("Search tabular condition: " + mCondition.getMetadataTableId().asString() +
								" has missing ADD/OR relational operator.");
					}

					TeamsIdentifier metadataTableId = mCondition.getMetadataTableId();
					// The table id is read before this check and used only after it passes,
					// because every later step compares against it.
					if (metadataTableId == null) {
						throw new IllegalArgumentException("Search tabular condition: " + metadataTableId +
								" has missing table id.");
					}

					//can only be one per table
					if (!mdTableIdList.contains(metadataTableId)) {
						// The table is recorded before its fields are checked, so a second tabular
						// condition on the same table reaches the duplicate error below.
						mdTableIdList.add(metadataTableId);

						List<SearchTabularFieldCondition> tabularConditionList = mCondition.getTabularFieldList();
						int tabularConditionIndex = 0;
						// Fields inside one tabular condition are validated in order, each against
						// the table named by the condition.
						for (SearchTabularFieldCondition tabularFieldCondition : tabularConditionList) {
							SearchTabularFieldCondition tCondition = tabularFieldCondition;
							TeamsIdentifier metadataFieldId = tCondition.getMetadataFieldId();
							//validate that this field belongs to the specified metadata table
							TeamsIdentifier metadataGroupId = _tableIdsMap.get(metadataFieldId);
							// The field's table from _tableIdsMap must equal this condition's
							// table, so a field from another table is rejected here.
							if (!metadataTableId.equalsId(metadataGroupId)) {
								throw new IllegalArgumentException("Tabular field: " + metadataFieldId.asString() +
										" not a member of tabular group: " + mCondition.getMetadataTableId().asString());
							}

							//check each metadata field that is to be searched
							tabularConditionIndex++;
							// For tabular fields the operator id serves as the joining operator in
							// this check. checkIfValidMetadataField also throws on an empty
							// operator id, including for the first field.
							String metadataOperatorId = tCondition.getRelationalOperatorId().asString();
							if(tabularConditionIndex > 1 && (metadataOperatorId == null || metadataOperatorId.length() == 0)){
								throw new IllegalArgumentException("Search tabular field condition: " + tCondition.getMetadataFieldId().asString()
										+ " has missing ADD/OR relational operator.");
							}

							String metadataValue = tCondition.getValue();
							checkIfValidMetadataField(metadataFieldId, metadataOperatorId, metadataValue);
						}
					}
					else {
						// Only one tabular condition per table is accepted.
						throw new IllegalArgumentException("Tabular group: " + mCondition.getMetadataTableId().asString() +
								" specified multiple times.");
					}
				} else if (condition instanceof SearchVocabularyCondition) {
					// Vocabulary and metadata conditions are refused in a configuration's fixed
					// conditions, whatever their content.
					throw new IllegalArgumentException("Search configuration has a vocabulary condition");
				} else if (condition instanceof SearchMetadataCondition)
					throw new IllegalArgumentException("Search configuration has a metadata condition");
				else {
					// Any condition type not handled above is rejected and named through its
					// toString.
					throw new IllegalArgumentException("Invalid search fixed condition list entry: " + condition.toString());
				}
			}
		}

		//validate column list entries
		List<SearchElementReference> candidateFieldList = searchConfiguration.getSearch().getCandidateFieldList();
		// A configuration must offer at least one candidate field.
		if (candidateFieldList==null || candidateFieldList.isEmpty()) {
			throw new IllegalArgumentException("Search configuration has no candidate fields");
		} else {
			if (candidateFieldList!=null && !candidateFieldList.isEmpty()) {
		    	String combiningOperator = null;
		    	// Set by any default-selected plain or table field reference. After the loop, at
		    	// least one must be set or the configuration is refused.
		    	boolean haveDisplay = false;
		    	for (SearchElementReference elementReference : candidateFieldList) {
		    		if(elementReference instanceof SearchFieldReference) {
		    			SearchFieldReference fieldReference = (SearchFieldReference)elementReference;
		    			if(fieldReference.isDefaultSelected())
		    				haveDisplay = true;
		    			TeamsIdentifier referenceFieldId = fieldReference.getFieldId();
		    			// A field id already seen, whether as a plain or a table field reference,
		    			// is a duplicate.
		    			if (!csFieldIdList.contains(referenceFieldId)) {
		    				csFieldIdList.add(referenceFieldId);
		    				TeamsIdentifier metadataGroupId = _tableIdsMap.get(referenceFieldId);
		    				// Plain field references must name non-tabular fields. Tabular fields
		    				// have to be listed through a table reference.
		    				if (metadataGroupId != null) {
		    					throw new IllegalArgumentException("SearchFieldReference: " + referenceFieldId.asString() +
		    							" contains tabular metadata field");
		    				}

		    				// The field must exist and be searchable. No operator is checked for
		    				// candidate fields.
		    				checkIfValidFieldReference(referenceFieldId);
		    			} else {
		    				throw new IllegalArgumentException("Candidate search field: " + referenceFieldId.asString() +
		    						" specified multiple times.");
		    			}
		    		} else if(elementReference instanceof SearchTableReference) {
		    			SearchTableReference tableReference = (SearchTableReference)elementReference;
		    			TeamsIdentifier metadataTableId = tableReference.getTableId();

		    			// Must be checked before the contains lookup and the per-field
		    			// comparisons, which all rely on the table id.
		    			if (metadataTableId == null) {
		    				throw new IllegalArgumentException("Search table reference: " + metadataTableId +
		    						" has missing table id.");
		    			}

		    			// The table must not already appear in a tabular condition or in an
		    			// earlier table reference.
		    			if (!mdTableIdList.contains(metadataTableId)) {
		    				mdTableIdList.add(metadataTableId);

		    				// Each field reference of the table is checked for default selection,
		    				// duplicates, membership in this table, and searchability.
		    				List<SearchTableFieldReference> fieldReferenceList = tableReference.getTableFieldReferenceList();
		    				for (SearchTableFieldReference tableFieldReference : fieldReferenceList) {
		    					SearchTableFieldReference fieldReference = tableFieldReference;
		    					if(fieldReference.isDefaultSelected())
		    						haveDisplay = true;
		    					TeamsIdentifier referenceFieldId = fieldReference.getFieldId();
		    					if (!csFieldIdList.contains(referenceFieldId)) {
		    						csFieldIdList.add(referenceFieldId);
		    						//validate that this field belongs to the specified metadata table
		    						TeamsIdentifier metadataGroupId = _tableIdsMap.get(referenceFieldId);
		    						// Same membership rule as for tabular conditions: the field
		    						// must map to this referenced table in _tableIdsMap.
		    						if (!metadataTableId.equalsId(metadataGroupId)) {
		    							throw new IllegalArgumentException("Search table field reference: " + referenceFieldId.asString() +
		    									" not a member of tabular group: " + metadataTableId.asString());
		    						}

		    						checkIfValidFieldReference(referenceFieldId);
		    					} else {
		    						throw new IllegalArgumentException("Candidate search field: " + referenceFieldId.asString() +
		    								" specified multiple times.");
		    					}
		    				}
		    			} else
		    				throw new IllegalArgumentException("Tabular group: " + metadataTableId.asString() +
		    						" specified multiple times.");
		    		}
		    		else {
		    			// Only plain field references and table references are accepted as
		    			// candidates.
		    			throw new IllegalArgumentException("Candidate search field list has invalid candidate field: " + elementReference.toString());
		    		}
		    	}
		    	// at least one field should be default checked
		    	if(!haveDisplay)
		    		throw new IllegalArgumentException("No candidate search field configured to be displayed the first time the Advanced Search Configurations is used.");
			}
		}
    }

	/**
	 * Runs RetrieveAllFieldsTask with the caller's request and session and keeps its result for
	 * the check methods. Each call replaces the earlier array.
	 */
	protected void buildAllMetadataFieldsArray(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		RetrieveAllFieldsTask task = new RetrieveAllFieldsTask();
    	// Any BaseTeamsException from the retrieval propagates to the caller.
    	TaskResult<MetadataField[]> result = task.execute(request, session);
    	_allMetadataFields = result.getResultObject();
	}

	/**
     * Call the RetrieveAllUserGroupsTask server task, to retrieve the ids of all user groups in the system.
     * @param request representing the TaskRequest to initialize task.
     * @param session representing the users security session
     * @return List of the distinct user group ids that exist within the Teams system security table
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    protected static List<TeamsIdentifier> getAllUserGroupIds(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	// get the list of valid user groups
        RetrieveAllUserGroupsTask task = new RetrieveAllUserGroupsTask();
    	// Runs RetrieveAllUserGroupsTask with the same request and session.
    	TaskResult<UserGroup[]> result = task.execute(request, session);
    	UserGroup[] users = result.getResultObject();

    	// Sized to the group count. The contains check drops repeated ids and keeps first-seen
    	// order; for example, groups with ids A, B, A give [A, B]. Each contains is a linear scan.
    	List<TeamsIdentifier> userGroupIdList = new ArrayList<TeamsIdentifier>(users.length);
    	for (int i = 0; i < users.length; i++) {
			if (!userGroupIdList.contains(users[i].getId())) {
				userGroupIdList.add(users[i].getId());
			}
		}
    	return userGroupIdList;
	}

	/**
	 * Looks for the searchable field with this id in _allMetadataFields and checks that the
	 * operator suits its data type. CHAR operators need a CHAR field, DATE operators need a DATE
	 * field, and NUMBER operators accept any type except CHAR and DATE. For example, a DATE field
	 * with NUMBER.IS AT LEAST throws the numeric error. An unrecognised operator, or no matching
	 * searchable field, also throws.
	 */
	protected void checkIfValidMetadataField(
			TeamsIdentifier metadataFieldId, String metadataOperatorStr, String metadataValue)
	throws BaseTeamsException {
		// Checked before the scan, so an empty operator fails even when the field itself is valid.
		if(metadataOperatorStr == null || metadataOperatorStr.length() == 0)
			throw new IllegalArgumentException("Null operator specified with " + metadataFieldId.asString());

		for (int i = 0; i < _allMetadataFields.length; i++) {
			MetadataField field = _allMetadataFields[i];
			// Non-searchable fields are skipped, so a field that exists but is not searchable
			// falls through to the final throw.
			if(field.isSearchable()) {
				String metadatFieldType = field.getDataType();
				TeamsIdentifier metadataId = field.getId();

				if(metadataFieldId.equalsId(metadataId)){
					// Operators are compared as exact, case-sensitive strings.
					if(metadataOperatorStr.equals("ELDANEX.OPERATOR.CHAR.CONTAINS"))
					{
						if(!"CHAR".equals(metadatFieldType))
							throw new IllegalArgumentException("Text operator specified with non text field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.CHAR.DOES NOT CONTAIN"))
					{
						if(!"CHAR".equals(metadatFieldType))
							throw new IllegalArgumentException("Text operator specified with non text field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.CHAR.IS EMPTY"))
					{
						if(!"CHAR".equals(metadatFieldType))
							throw new IllegalArgumentException("Text operator specified with non text field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.CHAR.IS NOT EMPTY"))
					{
						if(!"CHAR".equals(metadatFieldType))
							throw new IllegalArgumentException("Text operator specified with non text field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS"))
					{
						// Numeric operators exclude only CHAR and DATE, so a field of any other
						// type string passes.
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS AT LEAST"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS AT MOST"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS BETWEEN"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS EMPTY"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS LESS THAN"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS MORE THAN"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS NOT"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.NUMBER.IS NOT EMPTY"))
					{
						if("CHAR".equals(metadatFieldType) || "DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Numeric operator specified with non numeric field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS AFTER"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS BEFORE"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS BETWEEN"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS IN LAST 30 DAYS"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS IN LAST 7 DAYS"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS ON OR AFTER"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS ON OR BEFORE"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS TODAY"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS WITHIN 30 DAYS OF"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS WITHIN 7 DAYS OF"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else if(metadataOperatorStr.equals("ELDANEX.OPERATOR.DATE.IS YESTERDAY"))
					{
						if(!"DATE".equals(metadatFieldType))
							throw new IllegalArgumentException("Date operator specified with non date field: " + metadataId.asString());
					}
					else
						throw new IllegalArgumentException("Unknown operator " + metadataOperatorStr + " specified with " +
								metadataId.asString());
					// Returns at the first searchable field whose id matches, once its operator
					// passes. Later entries are not examined.
					return;
				}
			}
		}
		// Reached only when no searchable field has this id.
		throw new IllegalArgumentException("Invalid Field or non searchable field: " + metadataFieldId.asString());
	}

	/**
	 * Same lookup as checkIfValidMetadataField without the operator check. It returns at the first
	 * searchable field with a matching id and otherwise throws.
	 */
	protected void checkIfValidFieldReference(TeamsIdentifier referenceFieldId) throws BaseTeamsException {
		for (int i = 0; i < _allMetadataFields.length; i++) {
			MetadataField field = _allMetadataFields[i];
			if(field.isSearchable()) {
				TeamsIdentifier metadataId = field.getId();

				if(referenceFieldId.equalsId(metadataId))
					return;
			}
		}
		throw new IllegalArgumentException("Invalid Field or non searchable field: " + referenceFieldId.asString());
	}
}
