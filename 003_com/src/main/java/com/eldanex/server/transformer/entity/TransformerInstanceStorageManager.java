/*
 * Stores, loads, lists and deletes transformer instances through the Hibernate session of a
 * StorageContext, converting between the domain TransformerInstance and its persisted
 * TransformerInstanceEntity. Writes go through convertToTranformerInstanceEntity, which refuses an
 * instance without a transformer id. Reads load an entity, build an empty domain object of the
 * matching class with createInstance, run the user-group restriction check, and only then fill it
 * through convert, which merges stored argument values with the defaults of the referenced
 * transformer. getTransformerInstanceClass and createTransformerInstanceEntity pick the entity
 * class used by every query, load and write, so a subclass overriding them changes all of these
 * together.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.export.template.entity.DeliveryTemplateEntity;
import com.eldanex.server.export.template.entity.DeliveryTemplateStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.transformer.TransformerInstanceValueComparator;
import com.eldanex.transformer.TransformerProperties;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Data access object for a transformer instance.
 * 
 */
public class TransformerInstanceStorageManager<Type extends TransformerInstance, EntityType extends TransformerInstanceEntity> {

    private final static Log log = LogFactory.getLog(TransformerInstanceStorageManager.class);

    
    public TransformerInstanceStorageManager() {
        super();
    }
    
