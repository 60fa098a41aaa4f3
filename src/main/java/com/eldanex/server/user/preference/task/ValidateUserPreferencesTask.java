/*
 * Validates a user's stored preference XML documents against current metadata and lookup queries,
 * then writes corrections back. executeTask parses each value and prunes PREFERENCE_ELEMENT and
 * PREFERENCE_VALUE nodes that fail checks, using the recursive pair validatePreferenceElement and
 * validatePreferenceType. Each preference then goes either into a changed-values map or onto a
 * removal list. Changed values are persisted and merged into the caller's map, and rejected
 * preferences are deleted. A second pass over object-view preferences appends MODEL elements for
 * models missing from the XML and drops empty FIELD GROUP elements. The metadata loaded by
 * retrieveRelatedMetadata and the restriction list built from the session are shared state that
 * the validators read, so both must be loaded before any value is checked.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.task.RetrieveBrandConfsOnCurrentSessionTask;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelCategoryMapEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.metadata.task.RetrieveAllRestrictedMetadataFieldsForUserTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreference;
import com.eldanex.user.preference.UserPreferenceType;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Task to validate the user preferences given. 
 * Returns the user preference value map after validation (Just in case any changes were made)
 */
public class ValidateUserPreferencesTask extends TeamsTask
{
    private static Log log = LogFactory.getLog(ValidateUserPreferencesTask.class);

    /**
     * The caller's map, edited in place rather than copied. Validated replacements are put into
     * it, removed preferences are deleted from it, and the same object is returned as the task
     * result.
     */
    private Map<TeamsIdentifier, UserPreferenceValue> 	_userPreferenceValueMap;
    /**
     * Maps preference id to corrected value. The first pass fills it, and it is then replaced by
     * the result of the second pass; each version is persisted by updatePreferenceValues.
     */
    private Map<TeamsIdentifier, UserPreferenceValue> 	_updatedValuesMap;
    /**
     * Ids of preferences whose root element was rejected. The whole list is handed to both removal
     * tasks in removePreferenceValues.
     */
    private List<TeamsIdentifier>							    		  	_removedValueIdList;
    private UserIdentifier             					           					_userId;

    /**
     * Loaded at the start of executeTask. It decides whether a root PREFERENCE_ID is known and
     * whether a preference is object-view.
     */
    private Map<TeamsIdentifier, UserPreference>						 	_prefDetailsMap;
    /**
     * Keyed by the TYPE attribute of a PREFERENCE_ELEMENT, wrapped as a TeamsIdentifier. It
     * supplies the validation query, the column name and the type id.
     */
    private Map<TeamsIdentifier, UserPreferenceType> 			_prefTypesMap;
    
    private StorageContext   																	 	_storageContext;
    
    private TaskRequest 																					_request;
    private SecuritySession 																		 	_session;
    
    /**
     * These five metadata collections are filled together by retrieveRelatedMetadata and only read
     * afterwards.
     */
    private Map<TeamsIdentifier, MetadataModelEntity> _modelEntities;
	private Map<TeamsIdentifier, MetadataCategoryEntity> _categoryMap;
	private List<MetadataModelCategoryMapEntity> _categoryMapEntities;
	private List<MetadataCategoryFieldMapEntity> _fieldMapEntities;
	/**
	 * Raw map from a field TeamsIdentifier to its MetadataFieldEntity, as cast in
	 * validateMetadataField.
	 */
	private Map _fieldIdToEntities;
	
	 // 	Used for matching and replacing '\n' and '\t' characters, etc.
	private static String NEW_LINE_TABS = "[\\t\\r\\n]";
	/**
	 * Together with NEW_LINE_TABS, these patterns normalise XML text in isEqual, in the order
	 * traced there.
	 */
	private static String EXTRA_SPACES = "\\s+";
	private static String SPACE_TAG_START_END = "> <";
	private static String SPACE_TAG_VALUE = " />";
	
	/**
	 * Stays null for system administrators, because only non-administrators fetch it in
	 * executeTask.
	 */
	private List<TeamsIdentifier> restrictedFieldIds;
	/**
	 * Set to true only for non-administrators. validateMetadataField then rejects any field found
	 * in restrictedFieldIds.
	 */
	private boolean validateRestrictedFields = false;
	
    public ValidateUserPreferencesTask(Map<TeamsIdentifier, UserPreferenceValue> userPreferencesMap,
    																UserIdentifier userId)
    {
    		// Holds the caller's map by reference, so the edits this task makes are visible to the
    		// caller.
    		_userPreferenceValueMap = userPreferencesMap;
    		_userId									= userId;
    		
    		_updatedValuesMap				= new HashMap<TeamsIdentifier, UserPreferenceValue>();
    		_removedValueIdList			= new ArrayList<TeamsIdentifier>();
    }

    /**
     * Validates the user's preference values, updating modified ones and removing invalid ones
     * 
     * @param request - The current TaskRequest
     * @param session - The current SecuritySession
     * @return TaskResult - The user preference value map after validation
     */     
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>ValidateUserPreferencesTask");
        _request = request;
        _session = session ; 
        _storageContext = _request.getStorageContext();
        
        // Both lookups run first because validatePreference, isValidPreferenceValue and
        // validateModelsInPreference read these maps for every value.
        TaskResult prefDetailsResult	= new GetUserPreferenceDetailsTask().execute(_request, _session);
        _prefDetailsMap 							= (Map<TeamsIdentifier, UserPreference>)prefDetailsResult.getResultObject();
        
        TaskResult prefTypesResult	= new GetUserPreferenceTypesTask().execute(_request, _session);
        _prefTypesMap									= (Map<TeamsIdentifier, UserPreferenceType>)prefTypesResult.getResultObject();

        // Fields restricted for non-administrators are treated as invalid
        if(!session.isSystemAdministrator()) {
        		validateRestrictedFields = true;
        		// The restriction list is fetched once per run and consulted for each field value
        		// checked later.
        		restrictedFieldIds			 = new RetrieveAllRestrictedMetadataFieldsForUserTask(session.getUserId()).execute(request, session).getResultObject();
        }

