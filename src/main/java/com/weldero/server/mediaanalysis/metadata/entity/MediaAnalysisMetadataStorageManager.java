/*
 * Reads and writes media analysis metadata groups and mappings through the Hibernate session of a
 * caller-supplied storage context, and renders one type's metadata as nested JSON. All access goes
 * through one eagerly created singleton with no mutable state, so every call depends only on its
 * arguments and the context. Reads run named queries and convert each entity into its shared
 * transfer object. Updates convert the other way and apply removals, updates and additions in a
 * fixed order. Any HibernateException is rethrown as a BaseTeamsException under the common
 * database error key.
 */
package com.weldero.server.mediaanalysis.metadata.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.storage.StorageContext;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.json.simple.JSONObject;

/**
 * Provides the means to interact with the stored Media Analysis metadata mappings and groups.
 */
public class MediaAnalysisMetadataStorageManager 
{
	private static final Log log = 
		LogFactory.getLog(MediaAnalysisMetadataStorageManager.class);
	
	/**
	 * Created at class load and never replaced; the private constructor keeps getInstance the only
	 * way to reach it.
	 */
	private static final MediaAnalysisMetadataStorageManager _instance =
		new MediaAnalysisMetadataStorageManager();
	
	private MediaAnalysisMetadataStorageManager() {}
	
	/**
	 * Returns a reference to the singleton instance
	 * of this <code>MediaAnalysisMetadataStorageManager</code>. 
	 * 
	 * @return the <code>MediaAnalysisMetadataStorageManager</code> instance
	 */
	public final static MediaAnalysisMetadataStorageManager getInstance() 
	{
		return _instance;
	}
	
	/**
	 * Named query names are this class's fully qualified name, a dot and the constant's own name,
	 * so the Hibernate mapping must declare queries under exactly those names.
	 */
	private static final String RETRIEVE_MEDIA_ANALYSIS_METADATA_MAPPINGS_QUERY =
			MediaAnalysisMetadataStorageManager.class.getName() + "." +
					"RETRIEVE_MEDIA_ANALYSIS_METADATA_MAPPINGS_QUERY";
	
	private static final String UPDATE_MEDIA_ANALYSIS_METADATA_MAPPING_QUERY =
			MediaAnalysisMetadataStorageManager.class.getName() + "." +
					"UPDATE_MEDIA_ANALYSIS_METADATA_MAPPING_QUERY";

	private static final String RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_QUERY =
			MediaAnalysisMetadataStorageManager.class.getName() + "." +
					"RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_QUERY";
	
	private static final String RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_BY_TYPE_QUERY =
			MediaAnalysisMetadataStorageManager.class.getName() + "." +
					"RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_BY_TYPE_QUERY";
	
	/**
	 * Returns what the named query yields, converted one entity at a time, in a new list that is
	 * empty when the query finds no rows.
	 */
	public List<MediaAnalysisMetadataMapping> retrieveMediaAnalysisMetadataMappings(
			StorageContext context)
			throws BaseTeamsException 
	{
		log.trace(">>retrieveMediaAnalysisMetadataMappings()");
		
		// create the result list
		List<MediaAnalysisMetadataMapping> mediaAnalysisMetadataMappings = new ArrayList<MediaAnalysisMetadataMapping>();
		
		try
		{
			// get the session
			Session session = context.getHibernateSession();
			
			// get the query object
			Query query = session.getNamedQuery(RETRIEVE_MEDIA_ANALYSIS_METADATA_MAPPINGS_QUERY);
			
			// call query
			List<MediaAnalysisMetadataMappingEntity> mediaAnalysisMetadataMappingEntities =
				(List<MediaAnalysisMetadataMappingEntity>) query.list();
			
			// add objects to the list
			for (MediaAnalysisMetadataMappingEntity mediaAnalysisMetadataMappingEntity : mediaAnalysisMetadataMappingEntities) {
				mediaAnalysisMetadataMappings.add(mediaAnalysisMetadataMappingEntity.populateMappingFromEntity());
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Unable to retrieve Media Analysis metadata mappings",
					e);
		}
		
		log.trace(">>retrieveMediaAnalysisMetadataMappings()");
		return mediaAnalysisMetadataMappings;
	}
	