    /**
     * Adds a transformer instance to the data store.
     * 
     * @param transformerInstance
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public TeamsIdentifier addTransformerInstance(Type transformerInstance,
    											  StorageContext context) 
    	throws BaseTeamsException {
        
        // The entity keeps the caller's id when one is set; with no transformer id the conversion
        // throws before anything reaches the session.
        TransformerInstanceEntity transformerInstanceEntity = convertToTranformerInstanceEntity(transformerInstance);

        Session session = context.getHibernateSession();
        // save returns the generated identifier, cast here to String; it is written back onto the
        // caller's instance so a later update addresses the same row.
        Serializable id = session.save(transformerInstanceEntity);
        TeamsIdentifier transformerId = new TeamsIdentifier((String)id);
        transformerInstance.setId(transformerId);
        // Flushing here sends the insert to the database now, so a constraint failure surfaces in
        // this call rather than at commit.
        session.flush(); 
        
        return transformerId;
    }
    
    public void updateTransformerInstance(Type transformerInstance,
    									  StorageContext context)
    	throws BaseTeamsException {
        // A new entity object is built on every call instead of reusing a loaded one, so the row
        // to update is found only through the id copied from the instance, which must come from an
        // earlier add or retrieve.
        TransformerInstanceEntity transformerInstanceEntity = convertToTranformerInstanceEntity(transformerInstance);

        Session session = context.getHibernateSession();
        // Nothing is flushed here, so the update reaches the database at the session's next flush
        // or commit.
        session.update(transformerInstanceEntity);
    }
    
    /**
     * Retrieve from the database only those instances which the caller can access based on the 
     * caller's usergroups and restrictions at the export transformation template.
     * 
     * @param teamsIdentifier
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public Type retrieveTransformerInstance(TeamsIdentifier teamsIdentifier, 
    										SecuritySession session,
    										StorageContext context)
    	throws BaseTeamsException {
    	// key is transformer Id, value is no of user groups for which restriction has been set for this user. 
        Map<TeamsIdentifier, Long> templateIdToUserGroupCountMap = new HashMap<TeamsIdentifier, Long>();
    	UserGroup[] userGroupArray = null;

    	// load does not return null for a missing id; Hibernate may hand back a proxy whose first
    	// field access fails, which here is getRestriction below.
    	TransformerInstanceEntity loaded = loadEntity(teamsIdentifier, context);
        // The empty domain object is created before the access check, so a denied caller still
        // receives this object, typed by the entity class but with none of the entity's fields
        // copied.
        Type transformerInstance = createInstance(loaded);

        // Don't retreive what the user is not authoried to
        boolean allowTransformerInstance = true;

        // System Admin can retrieve all the transformers irrespective of their restrictions.
        String restriction = loaded.getRestriction();
        UserIdentifier userId = session.getUserId();
        userGroupArray = UserStorageManager.getInstance().retrieveUsersUserGroups(userId, context, session, "PUBLIC");                    			
    	//retrieve hashmap value, containing the transformer identifier and no of user group restricted access for each trasnformer 
		DeliveryTemplateStorageManager deliveryTemplateStorageManager = new DeliveryTemplateStorageManager();
    	// The map is keyed by transformer id, which is why the checks below look it up with
    	// loaded.getTransformerId() rather than the instance id.
    	templateIdToUserGroupCountMap = deliveryTemplateStorageManager.deliveryTemplateRestriction(userGroupArray, context);
    	
        // Only non-administrators with a restriction set are checked. With allow-all, access is
        // refused only when the count equals the number of the user's groups: a user in 3 groups
        // with a count of 3 is denied, with a count of 2 is allowed. With deny-all, access is
        // refused unless the map holds an entry for the transformer id. Any other restriction
        // value allows access.
        if (!(session.isSystemAdministrator()) && restriction!= null){
        	if(restriction.equals("allow-all") &&  templateIdToUserGroupCountMap.containsKey(loaded.getTransformerId())){
        		log.debug("Restriction on delivery template is allow-all");
        		//Check if within templateIdToUserGroupCountMap, transformerid exists. If exists & templateIdToUserGroupCountMap " +
        		//value equals to the no of user groups associated to user, then do not send data to user
        		if(templateIdToUserGroupCountMap.get(loaded.getTransformerId()).intValue() == userGroupArray.length){
        			log.debug("Restricting the user for accessing the delivery Template"+loaded.getName()+ "as the user group is restricted to use the delivery template");
        			allowTransformerInstance = false;
        		}
        	} else if(restriction.equals("deny-all")){
        		log.debug("Restriction on delivery template is deny-all");
        		if(!templateIdToUserGroupCountMap.containsKey(loaded.getTransformerId())){
        			log.debug("Restricting the user for accessing the delivery Template"+loaded.getName()+ "as restriction on delivery template is deny-all");
        			allowTransformerInstance = false;
        		}
        	}
        }       

    	if (allowTransformerInstance) {
            // The transformer definition supplies the argument list and default values that
            // convert merges with the instance's stored values.
            TransformerInfoEntity transformer = TransformerStorageManager.retrieveTransformerById(loaded.getTransformerId(), context);
            convert(loaded, transformerInstance, transformer);
    	}
    	
        return transformerInstance;
    }
    
    /**
     * Given the transformerOrInstanceId as a transformer 
     * id, will return the same id.  If it is an id for an
     * instance, returns the transformer id of the instance.
     * 
     * @return The id of the transformer that this id references,
     * 		   whether it is the id of the transformer or instance.
     */
    public TeamsIdentifier getTransformerId(TeamsIdentifier transformerOrInstanceId, StorageContext context) throws BaseTeamsException {
        // get, unlike load, returns null for a missing row, so an id not found in the instance
        // table is taken to be a transformer id and returned unchanged.
        TeamsIdentifier result = transformerOrInstanceId;
        
        // See if it's in the instance table.
        TransformerInstanceEntity loaded = (TransformerInstanceEntity) context.getHibernateSession().get(getTransformerInstanceClass(), result.asString());
        if (loaded != null) result = loaded.getTransformerId();

        return result;
    }
    
    /**
     * Transforms a TransformerInstanceEntity object into a TransformerInstance object.  
     * 
     * @param loaded
     * @param transformerInstance
     * @param transformer
     */
    protected void convert( TransformerInstanceEntity loaded,
    						Type transformerInstance,
							TransformerInfoEntity transformer ) {
        // first set the default transformer arguments
        List<TransformerArgument> defaultArguments = transformer.getTransformerInfo().getArguments();
        // get the provided parameters
        Set<TransformerInstanceValue> attributesFromInstance = loaded.getAttributeValues();
        // Values come back ordered by the transformer's argument list, not by the entity's
        // unordered set.
        List<TransformerInstanceValue> values = constructInstanceValues(defaultArguments, 
                                                                        transformerInstance,
                                                                        attributesFromInstance);
        transformerInstance.setAttributeValues(values);
        
        transformerInstance.setDescription(loaded.getDescription());
        transformerInstance.setId(loaded.getEntityId());
        transformerInstance.setName(loaded.getName());
        transformerInstance.setTransformerId(loaded.getTransformerId());
        // The cast of the domain object relies on createInstance having built a DeliveryTemplate
        // whenever the entity is a DeliveryTemplateEntity.
        if(loaded instanceof DeliveryTemplateEntity){
        	((DeliveryTemplate) transformerInstance).setDefaultFileHandlingTemplate(((DeliveryTemplateEntity) loaded).getDefaultFileHandlingTemplate());
        }
    }
    