        // Validate preferences only if there is at least ONE to be validated. 
        if(!_userPreferenceValueMap.isEmpty())
        {
        		// Retrieve needed related objects to be needed for metadata field validation
        		try{
        			// Runs only when there is something to check. The model, category and field
        			// validators read the collections it fills, so it must complete before
        			// validatePreference is called.
        			retrieveRelatedMetadata();
        		}catch(BaseTeamsException bte){
    				LogUtils.logException(bte);
    				throw bte;
    			}
        		
		        // The map is only read during this loop. Changes are gathered in _updatedValuesMap
		        // and _removedValueIdList and applied after the loop ends.
		        for(TeamsIdentifier prefId : _userPreferenceValueMap.keySet())
		        {
		        		UserPreferenceValue userPrefValue = _userPreferenceValueMap.get(prefId);
		        		
		        		if(userPrefValue != null)
		        		{
		        			try
		        			{
		        				if(log.isDebugEnabled())	log.debug("[Validation] Before Validation:\n"+userPrefValue.getValue());
		        				
		        				// A null result means the root was rejected. A non-null result can
		        				// still differ from the input, because invalid child nodes were
		        				// pruned and the XML was re-serialised.
		        				UserPreferenceValue updatedPrefValue	= validatePreference(prefId, userPrefValue);
		        				
		        				if(log.isDebugEnabled()) {
		        					if(updatedPrefValue != null) {
		        						log.debug("[Validation] After Validation:\n"+updatedPrefValue.getValue());
		        					} else {
		        						log.debug("[Validation] After Validation: NULL");
		        					}
		        				}
			        				
			        			// Add preference to map of updated values if it was modified
			        			if(updatedPrefValue != null && !isEqual(userPrefValue, updatedPrefValue)) {
			        				log.info("[Validation] Updating preference value: "+prefId);
			        				// Only values whose content actually changed are stored, so a
			        				// value that differs only in whitespace is not rewritten.
			        				_updatedValuesMap.put(prefId, updatedPrefValue);
			        				
			        			// Add preference to list of removed values if it is not valid
			        			}else if(updatedPrefValue == null) {
			        				log.warn("[Validation] Removing invalid preference value: "+prefId);
			        				// Each preference lands in at most one of the two collections,
			        				// so update and removal never touch the same id.
			        				_removedValueIdList.add(prefId);
			        			}
		        			}catch(Exception e) {
		        				// Any failure here is rewrapped with the XML parse message,
		        				// including a BaseTeamsException from a validation query, and the
		        				// whole task stops before anything is persisted.
		        				throw new BaseTeamsException("message.error.userpreference.parse.xml", "Error occured while parsing the User Preference XML", e);
		        			}
		        		}else {
		        			// A key mapped to null is neither validated nor removed; it stays in
		        			// the map as it was.
		        			log.warn("[Validation] No preference value set for: "+prefId.asString());
		        		}
		        }
		        
		        // Update the preferences with the validated values
		        if(!_updatedValuesMap.isEmpty()) {
		        		// Persists the first-pass corrections and merges them into the caller's
		        		// map before any removal happens.
		        		updatePreferenceValues();
		        }
		        
		        // Remove invalid preference values
		        if(!_removedValueIdList.isEmpty()) {
		        		// Removal also deletes the removed ids from the caller's map, except any
		        		// that the template removal reports as not removed.
		        		List<TeamsIdentifier> notRemovedList = removePreferenceValues();
		        		
		        		if(notRemovedList != null && !notRemovedList.isEmpty()) {
		        			log.warn("The following preference values could not be removed:");
		        			
		        			for(TeamsIdentifier teamsId : notRemovedList)
		        				log.warn(teamsId.asString());
		        		}
		        }
		        
		        _updatedValuesMap.clear();
		        
		        // Filter out unavailable models 
		        _updatedValuesMap = validateModelsInPreference();
		        
		        // The second pass reads the map after the merges and removals, so it works on the
		        // already-pruned XML. Its results go through the same persist-and-merge path.
		        if(!_updatedValuesMap.isEmpty()) {
		        		updatePreferenceValues();
		        }
        }else {
        		log.warn("No preferences retrieved!");
        }
        
				TaskResult result				= new TaskResult();
				// Returns the same map object the constructor received, now holding validated
				// values.
				result.setResultObject(_userPreferenceValueMap);

        log.trace("<<ValidateUserPreferencesTask");