	public List<MediaAnalysisMetadataGroup> retrieveMediaAnalysisMetadataGroups(
			StorageContext context) 
			throws BaseTeamsException {
		
		log.trace(">>retrieveMediaAnalysisMetadataGroups()");
		
		// create the result list
		List<MediaAnalysisMetadataGroup> mediaAnalysisMetadataGroups = new ArrayList<MediaAnalysisMetadataGroup>();
		
		try
		{
			// get the session
			Session session = context.getHibernateSession();
			
			// get the query object
			Query query = session.getNamedQuery(RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_QUERY);
			
			// call query
			List<MediaAnalysisMetadataGroupEntity> mediaAnalysisMetadataGroupEntities =
				(List<MediaAnalysisMetadataGroupEntity>) query.list();
			
			// add objects to the list
			for (MediaAnalysisMetadataGroupEntity mediaAnalysisMetadataGroupEntity : mediaAnalysisMetadataGroupEntities) {
				mediaAnalysisMetadataGroups.add(mediaAnalysisMetadataGroupEntity.populateGroupFromEntity());
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Unable to retrieve Media Analysis metadata groups",
					e);
		}
		
		log.trace(">>retrieveMediaAnalysisMetadataGroups()");
		
		return mediaAnalysisMetadataGroups;
	}
	
	/**
	 * Same as the group retrieval but binds the named parameter type; the type also appears in the
	 * error text, as null if none was given.
	 */
	public List<MediaAnalysisMetadataGroup> retrieveMediaAnalysisMetadataGroupsByType(
			String type,
			StorageContext context) 
			throws BaseTeamsException {
		
		log.trace(">>retrieveMediaAnalysisMetadataGroupsByType()");
		
		// create the result list
		List<MediaAnalysisMetadataGroup> mediaAnalysisMetadataGroups = new ArrayList<MediaAnalysisMetadataGroup>();
		
		try
		{
			// get the session
			Session session = context.getHibernateSession();
			
			// get the query object
			Query query = session.getNamedQuery(RETRIEVE_MEDIA_ANALYSIS_METADATA_GROUPS_BY_TYPE_QUERY);
			
			// fill query
			query.setParameter("type", type);
			
			// call query
			List<MediaAnalysisMetadataGroupEntity> mediaAnalysisMetadataGroupEntities =
				(List<MediaAnalysisMetadataGroupEntity>) query.list();
			
			// add objects to the list
			for (MediaAnalysisMetadataGroupEntity mediaAnalysisMetadataGroupEntity : mediaAnalysisMetadataGroupEntities) {
				mediaAnalysisMetadataGroups.add(mediaAnalysisMetadataGroupEntity.populateGroupFromEntity());
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Unable to retrieve " + type + " Media Analysis metadata groups",
					e);
		}
		
		log.trace(">>retrieveMediaAnalysisMetadataGroupsByType()");
		
		return mediaAnalysisMetadataGroups;
	}
	