    /**
     * Builds one value per numbered argument, in argument-list order: the stored value with the
     * same argument number if present, otherwise a new value holding the argument's default. For
     * arguments numbered 1, 2, 3 and stored values for 1 and 3, the result is stored 1, default 2,
     * stored 3. Arguments without a number are skipped, stored values matching no argument are
     * dropped, and a null argument list gives an empty list.
     */
    private List<TransformerInstanceValue> constructInstanceValues(List<TransformerArgument> argumentsFromInfo,
                                                                   Type transformerInstance, 
                                                                   Set<TransformerInstanceValue> values) {
        List<TransformerInstanceValue> results = new ArrayList<TransformerInstanceValue>();
        if(argumentsFromInfo!=null) {
            // use the argument number of the transform argument to set the value on the instance
            for (TransformerArgument transformerArgument : argumentsFromInfo) {
                Integer argumentNumber = transformerArgument.getArgumentNumber();
                if(argumentNumber!=null) {
                    // find value if it exists,  if not, create a new one with defaults
                    TransformerInstanceValue valueFromInstance = findTransformerInstanceValue(argumentNumber, values);
                    if(valueFromInstance != null) {
                        // add in the correct order
                        results.add(valueFromInstance);
                    } else {
                        TransformerInstanceValue value = new TransformerInstanceValue();
                        // use the argument numbers, not the IDs
                        value.setArgumentNumber(argumentNumber);
                        // get the default value from the argument information
                        value.setValue(transformerArgument.getDefaultValue());
                        
                        results.add(value);
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Linear search returning the first value with the given argument number, or null when none
     * matches or the collection is null; with two values of the same number, which one wins
     * depends on the set's iteration order.
     */
    private TransformerInstanceValue findTransformerInstanceValue(int argumentIndex, 
                                                                  Collection<TransformerInstanceValue> instanceValues) {
        if(instanceValues!=null) {
            for (TransformerInstanceValue transformerInstanceValue : instanceValues) {
                if(transformerInstanceValue.getArgumentNumber()== argumentIndex) {
                    return transformerInstanceValue;
                }
            }
        }
        return null;
    }
    
    /**
     * Creates an empty Transformer Instance.  This will use the class
     * of the entity to determine which type of instance to create.
     * 
     * @return An empty instance.
     * 
     */
    protected Type createInstance(TransformerInstanceEntity entity) {
    	
    	TransformerInstance transformerInstance = null;
    	
    	// The entity's runtime class picks the domain class; the cast to Type is unchecked, so a
    	// mismatch surfaces only where the caller uses the result.
    	transformerInstance = entity instanceof DeliveryTemplateEntity ? 
    			new DeliveryTemplate() :
    			new TransformerInstance();
    	
    	return (Type)transformerInstance;
    }

    public List<Type> retrieveTransformerInstance(TransformerProperties properties, 
    											  SecuritySession session,
    											  StorageContext context)
        throws BaseTeamsException {
        
        boolean usePublic = false;
        boolean useTransformType = false;
        boolean useContentType = false;
        
        String ispublic = null;
        String transformType = null;
        
        // ALL and BOTH add no transformer-type condition; any other non-null value restricts the
        // query to its string value.
        TransformerConstants.TRANSFORMER_TYPE xformType = properties.getTransformerType();
        useTransformType = false;
        if ((xformType != null) && 
        	(!TransformerConstants.TRANSFORMER_TYPE.ALL.equals(xformType)) &&
            (!TransformerConstants.TRANSFORMER_TYPE.BOTH.equals(xformType))) {
            useTransformType = true;
            transformType = xformType.getStringValue();
        }

        String[] contentTypes = properties.getContentTypes();

        // A null or empty array adds neither the content-type join nor its condition.
        useContentType = ((contentTypes != null) && (contentTypes.length > 0));
        
        // create query
        StringBuilder hql = new StringBuilder();    
        // Transformers and instances are joined in the where clause; the instance entity name
        // comes from getTransformerInstanceClass, so a subclass queries its own entity.
        hql.append("select xformInstance ");        
        hql.append("from com.eldanex.server.transformer.entity.TransformerInfoEntity xform ");
        hql.append(", ");
        hql.append(getTransformerInstanceType());
        hql.append(" xformInstance ");
        
        if (useContentType) {
            hql.append(", com.eldanex.server.transformer.entity.ExportTransformerContentTypeEntryEntity contentType ");
        }

        hql.append("where xform.id = xformInstance.transformerId ");
        
        if (useContentType) {
            hql.append(" and contentType.transformerId = xformInstance.transformerId ");
            hql.append(" and contentType.contentType in (:contentType) ");
        }
        if (usePublic) {
            hql.append(" and xform.transformerInfo.public = :public ");
        }
        if (useTransformType) {
            hql.append(" and xform.transformerInfo.transformerType = :transformerType ");
        }
        // The export-only and import-only flags are independent; when both are set, both
        // conditions apply.
        if (properties.isExportTransformerOnly()) {
            hql.append(" and xform.transformerInfo.exportTransformer = :isExportTransformer ");
        }
        if (properties.isImportTransformerOnly()) {
            hql.append(" and xform.transformerInfo.importTransformer = :isImportTransformer ");
        }

        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.createQuery(hql.toString());
            if (useContentType) {
                query.setParameterList("contentType", contentTypes);
            }
            if (usePublic) {
                query.setString("public", ispublic);
            }
            if (useTransformType) {
                query.setString("transformerType", transformType);
            }
            if (properties.isExportTransformerOnly()) {
                // The flag columns are compared with the literal "Y".
                query.setString("isExportTransformer", "Y");
            }
            if (properties.isImportTransformerOnly()) {
                query.setString("isImportTransformer", "Y");
            }
            // The content-type join yields one row per matching content type, so an instance whose
            // transformer matches two requested types appears twice; the LinkedHashSet keeps one
            // copy and the query's order.
            Collection queryResults = new LinkedHashSet(query.list());
            List<Type> result = new LinkedList<Type>();
            
            // Don't retreive what the user is not authoried to
            Map<TeamsIdentifier, Long> templateIdToUserGroupCountMap = new HashMap<TeamsIdentifier, Long>();
        	UserGroup[] userGroupArray = null;

            // Group data is fetched once for the whole result set and reused for every row.
            UserIdentifier userId = session.getUserId();
            userGroupArray = UserStorageManager.getInstance().retrieveUsersUserGroups(userId, context, session, "PUBLIC");                    			
        	//retrieve hashmap value, containing the transformer identifier and no of user group restricted access for each trasnformer 
    		DeliveryTemplateStorageManager deliveryTemplateStorageManager = new DeliveryTemplateStorageManager();
        	templateIdToUserGroupCountMap = deliveryTemplateStorageManager.deliveryTemplateRestriction(userGroupArray, context);
        	
            for (Object object : queryResults) {
                TransformerInstanceEntity entity = (TransformerInstanceEntity) object;
                
                
                String restriction = entity.getRestriction();
                boolean allowTransformerInstance = true;
                // Same restriction rules as the single-instance retrieval, except that a denied
                // instance is left out of the list instead of being returned empty.
                if (!(session.isSystemAdministrator()) && restriction!= null){
                	if(restriction.equals("allow-all") &&  templateIdToUserGroupCountMap.containsKey(entity.getTransformerId())){
                		log.debug("Restriction on delivery template is allow-all");
                		//Check if within templateIdToUserGroupCountMap, transformerid exists. If exists & templateIdToUserGroupCountMap " +
                		//value equals to the no of user groups associated to user, then do not send data to user
                		if(templateIdToUserGroupCountMap.get(entity.getTransformerId()).intValue() == userGroupArray.length){
                			log.debug("Restricting the user for accessing the delivery Template"+entity.getName()+ "as the user group is restricted to use the delivery template");
                			allowTransformerInstance = false;
                		}
                	} else if(restriction.equals("deny-all")){
                		log.debug("Restriction on delivery template is deny-all");
                		if(!templateIdToUserGroupCountMap.containsKey(entity.getTransformerId())){
                			log.debug("Restricting the user for accessing the delivery Template"+entity.getName()+ "as restriction on delivery template is deny-all");
                			allowTransformerInstance = false;
                		}
                	}
                }                    			                                    			
            	
            	if (allowTransformerInstance) {
	                TransformerInfoEntity infoEntity = TransformerStorageManager.retrieveTransformerById(entity.getTransformerId(), context);
	                Type instance = createInstance(entity);
	                
	                // Adding before convert is harmless because the list holds the same object
	                // that convert then fills.
	                result.add(instance);
	                convert(entity, instance, infoEntity);
            	}
            }
            return result;
        } catch (HibernateException e) {
            // Hibernate failures are wrapped with a message key; BaseTeamsException from the
            // storage managers called in the loop propagates unchanged.
            throw new BaseTeamsException("message.error.common.database.error","database error", e);
        }
    }

    public void deleteTransformerInstance(TeamsIdentifier transformerInstanceId, StorageContext context) throws BaseTeamsException {
        // Nothing is flushed here, so the delete reaches the database at the session's next flush
        // or commit.
        TransformerInstanceEntity loaded = loadEntity(transformerInstanceId, context);
        Session session = context.getHibernateSession();
        
        session.delete(loaded);
    }

    protected TransformerInstanceEntity convertToTranformerInstanceEntity(Type transformerInstance) throws BaseTeamsException {
        // A fresh entity is built rather than the stored one loaded, so every persisted field is
        // taken from the instance.
        TransformerInstanceEntity transformerInstanceEntity = createTransformerInstanceEntity();
        if(transformerInstance.getId()!=null) {
            transformerInstanceEntity.setId(transformerInstance.getId().asString());
        }
        // Checked after the id copy; a missing transformer id aborts with the
        // TRANSFORM_MUST_BE_DEFINED key.
        if( transformerInstance.getTransformerId() == null) {
            throw new BaseTeamsException( "TRANSFORM_MUST_BE_DEFINED", "The transform id must be set to persist an transformer instance.");
        }
        transformerInstanceEntity.setTransformerId(transformerInstance.getTransformerId());
        
        transformerInstanceEntity.setName(transformerInstance.getName());
        transformerInstanceEntity.setDescription(transformerInstance.getDescription());

        // The caller's list is sorted in place by TransformerInstanceValueComparator and its value
        // objects are added to a new HashSet, which keeps no order; reads restore the order from
        // the argument list in constructInstanceValues.
        transformerInstanceEntity.setAttributeValues(new HashSet<TransformerInstanceValue>());
        List<TransformerInstanceValue> values = transformerInstance.getAttributeValues();
        if(values != null ) {
            Collections.sort(values, new TransformerInstanceValueComparator());
            for (TransformerInstanceValue transformerInstanceValue : values) {
                transformerInstanceEntity.getAttributeValues().add(transformerInstanceValue);
            }
        }
        
        return transformerInstanceEntity;
    }

    
    /**
     * Subclasses override this together with getTransformerInstanceClass so that writes and reads
     * use the same entity class.
     */
    protected TransformerInstanceEntity createTransformerInstanceEntity() {
        TransformerInstanceEntity transformerInstanceEntity = new TransformerInstanceEntity();
        return transformerInstanceEntity;
    }

    
    private String getTransformerInstanceType() {
        return getTransformerInstanceClass().getName(); 
    }
    
    /**
     * Get the entity class.  Can be overridden by subclasses to return the
     * specific entity class that is used.
     * 
     * @return TransformerInstanceEntity.class
     */
    protected Class getTransformerInstanceClass() {
        return TransformerInstanceEntity.class;
    }
    
    /**
     * Shared by single retrieval and deletion; it uses load, which never returns null, unlike the
     * get in getTransformerId.
     */
    private TransformerInstanceEntity loadEntity(TeamsIdentifier teamsIdentifier, StorageContext context) throws BaseTeamsException {
        Session session = context.getHibernateSession();
        TransformerInstanceEntity loaded =  (TransformerInstanceEntity) session.load(getTransformerInstanceClass(), teamsIdentifier.asString());

        return loaded;
    }
}