        return result;
    }

    private void retrieveRelatedMetadata() throws BaseTeamsException
	{
		// Loads all models, categories, model-category links, category-field links and field
		// entities in one step. Later checks read these in memory instead of querying for each
		// value, except for table lookups and type validation queries.
		_modelEntities = (Map<TeamsIdentifier, MetadataModelEntity>) MetadataEntityStorageManager.getInstance().retrieveAllModelsWithoutCategories(_storageContext);
		_categoryMap =  (Map<TeamsIdentifier, MetadataCategoryEntity>) MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(_storageContext);
		_categoryMapEntities = MetadataEntityStorageManager.getInstance().retrieveModelCategoryMapEntities(_storageContext);
		_fieldMapEntities = MetadataEntityStorageManager.getInstance().retrieveCategoryFieldMapEntities(_storageContext);
		_fieldIdToEntities = MetadataEntityStorageManager.getInstance().retrieveFieldIdToMetadataFieldEntityMap(_storageContext);
	}
    
    /**
     * Creates a non-validating builder that does not fetch external entities or DTDs
     */
    private static SAXBuilder createPreferenceBuilder()
    {
    		// A new non-validating builder is made for every parse, so no parser state carries
    		// over between preferences.
    		SAXBuilder builder = new SAXBuilder(false);
    		builder.setEntityResolver(new EntityResolver() {
    			public InputSource resolveEntity(String publicId, String systemId) {
    				// Any external entity or DTD reference resolves to empty input, so a DOCTYPE
    				// that names a system id parses as if it declared nothing.
    				return new InputSource(new StringReader(""));
    			}
    		});
    		return builder;
    }
    
    /**
     * Checks if the given UserPreferenceValue matches the validation query configured for the associated UserPreference
     * @param prefId - The id of the preference
     * @param prefValue - The preference value to validate
     * @return - Valid UserPreference if its valid, null if not valid!
     */
    private UserPreferenceValue validatePreference(TeamsIdentifier prefId, UserPreferenceValue prefValue) 
    																																															throws BaseTeamsException
    {
    		// Stays null for a null input or a rejected root; the caller treats null as a request
    		// to remove the preference.
    		UserPreferenceValue 	updatedValue = null;
    		Element 											preferenceElement;
    		
    		if(prefValue != null)
    		{
				try
				{
					// The whole value string is parsed as one document. Malformed XML raises
					// JDOMException, which is rewrapped below.
					preferenceElement = createPreferenceBuilder().build(new InputSource(new StringReader(prefValue.getValue()))).getRootElement();
					
					if(isValidPreferenceRoot(prefId, preferenceElement))
					{
						if(log.isDebugEnabled()) log.debug("[Validation] Validating preference: "+prefId);
						
						List<Element> updatedChildList = new ArrayList<Element>();
						
						for(Object childElementObj : preferenceElement.getChildren())
						{
							Element childElement 	= (Element) childElementObj;
							// A null return means this child failed validation and is left out of
							// the rebuilt content.
							Element updatedChild = validatePreferenceElement(childElement, preferenceElement);
							
							if(updatedChild != null) {
								// validatePreferenceType prunes childElement in place, so cloning
								// childElement carries the pruned content. The clone has no
								// parent, which JDOM requires before setContent can attach it.
								updatedChild = (Element) childElement.clone();
								updatedChild.setContent(childElement.cloneContent());
								updatedChildList.add(updatedChild);
							}
						}
						
						// Replaces every child node of the root, so text, comments and rejected
						// elements are all dropped. If no child passes, an empty list leaves a
						// PREFERENCE root with only its attributes, which is still kept rather
						// than removed.
						preferenceElement.setContent(updatedChildList);
						
						// Re-serialised with pretty formatting, so the string usually differs from
						// the input in whitespace. isEqual ignores such differences, so formatting
						// alone does not cause a write.
						updatedValue = new UserPreferenceValue(new XMLOutputter(Format.getPrettyFormat()).outputString(preferenceElement));
					}
				}catch(JDOMException e) {
					throw new BaseTeamsException("message.error.userpreference.parse.xml", "Error occured while parsing the User Preference XML", e);
				}catch(IOException e) {
					throw new BaseTeamsException("message.error.userpreference.parse.xml", "Error occured while parsing the User Preference XML", e);
				}
    		}

    		return updatedValue;
    }
    
    private boolean isValidPreferenceRoot(TeamsIdentifier prefId, Element element)
    																			throws BaseTeamsException
    {
    		// Accepts only a PREFERENCE root, in any letter case, whose PREFERENCE_ID exactly
    		// matches the map key and names a known preference. For example, key P1 with
    		// PREFERENCE_ID="p1" fails the exact string comparison, so the whole value is removed.
    		return 		element != null 
    			&&		element.getName().equalsIgnoreCase("PREFERENCE")
    			&&		element.getAttributeValue("PREFERENCE_ID") != null
    			&& 	prefId != null 
    			&& 	prefId.asString().equals(element.getAttributeValue("PREFERENCE_ID"))
    			&&		_prefDetailsMap.get(new TeamsIdentifier(element.getAttributeValue("PREFERENCE_ID"))) != null;
    }
    
    private Element validatePreferenceElement(Element element, Element parent)
    																					throws BaseTeamsException
    {
    		// A child named anything other than PREFERENCE_ELEMENT or PREFERENCE_VALUE (letter
    		// case ignored) yields null and is dropped by the caller.
    		Element updatedElement = null;
    		
    		if(element.getName().equalsIgnoreCase("PREFERENCE_ELEMENT")) {
    			// Recurses into nested elements. Each PREFERENCE_VALUE found below is judged with
    			// this element as its parent.
    			updatedElement = validatePreferenceType(element);
    		}else if(element.getName().equalsIgnoreCase("PREFERENCE_VALUE") 
    						&& isValidPreferenceValue(element, parent)) {
    			// The value element is returned unchanged; the caller clones it.
    			updatedElement = element;
    		}
    		
    		return updatedElement;
    }
    
    private Element validatePreferenceType(Element element)
    																			throws BaseTeamsException
    {
			// A false result, which happens only when element is null or misnamed, returns null at
			// once.
			boolean isValid = element != null
											&& 	element.getName().equalsIgnoreCase("PREFERENCE_ELEMENT");
			
			// If the type is valid, check the values beneath it
			if(isValid) {
				boolean containsValueChild = false;
				List<Element> updatedChildList = new ArrayList<Element>();
				
				for(Object childElementObj : element.getChildren())
				{
					// Child elements are validated one level at a time; deeper levels are handled
					// by the recursive call.
					Element childElement 	= (Element) childElementObj;
					Element updatedChild = validatePreferenceElement(childElement, element);
					
					if(updatedChild != null) {
						updatedChild = (Element) childElement.clone();
						updatedChild.setContent(childElement.cloneContent());
						updatedChildList.add(updatedChild);
						
						// If there is at least one valid value, then the type is considered valid
						if("PREFERENCE_VALUE".equals(updatedChild.getName())) {
							containsValueChild = true;
						}
					}
				}
				
				if(containsValueChild) {
					// Mutates the element in place and returns it. Kept nested PREFERENCE_ELEMENT
					// children do not by themselves keep this element alive; only a surviving
					// direct value does.
					element.setContent(updatedChildList);
				}else {
					// Example: a MODEL element with values M1 and M9, where only M1 exists, keeps
					// one value. If neither exists, the method returns null and the caller drops
					// the whole element.
					element = null;
				}
			}
			
			return element;
    }
    
    private boolean isValidPreferenceValue(Element element, Element parent)
    																			throws BaseTeamsException
    {
			// Structural checks come first: the value must sit directly under a PREFERENCE_ELEMENT
			// and carry a VALUE attribute. If the parent has no TYPE, all content checks are
			// skipped and a structurally sound value is accepted.
			boolean isValid 				= parent != null
															&& 	parent.getName().equalsIgnoreCase("PREFERENCE_ELEMENT")
															&& 	element != null
															&& 	element.getName().equalsIgnoreCase("PREFERENCE_VALUE")
															&&  element.getAttributeValue("VALUE") != null;
			String prefValue			= element.getAttributeValue("VALUE");
			String parentType 		= parent.getAttributeValue("TYPE");
			
			if(isValid && parentType != null)
			{
				if(parentType.equalsIgnoreCase("MODEL")) {
					// Model ids are checked against the models preloaded by
					// retrieveRelatedMetadata; no query runs.
					isValid = validateModel(prefValue);
				}else if(parentType.equalsIgnoreCase("TABLE") && validateTable(prefValue)) {
					// The allowed fields come from the nearest FIELD GROUP ancestor's category if
					// there is one. Otherwise they come from the field list of the nearest MODEL
					// ancestor.
					String tabularCategoryId = getCategoryId(parent);
                    List<String> tabularFieldsList = new ArrayList<String>();
                    if(tabularCategoryId == null) {
                    	String modelId = getModelId(parent);
                    	Map<String, List<String>> retrieveModeltoFieldMap = MetadataEntityStorageManager.getInstance().getModelToFieldsMap(_storageContext, false);
                    	// This can be null when no MODEL ancestor is found or the model is not in
                    	// the map, which makes the value invalid below.
                    	tabularFieldsList = retrieveModeltoFieldMap.get(modelId);
                    } else {
                        Map<String, Set<String>> retrieveCategorytoFieldMap = getCategoryFieldMap(_storageContext);
                        Set<String> categoryFields = retrieveCategorytoFieldMap.get(tabularCategoryId);
                        if(categoryFields != null) {
                        	tabularFieldsList.addAll(categoryFields);
                        } else {
                        	// A category with no field set leaves no allowed list, so the table is
                        	// rejected.
                        	tabularFieldsList = null;
                        }
                    }
                    if(tabularFieldsList != null){
                    	Map retrieveAllMetadataTableAndFieldEntitiesMap = MetadataEntityStorageManager.getInstance().retrieveTableIdToMetadataTableEntityMap(_storageContext);
                    	
                        if(retrieveAllMetadataTableAndFieldEntitiesMap != null){
                            MetadataTableEntity metadataTableEntity = (MetadataTableEntity) retrieveAllMetadataTableAndFieldEntitiesMap.get(new TeamsIdentifier(prefValue));
                            // Every field of the table must be in the allowed list. For example,
                            // table fields F1,F2 against allowed F1,F2,F3 stay valid, but F1,F4
                            // fails at F4 and the scan stops there.
                            List<MetadataElement> metadataElementList = metadataTableEntity.getTable().getMetadataElementList();
                            
                            if(metadataElementList != null){
                                Iterator iterator = metadataElementList.iterator();
                                while(iterator.hasNext()){
                                    MetadataElement next = (MetadataElement) iterator.next();
                                    TeamsIdentifier id = next.getId();
                                    
                                    // The field id is compared through its toString form against
                                    // the plain string ids in the allowed list.
                                    if(!tabularFieldsList.contains(id.toString())){
                                        isValid = false;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                    	// Without an allowed list the table value is rejected outright.
                    	isValid = false;
                    }
				}else {
					// Reached for every other TYPE. It is also reached for TABLE when the table id
					// is unknown, in which case the TABLE type's own validation query decides. An
					// unregistered type leaves isValid as computed above.
					UserPreferenceType type = _prefTypesMap.get(new TeamsIdentifier(parentType));
					// Any type other than USER BRANDING is checked with its SQL validation query.
					// USER BRANDING is checked against the branding configurations of the session
					// instead.
					if(type != null && (type.getTypeId() == null || !"USER BRANDING".equals(type.getTypeId().asString()))){
						Connection 							connection  			= _storageContext.getJDBCConnection();
						PreparedStatement  			ps  								= null;
						ResultSet        				rs  							= null;
						StringBuilder   prefValueQuery = null;
						
						// Upper-cased for the WHERE and placeholder checks. When a WHERE is
						// present, this upper-cased text, not the original, is what runs.
						String query = type.getValidationQuery().toString().toUpperCase();
						Map<Integer, Object> bindingsMap = new HashMap<Integer, Object>();
						// Placeholders are numbered in the order they are added, matching the
						// order of the question marks in the final SQL.
						int bindingsIndex = 1;
						if(query.contains("WHERE")){
							if(log.isTraceEnabled()){
								log.trace("isValidPreferenceValue>>Type:"+ parentType +" ColumnName "+ type.getColumnName());
							}
							
							// Each $USER_ID$ becomes a question mark, but only one binding is
							// added, so the query is expected to contain this placeholder once.
							if(query.contains("$USER_ID$")){
								query = query.replace("$USER_ID$", "?");
								bindingsMap.put(bindingsIndex++, _session.getUserId().asString());
							}
							if(query.contains("$MODEL_ID$")){
								// For FIELD_ID and CATEGORY_ID columns the SQL is never run. The
								// answer comes from the in-memory metadata and is returned early.
								if(type.getColumnName().equals("FIELD_ID")){
                                    String fieldAssociatedModelId = getModelId(parent);
                                    String categoryId = getCategoryId(parent);
                                    if(log.isDebugEnabled()){
                                        log.debug("isValidPreferenceValue>> fieldAssociatedModelId "+ fieldAssociatedModelId);
                                    }
                                    // The field is checked within the nearest model and
                                    // field-group ancestors of the parent, either of which may be
                                    // null.
                                    boolean isValidField = validateMetadataField(prefValue, fieldAssociatedModelId, categoryId, _storageContext);
                                    log.trace("Is valid value:" + isValidField);
                                    return isValidField;
								}else if(type.getColumnName().equals("CATEGORY_ID")){
								    String groupAssociatedModelId = getModelId(parent);
								    if(log.isDebugEnabled()){
                                        log.debug("isValidPreferenceValue>> groupAssociatedModelId "+ groupAssociatedModelId);
                                    }
								    return validateCategory(prefValue, groupAssociatedModelId, _storageContext);
								}
							}
							// Example: "select code from t where owner = $USER_ID$" with column
							// CODE and value abc becomes "SELECT CODE FROM T WHERE OWNER = ? AND
							// CODE = ?", with the user id bound first and abc bound second.
							prefValueQuery = new StringBuilder(query).append(" AND ").append(type.getColumnName()).append(" = ?");
							bindingsMap.put(bindingsIndex++, prefValue);
						}else{
							 // Without a WHERE the original-case query is used. For example,
							 // "SELECT CODE FROM T" with column CODE becomes "SELECT CODE FROM T
							 // where CODE = ?", with the value bound to the first parameter.
							 prefValueQuery = new StringBuilder(type.getValidationQuery()).append(" where ").append(type.getColumnName()).append(" = ?");
							 bindingsMap.put(bindingsIndex++, prefValue);
						}

						if(log.isDebugEnabled()) log.debug(" Running SQL : "+ prefValueQuery.toString());

						try{
                            ps = connection.prepareStatement(prefValueQuery.toString());
                            
                            // Only String bindings are set. Every binding added above is a String,
                            // so each placeholder receives a value.
                            if(bindingsMap != null && bindingsMap.size() > 0){
                            	for(Map.Entry<Integer, Object> entry: bindingsMap.entrySet()){
                                    if(entry != null && entry.getValue() != null && entry.getValue().getClass() != null){
                                        Class columnType = entry.getValue().getClass();
                                        if(columnType.isAssignableFrom(String.class)){
                                            ps.setString(entry.getKey(), (String)entry.getValue());
                                        }
                                    } else {
                                        if(log.isTraceEnabled()){
                                            log.trace("isValidPreferenceValue>> NPE "+ entry);
                                        }
                                    }
                                }
                            }
                            rs = ps.executeQuery();
                            
                            // The value is valid when the query returns at least one row; the
                            // contents of the row are not read.
                            isValid = rs.next();
						}catch(SQLException e){
							// A database error stops validation of the whole preference set
							// instead of marking just this value invalid.
							throw new BaseTeamsException("message.error.userpreference.invalid-value-specified",
									"Unable to validate the specified User Preference Value",
									e);
						}finally{
							if (ps != null){
								try{ ps.close();}catch(SQLException e){}
							}
							
							if (rs != null){
								try{ rs.close();}catch(SQLException e){}
							}
						}
					} else if(type != null && type.getTypeId() != null && type.getTypeId().asString().equals("USER BRANDING")) {
					    RetrieveBrandConfsOnCurrentSessionTask retrieveBrandingForUserTask = new RetrieveBrandConfsOnCurrentSessionTask();
					    List<Branding> brandingConf = retrieveBrandingForUserTask.execute(_request, _session).getResultObject();
					    String givenValue = prefValue;
					    // Starts as false, so an empty branding list rejects the value.
					    isValid = false;
					    
					    for (Branding branding : brandingConf) {
                            // The value must exactly equal the id string of one of the branding
                            // configurations.
                            if (branding.getId().asString().equals(givenValue)) {
                                isValid = true;
                                break;
                            }
                        }
					}
				}
			}
			
    		return isValid;
    }

    private List<TeamsIdentifier> removePreferenceValues() throws BaseTeamsException
    {
    		List<TeamsIdentifier> notRemovedList = null;
    		
    		if(_removedValueIdList != null && !_removedValueIdList.isEmpty())
    		{
    			// Deletes the stored values. A non-empty returned list triggers a second removal
    			// of template values for the same full id list.
    			RemoveUserPreferenceValuesByIdTask prefTask = new RemoveUserPreferenceValuesByIdTask(_userId, _removedValueIdList);
    			
    			TaskResult result = prefTask.execute(_request, _session);
    			
    			List<TeamsIdentifier> templateValsToRemove = (List<TeamsIdentifier>)result.getResultObject();
    			
    			if(templateValsToRemove != null && !templateValsToRemove.isEmpty())
    			{
    				RemoveUserPreferenceTemplateValuesByIdTask templateTask = new RemoveUserPreferenceTemplateValuesByIdTask(_userId, _removedValueIdList);
    				result = templateTask.execute(_request, _session);
    				
    				// Only this second task's result counts as not removed. If the first task
    				// returns null or an empty list, notRemovedList stays null and every id is
    				// treated as removed.
    				notRemovedList = (List<TeamsIdentifier>)result.getResultObject();
    			}
    			
    			// Remove the actually removed ones from the original user preferences map
    			for(TeamsIdentifier prefId : _removedValueIdList)
    			{
    				if(notRemovedList == null || !notRemovedList.contains(prefId)) {
    					// Ids that failed to delete stay in the caller's map with their
    					// unvalidated values.
    					_userPreferenceValueMap.remove(prefId);
    				}
    			}
    		}
    		
    		return notRemovedList;
    }
    
    private void updatePreferenceValues() throws BaseTeamsException
    {
		log.info("Updating user preferences for user: " + _userId.asString());

    		if(_updatedValuesMap != null && !_updatedValuesMap.isEmpty())
    		{
    				if(log.isDebugEnabled()) {
    					for(TeamsIdentifier prefId : _updatedValuesMap.keySet()) {
    						log.debug("Updating: " + prefId.asString());
    					}
    				}
    			
    				// Merged into the caller's map before persisting, so the in-memory map already
    				// holds the new values even if the write below fails.
    				_userPreferenceValueMap.putAll(_updatedValuesMap);
    			
    				try {
    					SetUserPreferencesTask prefTask = new SetUserPreferencesTask(_userId, _updatedValuesMap);
    					// Turns off the set task's own data validation, because these values were
    					// just produced by this validation.
    					prefTask.setValidatePreferenceData(false);
    					prefTask.execute(_request, _session);
    				}catch(Exception e) {
    					throw new BaseTeamsException("message.error.userpreference.unable-to-set-values", 
    							"Error occurred while attempting to update user preference values after validation", e);
    				}
    		}
    }
    
    /**
     * Customary equals:
     * - Null-safe
     * - Ignores whitespace between XML tags
     */
    private boolean isEqual(UserPreferenceValue v1, UserPreferenceValue v2) throws BaseTeamsException
    {
    		// Two nulls count as equal. A null on one side only, or a null value string, counts as
    		// not equal.
    		boolean isEqual = false;
    	
    		if(v1 == null && v2 == null) {
    			isEqual = true;
    		}else if(v1 != null && v2 != null) {
    			String v1Str = v1.getValue();
    			String v2Str = v2.getValue();
    			
    			if(v1Str != null && v2Str != null) {
    				// Need to remove the \t \n and extra spaces
    				String v1TransStr = v1Str.replaceAll(NEW_LINE_TABS, "").replaceAll(EXTRA_SPACES, " ").replaceAll(SPACE_TAG_START_END, "><").replaceAll(SPACE_TAG_VALUE, "/>");
    				String v2TransStr = v2Str.replaceAll(NEW_LINE_TABS, "").replaceAll(EXTRA_SPACES, " ").replaceAll(SPACE_TAG_START_END, "><").replaceAll(SPACE_TAG_VALUE, "/>");
    				
    				isEqual = v1TransStr.equals(v2TransStr);
    			}
    		}
    		
    		return isEqual;
    }
    
    /**
     * Validates that the User Preference value map is not null.
     * StorageContext and the supplied SecuritySession are validated by superclass.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
				this.assertParameterNotNull("User Preference Map", _userPreferenceValueMap);
    }
    
    /**
	 * Method used to add missing models to Object View preferences and to remove
	 * field groups without preference elements
	 * 
	 * @return Map of Preference IDs and the updated Preference values
	 */
	private Map<TeamsIdentifier, UserPreferenceValue> validateModelsInPreference() throws BaseTeamsException
	{
			Map<TeamsIdentifier, UserPreferenceValue> updatedPrefVals = new HashMap<TeamsIdentifier, UserPreferenceValue>();
			
			for(TeamsIdentifier prefId : _userPreferenceValueMap.keySet())
			{
					// This second pass runs after invalid values are removed. Keys with no value
					// or with no known preference details are skipped.
					boolean updatePref = false;
					// Skips keys with no value or with no known preference details, including any
					// removed earlier.
					UserPreference prefDetails = _prefDetailsMap.get(prefId);
					// Check only if this preference is in Object View
					if(prefDetails != null && _userPreferenceValueMap.get(prefId) != null && prefDetails.isObjectView())
					{
							Element 	rootElement;
							
							try {
								rootElement = createPreferenceBuilder().build(new InputSource(new StringReader(_userPreferenceValueMap.get(prefId).getValue()))).getRootElement();
								// The MODEL type's validation query lists every available model
								// id. If no MODEL type is registered, the list is empty and no
								// models are added.
								UserPreferenceType type = _prefTypesMap.get(new TeamsIdentifier("MODEL"));
								
								// The query runs again for each object-view preference, and each
								// run yields a fresh list that this loop can shrink.
								List<String> modelIds = getValidationQueryResult(type);
								
								// Retrieve the set of model ids from the Model Preference elements. The model ids that matches those in the validationQueryResult
								// will be diff out from the list. The ones in the list that are not in the Model Preference elements,
								// will be added to the Model Preference element
								
								for(Object childElementObj : rootElement.getChildren("PREFERENCE_ELEMENT"))
								{
										Element childElement 	= (Element) childElementObj;
										
										boolean validElem = childElement != null && childElement.getName().equalsIgnoreCase("PREFERENCE_ELEMENT");
										if(validElem) {
											// Only top-level PREFERENCE_ELEMENT children with TYPE
											// MODEL, in any letter case, are inspected. Their
											// PREFERENCE_VALUE ids tick off the model list.
											boolean validType = childElement.getAttributeValue("TYPE") != null &&
											   (childElement.getAttributeValue("TYPE")).equalsIgnoreCase("MODEL");
											if (validType) {
												for(Object childPrefValElemObj : childElement.getChildren("PREFERENCE_VALUE")) {
													Element childPrefValElement 	= (Element) childPrefValElemObj;
													if(childPrefValElement != null){
														String modelId = childPrefValElement.getAttributeValue("VALUE");
														if(modelId != null && modelId != "" && modelIds.contains(modelId)){
															// List.remove(Object) drops one occurrence of the
															// id, marking that model as already present.
															modelIds.remove(modelId);
														}
													}
												}
												
												// remove field group elements inside Model Preferences which don't contain any preference elements
												List<Element> prefElements = childElement.getChildren("PREFERENCE_ELEMENT");
												List<Element> removeElements = new ArrayList<Element>();
												if (prefElements != null) {
													for (Element prefElement : prefElements) {
														// A FIELD GROUP with no nested PREFERENCE_ELEMENT is
														// removed. Any element here that lacks a TYPE
														// attribute is left in place.
														if (prefElement != null && "FIELD GROUP".equalsIgnoreCase(prefElement.getAttributeValue("TYPE"))) {
															List<Element> fieldPrefElements = prefElement.getChildren("PREFERENCE_ELEMENT");
															if (fieldPrefElements == null || fieldPrefElements.size() == 0) {
																// Removals are collected first and applied after the
																// loop, so the live child list is not changed while
																// it is being iterated.
																removeElements.add(prefElement);
															}
														}
													}
												}
												if (removeElements.size() > 0) {
													for (Element removeElement : removeElements) {
														// Only FIELD GROUP elements directly under a MODEL
														// element are pruned; deeper ones are not inspected.
														childElement.removeContent(removeElement);
													}
													updatePref = true;
												}
											}
										}
								}
								
								// Example: the query returns M1, M2 and M3 and the XML holds M1,
								// so MODEL elements for M2 and M3 are appended at the end of the
								// root.
								if(modelIds != null && !modelIds.isEmpty()){
									for(String id : modelIds){
										// Add a child preference element for each missing models in the user preferences
										Element childElem = new Element("PREFERENCE_ELEMENT");
										childElem.setAttribute("TYPE", "MODEL");
										
										Element childPrefValElement 	= new Element("PREFERENCE_VALUE");
										childPrefValElement.setAttribute("VALUE", id);
										// Every appended model gets a SORT_INDEX of 1, regardless
										// of how many are added.
										childPrefValElement.setAttribute("SORT_INDEX", "1");
										
										childElem.setContent(childPrefValElement);
										
										rootElement.addContent(childElem);
										
										updatePref = true;
									}
								}
								
								if(updatePref) {
									// Re-serialised only when something was added or removed;
									// unchanged preferences produce no entry.
									UserPreferenceValue updatedValue = new UserPreferenceValue(new XMLOutputter(Format.getPrettyFormat()).outputString(rootElement));
									updatedPrefVals.put(prefId, updatedValue);
								}
							}catch(JDOMException e) {
								throw new BaseTeamsException("message.error.userpreference.parse.xml", "Error occured while parsing the User Preference XML", e);
							}catch(IOException e) {
								throw new BaseTeamsException("message.error.userpreference.parse.xml", "Error occured while parsing the User Preference XML", e);
							}
					}
			}
			
			return updatedPrefVals;
	}
	
	/**
	 * Utility method used to return the ids obtained from the user preference type validation query 
	 */
	private List<String> getValidationQueryResult(UserPreferenceType type) throws BaseTeamsException
	{
		// A null type yields an empty list rather than null, so callers can call contains and
		// remove on it directly.
		List<String> result = new ArrayList<String>();
		
		if(type != null)
		{
			Connection 							connection  			= _storageContext.getJDBCConnection();
			PreparedStatement  			ps  								= null;
			ResultSet        				rs  							= null;
			String 									prefValueQuery = type.getValidationQuery();
	
			if(log.isDebugEnabled()) log.debug("Running SQL : "+ prefValueQuery);
	
			try {
	    	    // The stored query runs exactly as written, with no placeholders replaced or
	    	    // bound. Only the first column of each row is read, as a string.
	    	    ps = connection.prepareStatement(prefValueQuery);
	    	    
	    	    rs = ps.executeQuery();
	    	    
	    	    while(rs.next())
	    	    	result.add(rs.getString(1));
			}catch(SQLException e) {
				throw new BaseTeamsException("message.error.userpreference.invalid-value-specified",
											 "Unable to validate the specified User Preference Value");
			}finally {
				if (ps != null){
					try{ ps.close();}catch(SQLException e){}
				}
				
				if (rs != null){
					try{ rs.close();}catch(SQLException e){}
				}
			}
		}
		
		return result;
	}
	
	private String getModelId(Element parent){
        // Walks up from parent toward the root. The first MODEL element (TYPE compared
        // case-sensitively) with a non-empty PREFERENCE_VALUE VALUE supplies the id. Passing the
        // root's parent, which is null, ends the climb with null.
        String modelIdFound = null;
        
        if(parent == null){
            return modelIdFound;
        }
        String type = parent.getAttributeValue("TYPE");
        if (type != null && type.equals("MODEL")) {
            List children = parent.getChildren("PREFERENCE_VALUE");
            if (children == null || children.size() == 0) {
                // A MODEL element without values defers to its ancestors.
                modelIdFound = getModelId(parent.getParentElement());
            } 
            for(Object childPrefValElemObj : parent.getChildren("PREFERENCE_VALUE")){
                Element childPrefValElement  = (Element) childPrefValElemObj;
                
                if(childPrefValElement != null){
                    String modelId = childPrefValElement.getAttributeValue("VALUE");
                    
                    if(!StringUtils.isEmpty(modelId)){
                        modelIdFound = modelId;
                        log.debug("getModelId>> obtained- modelId found is "+ modelIdFound);
                        break;
                    }
                }
            }
        } 
        if(modelIdFound == null){
            // Elements that are not MODEL, or MODEL elements whose values are all empty, defer to
            // their parent.
            modelIdFound = getModelId(parent.getParentElement());
        }
        return modelIdFound;
    }
	private String getCategoryId(Element parent){
        log.trace(">>getCategoryId");    
        // A FIELD GROUP element (TYPE compared case-sensitively) ends the climb: its first
        // non-empty VALUE is returned, or null if it has none, without looking further up. Any
        // other element defers to its parent.
        String categoryId = null;
        
        if(parent == null){
            return categoryId;
        }
        String type = parent.getAttributeValue("TYPE");
        if (type != null && type.equals("FIELD GROUP")) {
            List values = parent.getChildren("PREFERENCE_VALUE");
            if(values != null){
                for(Object prefValueObject : values) {
                    Element prefValueElement = (Element) prefValueObject;
         
                    if (prefValueElement == null) {
                        continue;
                    }
                    String categoryIdValue = prefValueElement.getAttributeValue("VALUE");
         
                    if(!StringUtils.isEmpty(categoryIdValue)){
                        categoryId = categoryIdValue;
                        log.debug("Category Id - "+ categoryId);
                        return categoryId;
                    }
                }
                return categoryId;
            }
        } 
        if(categoryId == null){
            // Only elements that are not FIELD GROUP reach here, so the climb continues until a
            // FIELD GROUP is found or the root is passed.
            categoryId = getCategoryId(parent.getParentElement());
        }
        log.trace("<<getCategoryId");
        return categoryId;
    }
	
	private boolean validateTable(String tableId){
        log.trace("Validating Table:" + tableId);    
        boolean isValid = false;
        
        try {
            // The table map is fetched on every call, unlike the preloaded model and field maps.
            Map<TeamsIdentifier,TeamsEntity> tablesMap = MetadataEntityStorageManager.getInstance().retrieveTableIdToMetadataTableEntityMap(_storageContext);
            if (tablesMap != null && tablesMap.containsKey(new TeamsIdentifier(tableId))) {
                isValid = true;
            } 
        } catch (BaseTeamsException bte) {
            log.error("An error occurred while validating table : " + tableId);
            LogUtils.logException(bte);
            // A storage error is logged and treated as an unknown table rather than stopping
            // validation.
            isValid = false;
        }
        
        log.trace("Is valid value:" + isValid);
        return isValid;
    }
	
	private boolean validateModel(String modelId){
		log.trace("Validating Model:" + modelId);	
		boolean isValid = false;
		
		// Only ids present in the preloaded model map pass. If retrieveRelatedMetadata has not
		// run, this map is null and every id fails.
		if(_modelEntities != null && _modelEntities.containsKey(new TeamsIdentifier(modelId))){
			isValid = true;
		}
		
		log.trace("Is valid value:" + isValid);
		return isValid;
	}
	
	private boolean validateCategory(String categoryId, String modelId, StorageContext context) {
		log.trace("Validating category '" + categoryId + "' in model:" + modelId);
		
		boolean isValid = false;
		
		// With no model context, the category only has to exist somewhere. With a model, it must
		// be linked to that model.
		if (StringUtils.isBlank(modelId)) {
			if (_categoryMap.containsKey(new TeamsIdentifier(categoryId))) {
				isValid = true;
			}
		} else {
			Map<String, Set<String>> modelCategoryMap = getModelCategoryMap(context);
			Set<String> categories = modelCategoryMap.get(modelId);
			if (categories != null && categories.contains(categoryId)) {
				isValid = true;
			}
		}
		
		log.trace("Is valid value:" + isValid);
		return isValid;
	}

	private boolean validateMetadataField(String metadataFieldId, String modelId, String categoryId, StorageContext context) throws BaseTeamsException {
		log.trace("Validating field '" + metadataFieldId + "' in category '" + categoryId + "' belonging to model:" + modelId);
		
		// Checks run in a fixed order: the field must exist, then be enabled and displayable. Then
		// a missing model accepts it, a restriction rejects it, and finally model and category
		// membership decide.
		TeamsIdentifier fieldId = new TeamsIdentifier(metadataFieldId);
		MetadataFieldEntity fieldEntity = (MetadataFieldEntity) _fieldIdToEntities.get(fieldId);
		if (fieldEntity == null) {
			return false;
		}
		
		// A disabled or hidden field is rejected even when no model is given.
		if (!fieldEntity.getMetadataField().isEnabled() || !fieldEntity.getMetadataField().isDisplayable()) {
			return false;
		}
		
		if (modelId == null) { // no model associated, any field is valid
			return true;
		}
		
		// Fields restricted for the user are invalid
		if(validateRestrictedFields) {
			log.trace("Validating the restricted fields for user..");
			// Ids are compared as TeamsIdentifier objects, while the membership checks below
			// compare plain strings.
			if(restrictedFieldIds != null && !restrictedFieldIds.isEmpty() && restrictedFieldIds.contains(new TeamsIdentifier(metadataFieldId))) {
				return false;
			}
		}
		
		Map<String, Set<String>> modelCategoryMap = getModelCategoryMap(context);
		Map<String, Set<String>> categoryFieldMap = getCategoryFieldMap(context);
		
		Set<String> categories = modelCategoryMap.get(modelId);
		if (categories != null && !categories.isEmpty()) {
			// With a category, only that category's fields are checked. If that category has no
			// field set, the result is false rather than a fallback to the model's other
			// categories.
			if (StringUtils.isNotBlank(categoryId)) {
				Set<String> fields = categoryFieldMap.get(categoryId);
				if (fields != null && !fields.isEmpty()) {
					return fields.contains(metadataFieldId);
				}
			} else { // if no category specified, validate across all categories of the model				
				// Example: a model with categories C1 and C2 and field F in C2 only is found on
				// the second category, so the field is accepted.
				for (String category : categories) {
					Set<String> fieldIds = categoryFieldMap.get(category);
					if (fieldIds != null && fieldIds.contains(metadataFieldId)) {
						return true;
					}
				}
			}
		} 
		// A model with no linked categories rejects every field.
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Set<String>> getModelCategoryMap(StorageContext context) {
		// Uses the shared cache entry if present. Otherwise it builds a map from model id to the
		// set of its category ids out of _categoryMapEntities, for this call only.
		Map<String,Set<String>> modelCategoryMap = (Map<String,Set<String>>) CacheManager.getInstance().getCachedObject("METADATA_INFO", "METADATA_MODEL_CATEGORY_MAP");
		if(modelCategoryMap == null) {
			modelCategoryMap = new HashMap<String, Set<String>>();
			for(MetadataModelCategoryMapEntity categoryMapEntity : this._categoryMapEntities){
				if(modelCategoryMap.get(categoryMapEntity.getModelId()) == null){
					modelCategoryMap.put(categoryMapEntity.getModelId(), new HashSet<String>());
				}
				// Several links for the same model add to one set; duplicate category ids
				// collapse.
				modelCategoryMap.get(categoryMapEntity.getModelId()).add(categoryMapEntity.getCategoryId());
			}
		}
		return modelCategoryMap;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Set<String>> getCategoryFieldMap(StorageContext context) { 
		// Reads the shared cache first. On a miss it builds a map from category id to the set of
		// its field ids out of _fieldMapEntities.
		Map<String, Set<String>> categoryFieldMap = (Map<String, Set<String>>) CacheManager.getInstance().getCachedObject("METADATA_INFO", "METADATA_FIELD_CATEGORY_MAP");
		if(categoryFieldMap == null) {
			categoryFieldMap = new HashMap<String, Set<String>>();
			for(MetadataCategoryFieldMapEntity fieldMapEntity : this._fieldMapEntities){
				if(categoryFieldMap.get(fieldMapEntity.getCategoryId()) == null){
					categoryFieldMap.put(fieldMapEntity.getCategoryId(), new HashSet<String>());
				}
				categoryFieldMap.get(fieldMapEntity.getCategoryId()).add(fieldMapEntity.getFieldId());
			}
			// The built map is stored under the same cache key, so later lookups under that key
			// reuse it instead of rebuilding.
			CacheManager.getInstance().setCachedObject("METADATA_INFO", "METADATA_FIELD_CATEGORY_MAP", categoryFieldMap);
		}
		return categoryFieldMap;
	}
}