	/**
	 * Commits nothing itself; it only writes through and flushes the caller's session. Every list
	 * must be non-null, even if empty, since each is iterated directly.
	 */
	public void updateMediaAnalysisMetadata(
			List<MediaAnalysisMetadataGroup> groupsToAdd,
			List<MediaAnalysisMetadataGroup> groupsToRemove,
			List<MediaAnalysisMetadataMapping> mappingsToAdd,
			List<MediaAnalysisMetadataMapping> mappingsToUpdate,
			List<MediaAnalysisMetadataMapping> mappingsToRemove,
			String type,
			StorageContext context) 
			throws BaseTeamsException {
		
		log.debug(">>>updateMediaAnalysisMetadata");
		
		try
		{
			// get the session
			Session session = context.getHibernateSession();
						
			// remove mappings first
			for (MediaAnalysisMetadataMapping mappingToRemove : mappingsToRemove) {				
				MediaAnalysisMetadataMappingEntity mappingEntityToRemove = new MediaAnalysisMetadataMappingEntity();
				mappingEntityToRemove.populateEntityFromMapping(mappingToRemove);
				// The entity is rebuilt from the transfer object, so merge is needed to get a
				// session-bound instance with the same state that delete can then remove.
				session.delete(session.merge(mappingEntityToRemove));
			}
			// Flushing here sends all mapping deletes to the database before the first group
			// delete; the flushes below likewise send every group insert before the first mapping
			// insert.
			session.flush();
			
			// remove groups second
			for (MediaAnalysisMetadataGroup groupToRemove : groupsToRemove) {				
				MediaAnalysisMetadataGroupEntity groupEntityToRemove = new MediaAnalysisMetadataGroupEntity();
				groupEntityToRemove.populateEntityFromGroup(groupToRemove);
				session.delete(session.merge(groupEntityToRemove));
				session.flush();
			}
			
			// update mappings third
			Query query = session.getNamedQuery(UPDATE_MEDIA_ANALYSIS_METADATA_MAPPING_QUERY);
			for (MediaAnalysisMetadataMapping mappingToUpdate : mappingsToUpdate) {				
				// fill query
				query.setParameter("oldIdentifier", mappingToUpdate.getIdentifier());
				query.setParameter("oldGroupId", mappingToUpdate.getGroupId());
				query.setParameter("newIdentifier", mappingToUpdate.getIdentifier());
				query.setParameter("newGroupId", mappingToUpdate.getGroupId());
				query.setParameter("newFieldId", mappingToUpdate.getFieldId());
				query.setParameter("newEditable", mappingToUpdate.isEditable());
				
				// call query
				query.executeUpdate();
			}
			session.flush();
			
			// add groups fourth
			for (MediaAnalysisMetadataGroup groupToAdd : groupsToAdd) {				
				MediaAnalysisMetadataGroupEntity groupEntityToAdd = new MediaAnalysisMetadataGroupEntity();
				groupEntityToAdd.populateEntityFromGroup(groupToAdd);
				session.save(groupEntityToAdd);
				session.flush();
			}
			
			// add mappings fifth
			for (MediaAnalysisMetadataMapping mappingToAdd : mappingsToAdd) {				
				MediaAnalysisMetadataMappingEntity mappingEntityToAdd = new MediaAnalysisMetadataMappingEntity();
				mappingEntityToAdd.populateEntityFromMapping(mappingToAdd);
				session.save(mappingEntityToAdd);
			}
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Error saving Media Analysis metadata to the database",
					e);
		}
		
		log.debug("<<<updateMediaAnalysisMetadata");
	}
	
	/**
	 * Builds the JSON from the type's groups and all retrieved mappings, starting at the level of
	 * groups with no parent.
	 */
	public String convertMediaAnalysisMetadataToJSON(
			String type,
			StorageContext context) 
		throws BaseTeamsException {
		
		JSONObject totalJSON = new JSONObject();
		
		populateJSON(null, 
				totalJSON, 
				retrieveMediaAnalysisMetadataGroupsByType(type, context), 
				retrieveMediaAnalysisMetadataMappings(context));
		
		return totalJSON.toJSONString();
		
	}
	
	/**
	 * Recursively fills json with the groups whose parent is groupId, each as a nested object
	 * keyed by group name, then with the mappings of groupId as identifier to field id. For
	 * example, group Video with id 5 and no parent, its child Faces with id 7, and a mapping name
	 * to F1 in group 7 give {"Video":{"Faces":{"name":"F1"}}}. Every level rescans the full group
	 * and mapping lists, and a repeated name at one level keeps only the last value put.
	 */
	private void populateJSON(
			TeamsNumberIdentifier groupId,
			JSONObject json,
			List<MediaAnalysisMetadataGroup> groups,
			List<MediaAnalysisMetadataMapping> mappings) {
		
		for (MediaAnalysisMetadataGroup group : groups) {
			if ((group.getParentGroupId() == null && groupId == null)
					|| (group.getParentGroupId() != null && groupId != null && group.getParentGroupId().equals(groupId))) {
				JSONObject subJSON = new JSONObject();
				populateJSON(group.getId(), subJSON, groups, mappings);
				json.put(group.getGroupName(), subJSON);
			}
		}
		
		for (MediaAnalysisMetadataMapping mapping : mappings) {
			// At the top level groupId is null, so the == test picks mappings with no group;
			// mappings whose group is not among the type's groups never reach the output.
			if ((mapping.getGroupId() == groupId)
					|| (mapping.getGroupId().equals(groupId))) {
				json.put(mapping.getIdentifier(), mapping.getFieldId());
			}
		}
	}

}
