package com.eldanex.server.vocabulary.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.eldanex.vocabulary.Term;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Singleton storage manager for vocabulary facets, term nodes, synonyms and term relations. All
 * work runs on the Hibernate session or the JDBC connection taken from the caller's
 * StorageContext, so the caller owns transaction and commit boundaries. This class only flushes.
 */
public class VocabularyStorageManager implements TeamsStorageManager
{

	// class level object for logging
	private static final Log log = LogFactory.getLog(VocabularyStorageManager.class);
	
	/**
	 * Created eagerly when the class loads. The constructor is private, so this is the only
	 * instance. The class keeps no per-call state in fields.
	 */
	private static final VocabularyStorageManager _instance = new VocabularyStorageManager();
	/**
	 * Flag values written to the locked and preferred-term columns. "Y" marks a locked facet or a
	 * preferred term, and "N" marks an unlocked facet or a synonym term.
	 */
	private static final String NO_STRING = "N";
	private static final String YES_STRING = "Y";

	// sequences used
	private static final String FACETS_SEQUENCE_NAME          = "FACETS_SEQ";
	/**
	 * Node ids for preferred terms and synonym terms both come from this one sequence, so the two
	 * kinds never share an id.
	 */
	private static final String NODES_SEQUENCE_NAME           = "NODES_SEQ";
	/**
	 * Each preferred term gets its own ring id. Its synonym rows carry the same ring id, and that
	 * is how they are found and deleted.
	 */
	private static final String SYNONYM_RING_SEQUENCE_NAME    = "SYN_RING_SEQ";
	// hibernate queries

	private static final String DELETE_TERMS = "com.eldanex.server.vocabulary.entity.VocabularyStorageManager.DELETE_TERMS";

	/**
	 * Constructor.
	 */
	private VocabularyStorageManager()
	{
	}

	/**
	 * Get single instance of this class.
	 * 
	 * @return		the sole VocabularyStorageManager instance
	 */
	public static final VocabularyStorageManager getInstance()
	{
		return _instance;
	}

	/**
	 * Get next value of the facets sequence.
	 * 
	 * @param storageContext	The storage context object
	 * 
	 * @return					the next sequence value
	 * 
	 * @throws BaseTeamsException	if database problems are detected
	 */
	private long getNextFacetsSequenceValue(StorageContext storageContext) throws BaseTeamsException
	{
		log.trace(">>>GetNextFacetsSequenceValue");
		String sequenceName = FACETS_SEQUENCE_NAME ;
		Connection conn = storageContext.getJDBCConnection();
		// Each call consumes a sequence value, even if the caller later fails. Gaps in facet ids
		// are therefore expected.
		long sequenceId = SequenceUtil.getNextValueInSequence(sequenceName, conn);
		log.trace("<<<GetNextFacetsSequenceValue. Returning [" + sequenceId + "].");
		return sequenceId;
	}

	/**
	 * Get next value of the nodes sequence.
	 * 
	 * @param storageContext 		The storage context object
	 * 
	 * @return 			the next sequence value
	 * 
	 * @throws BaseTeamsException	if database problems are detected
	 */
	private long getNextNodesSequenceValue(StorageContext storageContext) throws BaseTeamsException
	{
		log.trace(">>>GetNextNodesSequenceValue");
		String sequenceName = NODES_SEQUENCE_NAME ;
		Connection conn = storageContext.getJDBCConnection();
		long sequenceId = SequenceUtil.getNextValueInSequence(sequenceName, conn);
		log.trace("<<<GetNextNodesSequenceValue. Returning [" + sequenceId + "].");
		return sequenceId;
	}

	/**
	 * Get next value of the synonym ring sequence.
	 * 
	 * @param storageContext 		The storage context object
	 * 
	 * @return 			the next sequence value
	 * 
	 * @throws BaseTeamsException	if database problems are detected
	 */
	private long getNextSynonymRingSequenceValue(StorageContext storageContext) throws BaseTeamsException
	{
		log.trace(">>>GetNextSynonymRingSequenceValue");
		String sequenceName = SYNONYM_RING_SEQUENCE_NAME ;
		Connection conn = storageContext.getJDBCConnection();
		long sequenceId = SequenceUtil.getNextValueInSequence(sequenceName, conn);
		log.trace("<<<GetNextSynonymRingSequenceValue. Returning [" + sequenceId + "].");
		return sequenceId;
	}

	/**
	 * Get facet entity.
	 * 
	 * @param facetId			Identifies the facet to fetch
	 * @param storageContext 	The storage context object
	 * 
	 * @return					the FacetEntity
	 * 
	 * @throws BaseTeamsException if database or other problem found
	 */
	public FacetEntity getFacetEntity(TeamsNumberIdentifier facetId, StorageContext storageContext) throws BaseTeamsException
	{
		log.trace(">>>GetFacetEntity");
		FacetEntity facetEntity = null;
		
		try
		{
			Session hibersession = storageContext.getHibernateSession();
			
			// A missing row returns null rather than throwing, so callers must null-check. The id
			// is unwrapped without a null check, so a null facetId fails here with an exception.
			facetEntity = hibersession.get(FacetEntity.class, facetId.getTeamsNumberId());
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error.", e);
		}

		log.trace("<<<GetFacetEntity");
		
		return facetEntity;
	}

	/**
	 * Save the facet entity.
	 * 
	 * @param facetEntity 		The facet entity to save
	 * @param storageContext 	The storage context object
	 * 
	 * @throws BaseTeamsException if database or other problem found
	 */
	public void saveFacetEntity(FacetEntity facetEntity, StorageContext storageContext) throws BaseTeamsException
	{
		log.trace(">>>SaveFacetEntity");
		
		try
		{
			Session hibersession = storageContext.getHibernateSession();
			
			hibersession.save(facetEntity);
			// The flush pushes the insert to the database now. Later JDBC work on the same
			// connection can then see the row.
			hibersession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error.", e);
		}

		log.trace("<<<SaveFacetEntity");
	}

	/**
	 * Get term entity.
	 * 
	 * @param id				TeamsNumberIdentifier for the item to fetch
	 * @param storageContext 	The storage context object
	 * 
	 * @return					the TermEntity
	 * 
	 * @throws BaseTeamsException if database or other problem found
	 */
	public TermEntity getTermEntity(TeamsNumberIdentifier id, StorageContext storageContext) throws BaseTeamsException
	{
		log.trace(">>>GetTermEntity");
		// A null id is tolerated and yields null. updateTerm relies on this when the term has no
		// parent.
		if (id == null)
		{
			log.warn("Input term id to VocabularyStorageManager.getTermEntity is null. Returning null.");
			return null;
		}
		
		TermEntity termEntity = null;

		try
		{
			Session hibersession = storageContext.getHibernateSession();
			
			termEntity = hibersession.get(TermEntity.class, id.getTeamsNumberId());
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error.", e);
		}

		log.trace("<<<GetTermEntity");
		
		return termEntity;
	}

	/**
	 * Get a term relation entity.
	 * 
	 * @param childTermId 		The child key part of the term relation entity to fetch
	 * @param storageContext 	The storage context object
	 * 
	 * @return					A TermRelationEntity
	 * 
	 * @throws BaseTeamsException if database or other problem found
	 */
	public TermRelationEntity getTermRelationEntity(TeamsNumberIdentifier childTermId, StorageContext storageContext) throws BaseTeamsException
	{
		log.trace(">>>GetTermRelationEntity");
		TermRelationEntity termRelationEntity = null;
		
		// Lookup is by child id only. This returns the relation that ties the term to its parent,
		// not its related-term rows.
		termRelationEntity = VocabularyFetchStorageManager.getInstance().retrieveRelationEntityByChildId(childTermId, storageContext);

		log.trace("<<<GetTermRelationEntity");

		return termRelationEntity;
	}

	/**
	 * Create a root term node.
	 * The root term node identifies a facet.
	 * 
	 * @param term 				The root term/facet to create
	 * @param securitySession 	The security session for the current user
	 * @param storageContext    The storage context object
	 * 
	 * @return TeamsNumberIdentifier for the newly created facet root node
	 * 
	 * @throws BaseTeamsException if database or other problem found
	 */
	public TeamsNumberIdentifier createRootTerm(Term term, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
	{
		// create Root node
		log.trace(">>>CreateRootNode");

		TeamsNumberIdentifier id;
		// Both ids are drawn before the duplicate-name check. A rejected name still uses up one
		// node value and one facet value.
		long nodeSeqenceValue = getNextNodesSequenceValue(storageContext);
		long facetSeqenceValue = getNextFacetsSequenceValue(storageContext);

		if (log.isDebugEnabled())
		{
			log.debug("Creating root node id [" + nodeSeqenceValue + "] and name [" + term.getName() + "] ...");
			log.debug("Creating facet id     [" + facetSeqenceValue + "] and name [" + term.getName() + "] ...");
		}
		
		// The node id is fixed here and passed to createTerm. The root term row therefore gets
		// exactly the id already stored as the facet's root node id.
		id = new TeamsNumberIdentifier(nodeSeqenceValue);

		boolean asRoot = true;

		try
		{
			Session hiberSession = storageContext.getHibernateSession();

			// create the facet
			long id1 = facetSeqenceValue;
			String name = term.getName();
			long rootNodeId = id.getTeamsNumberId();
			// A new facet starts unlocked, with no lock owner or date and no update stamp.
			String locked = NO_STRING;
			String lockUserId = null;
			Date lockDate = null;
			String createId = securitySession.getUserId().asString();
			Date createDate = new Date();
			String updateId = null;
			Date updateDate = null;
			String description = term.getDescription();

			// Runs before anything is saved, so a duplicate name leaves no facet or term row
			// behind.
			checkForDuplicateFacetName(name, storageContext);

			FacetEntity facetEntity = new FacetEntity(
			new Long(id1),
			name,
			new Long(rootNodeId),
			locked,
			lockUserId,
			lockDate,
			createId, 
			createDate,
			updateId,
			updateDate,
			description);

			// The facet is saved and flushed before the root term is created. The term row refers
			// to this facet id.
			hiberSession.save(facetEntity);
			hiberSession.flush();

			// create the term node
			Long facetId = new Long(facetSeqenceValue);
			// With asRoot set, createTerm uses the id given here and does not look for a parent.
			// The path is just the term name.
			id = createTerm(term, id, facetId, asRoot, securitySession, storageContext);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error", e);
		}

		if (log.isDebugEnabled())
		{
			log.debug("Root node created with id [" + id + "] and name [" + term.getName() + "].");
			log.debug("Facet created for id      [" + facetSeqenceValue + "] and name [" + term.getName() + "].");
		}

		log.trace("<<<CreateRootNode");
		
		return id;
	}

	/**
	 * Check that this facet does not duplicate
	 * another facet.
	 * 
	 * @param name				proposed facet name	
	 * @param storageContext 	The storage context object
	 * 
	 * @throws BaseTeamsException   if facet name is duplicate
	 */
	private void checkForDuplicateFacetName(String name, StorageContext storageContext) throws BaseTeamsException
	{
			log.trace(">>>CheckForDuplicateFacetName");

			// retrieve already existing facet entities
		    List<FacetEntity> facetEntityList = VocabularyFetchStorageManager.getInstance().retrieveAllFacetEntities(storageContext);
		    
		    if (facetEntityList != null)
		    {
		        for(int i=0; i<facetEntityList.size(); i++)
		        {
		            FacetEntity facetEntity = facetEntityList.get(i);
		            String currentFacetName = facetEntity.getName();
		            // The comparison is exact and case-sensitive, so "Colors" and "colors" are
		            // both accepted. A stored facet with a null name would throw here.
		            if (currentFacetName.equals(name))
		            {
		                Map<String, String> data = new HashMap<String, String>();
		                data.put("Duplicate facet name", name);
		                
		                throw new BaseTeamsException("message.error.vocabulary.duplicate-facet-name-not-allowed", "Duplicate facet name is not permitted.", data);
		            }
		        }
		    }

		    log.trace("<<<CheckForDuplicateFacetName");

		}

		/**
		 * Lock the facet specified by termId.  If the lock is already held by the current user,
		 * do nothing. If the lock is held by a different user, throw an error.
		 * 
		 * @param termId			Identifies the root term
		 * @param securitySession 	The security session for the current user
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		public void lockRootTerm(TeamsNumberIdentifier termId, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>LockRootTerm");

			Session hibersession = storageContext.getHibernateSession();

			// A term that does not exist is reported as invalid-term-id before any facet lookup.
			TermEntity termEntity = getTermEntity(termId, storageContext);
			checkForNullTermEntity(termId, termEntity);
	    
			// Get the facet id from the term entity
			// to use as key for the facet table.
			Long facetId = termEntity.getFacetId();

			if (log.isDebugEnabled())
			{
				log.debug("Locking facet id [" + facetId + "] for node id [" + termId + "].");
			}
	    
			FacetEntity facetEntity = getFacetEntity(new TeamsNumberIdentifier(new Long(facetId.longValue())), storageContext);
			String lockUserId = facetEntity.getLockUserId();
			Date lockDate = facetEntity.getLockDate();
	    
	    	try
	    	{
	    		// A null or empty lock user id means the facet is free. The locked flag column is
	    		// never consulted.
	    		if ( (lockUserId == null) || (lockUserId.length() == 0) )
	    		{
	    			facetEntity.setLocked(YES_STRING);
	    			facetEntity.setLockUserId(securitySession.getUserId().asString());
	    			facetEntity.setLockDate(new Date());
	    			
	    			// The facet was loaded into this session, so changing it and flushing is
	    			// enough to write the update. No explicit save is needed.
	    			hibersession.flush();
		    		
	    			if (log.isDebugEnabled())
	    			{
	    				log.debug("Lock on facet id [" + facetId + "] for term id [" + termId +
	    				"] obtained by user [" + securitySession.getUserId().asString() + "].");
	    			}
	    		}
	    		else
	    		{
	    			
	    			// Re-locking by the current owner succeeds without touching the row. The
	    			// original lock date is kept.
	    			if (lockUserId.equals((securitySession.getUserId().asString())))
	    			{
	    				// No change to database since user already has the lock.
	    				if (log.isWarnEnabled())
	    				{
	    					log.warn("Lock on facet id [" + facetId + "] for term id [" + termId +
	    					"] already held by user [" + securitySession.getUserId().asString() + "].");
	    				}
	    			}
	    			else
	    			{
	    				Map<String, String> data = new HashMap<String, String>();
	    				data.put("root_term_lock_userid", lockUserId);
	    				// The conflict payload carries the current holder and the time the lock
	    				// was taken, so the caller can report them.
	    				data.put("root_term_lock_date", lockDate.toString());

				    	throw new BaseTeamsException("message.error.vocabulary.term-already-locked",
					    "Term is already locked by some other user.", data);
	    			}
	    		}
	    	}
	    	catch (HibernateException e)
	    	{
	    		throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error", e);
	    	}

	    	log.trace("<<<LockRootTerm");
		}

		/**
		 * Unlock the facet specified by the input id.  If the current user holds the lock,
		 * remove the lock. If another user holds the lock, throw an error.
		 * 
		 * @param termId	TeamsNumberIdentifier of the node to unlock
		 * @param securitySession	Supplies the current user info
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database or other problems found
		 */
		public void unlockRootTerm(TeamsNumberIdentifier termId, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>UnlockRootTerm");

			Session hibersession = storageContext.getHibernateSession();

			TermEntity termEntity = getTermEntity(termId, storageContext);
			checkForNullTermEntity(termId, termEntity);
	    
			// Get the facet id from the term entity
			// to use as key for the facet table.
			Long facetId = termEntity.getFacetId();

			if (log.isDebugEnabled())
			{
				log.debug("Unlocking facet id [" + facetId + "] for node id [" + termId + "].");
			}
	    
			FacetEntity facetEntity = getFacetEntity(new TeamsNumberIdentifier(new Long(facetId.longValue())), storageContext);
			String lockUserId = facetEntity.getLockUserId();
			Date lockDate = facetEntity.getLockDate();
	    
	    	try
	    	{
	    		// Unlocking a facet that is not locked is only logged and is not an error.
	    		if ( (lockUserId == null) || (lockUserId.length() == 0) )
	    		{
    				if (log.isWarnEnabled())
    				{
		    			log.warn("UnLock on facet id [" + facetId + "] for term id [" + termId +
		    				"] by user [" + securitySession.getUserId().asString() + "] did nothing. Facet was not locked.");
		    		}
	    		}
	    		else
	    		{
	    			if (lockUserId.equals((securitySession.getUserId().asString())))
	    			{
			            // All three lock columns are cleared together. This keeps them consistent
			            // with the "free" test used by lockRootTerm.
			            facetEntity.setLocked(NO_STRING);
					    facetEntity.setLockUserId(null);
					    facetEntity.setLockDate(null);

					    hibersession.flush();
					    
					    if (log.isDebugEnabled())
					    {
						    log.debug("Unlock on facet id [" + facetId + "] for term id [" + termId +
							"] succeeded for user [" + securitySession.getUserId().asString() + "].");
					    }
	    			}
		    		else
		    		{
		    			Map<String, String> data = new HashMap<String, String>();
		    			data.put("root_term_lock_userid", lockUserId);
		    			data.put("root_term_lock_date", lockDate.toString());

		    			throw new BaseTeamsException("message.error.vocabulary.term-cannot-unlock",
		    				"Cannot unlock. Term is locked by some other user.", data);
		    		}
	    		}
	    	}
	    	catch (HibernateException e)
	    	{
	    		throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error", e);
	    	}

	    	log.trace("<<<UnlockRootTerm");
		}

		/**
		 * Is the term locked by current user?
		 * 
		 * @param termId			TeamsNumberIdentifier of the node to check
		 * @param currentUserId		Supplies the current user info
		 * @param storageContext 	The storage context object
		 * 
		 * @return	true if lock is held by current user
		 * 
		 * @throws BaseTeamsException if database or other problems found
		 */
		public boolean termIsLockedByUser(TeamsNumberIdentifier termId, UserIdentifier currentUserId, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>isTermLockedByUser");
			
			// Read-only check. Nothing is written and no lock is taken.
			boolean currentUserHasLock = false;
			
			TermEntity termEntity = getTermEntity(termId, storageContext);
			checkForNullTermEntity(termId, termEntity);
	    
			// Get the facet id from the term entity
			// to use as key for the facet table.
			Long facetIdLong = termEntity.getFacetId();
	    
			TeamsNumberIdentifier facetId = new TeamsNumberIdentifier(facetIdLong);
	    
			FacetEntity facetEntity = getFacetEntity(facetId, storageContext);
			
			String lockUserId = facetEntity.getLockUserId();
			
			String currentUserIdString = currentUserId.asString();

			if (log.isDebugEnabled())
			{
				log.debug("Checking term lock - term id [" + termId.toString() + "], lock user id [" + lockUserId + 
					"], current user id [" + currentUserIdString + "].");
			}

			// lock user id might be null
			if( ((lockUserId == null) || (currentUserIdString == null)) == false)
			{
				// An exact, case-sensitive match on the user id string.
				if(lockUserId.equals(currentUserIdString) == true)
				{
					currentUserHasLock = true;
				}
				else
				{
					currentUserHasLock = false;
				}
			}
			else
			{
				currentUserHasLock = false;
			}

			log.trace("<<<isTermLockedByUser");
			
			return currentUserHasLock;
		}

		/**
		 * Delete all data concerning this term and
		 * its descendants. If the term is a root,
		 * delete the facet, too.
		 * 
		 * @param termId 			TeamsNumberIdentifier of the node to delete
		 * @param securitySession	Security data for the current user
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database problems found
		 */
		public void deleteTerm(TeamsNumberIdentifier termId, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>DeleteTerm");
			
			try
			{
				Session hibersession = storageContext.getHibernateSession();

				// Everything needed later is read before any row is removed: the term, its
				// synonyms, its parent and its facet. Once the deletes start, these lookups would
				// find nothing.
				TermEntity termEntity = getTermEntity(termId, storageContext);
				checkForNullTermEntity(termId, termEntity);

				List<Term> synonymToBeDeletedList =  new ArrayList<Term>();
					
				// The synonyms of the target term itself are collected here. Those of its
				// descendants are handled inside deleteDescendantTerms.
				synonymToBeDeletedList = VocabularyFetchStorageManager.getInstance().retrieveSynonymTerms(termEntity.getSynonymRingId(), storageContext);

				TeamsNumberIdentifier facetId = new TeamsNumberIdentifier(termEntity.getFacetId());
				FacetEntity facetEntity = null;

				TeamsNumberIdentifier parentTermId = VocabularyFetchStorageManager.getInstance().retrieveParentTermId(termId, storageContext);
				// With no parent the term is a facet root, and its facet row is deleted at the end
				// as well.
				if (parentTermId == null)
				{
					facetEntity = getFacetEntity(facetId, storageContext);
				}

				List<TeamsNumberIdentifier> termIdList = new ArrayList<TeamsNumberIdentifier>();
				
				// first delete any descendants
				deleteDescendantTerms(termId, storageContext);

				if (facetEntity != null)
				{
					// The boolean flag differs between root and non-root terms. The values passed
					// are what this class sends; their effect on the query belongs to the fetch
					// manager.
					termIdList = VocabularyFetchStorageManager.getInstance().retrieveTermIdFromNodesTable(termId.toString(), true, facetId, storageContext);
				}
				else
				{
					termIdList = VocabularyFetchStorageManager.getInstance().retrieveTermIdFromNodesTable(termId.toString(), false, facetId, storageContext);
				}

				if (!synonymToBeDeletedList.isEmpty())
				{
					for (Term synonymTermToDelete : synonymToBeDeletedList)
					{
						TermEntity synonymTermEntityToDelete = getTermEntity(synonymTermToDelete.getTermId(), storageContext);
						hibersession.delete(synonymTermEntityToDelete);
					}
				}

				// delete the term entity itself
				log.debug("Deleting term with id [" + termId + "].");
				// Synonym rows go before the preferred term. Both deletes, and the facet delete
				// below, reach the database at the flush.
				hibersession.delete(termEntity);
				
				if (facetEntity != null)
				{
					log.debug("Term was a root node so deleting facet with id [" + facetId + "].");
					hibersession.delete(facetEntity);
				}
				
				// The entity deletes are flushed before the raw reference cleanup below. Both then
				// run against the same state on the connection.
				hibersession.flush();

				// delete all references to any of termIdList
				StringBuilder sb = new StringBuilder();
				// Ids are sent in chunks of at most 999 per statement. Example: 2,500 ids give
				// batches of 999, 999 and 502.
				int batchSize  = 999;
				int batchCount = 0;
				List<TeamsNumberIdentifier> batchIdList = new ArrayList<TeamsNumberIdentifier>(batchSize);

				if (termIdList != null)
				{
					for (int i=0; i < termIdList.size(); i++)
					{
						TeamsNumberIdentifier id = termIdList.get(i);
						batchIdList.add(id);
						// Builds a comma-separated id string such as "11,12,13" for
						// deleteEntriesFromTermTable.
						sb.append(id.getTeamsNumberId());

						// A full batch is sent and the buffer is reset. After a flush the next id
						// starts a fresh string, with no leading comma.
						if (batchIdList.size() >= batchSize)
						{
							batchCount++;
							log.debug("Deleting term batch number [" + batchCount + "].");
							VocabularyFetchStorageManager.getInstance().deleteEntriesFromTermTable(sb.toString(), storageContext);
							sb = new StringBuilder();
							batchIdList.clear();
						}

						// A comma is added after an id unless it is the last id overall or the
						// batch was just sent. With 3 ids and a batch size of 999 the string is
						// "1,2,3".
						if ((i < (termIdList.size()-1)) && (batchIdList.size() != 0))
						{
							sb.append(',');
						}
					}

					// Sends the final partial batch. An empty termIdList sends nothing.
					if (batchIdList.size() > 0)
					{
						VocabularyFetchStorageManager.getInstance().deleteEntriesFromTermTable(sb.toString(), storageContext);
					}
				}
				
				log.debug("Delete of term [" + termId + "] is successful.");
			}
			catch (HibernateException e)
			{
				throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error.", e);
			}

			log.trace("<<<DeleteTerm");
		}

		/**
		 * Delete all descendant terms
		 * of the indicated Term.
		 * 
		 * @param termId 			TeamsNumberIdentifier of the ancestor node
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database problems found
		 */
		private void deleteDescendantTerms(TeamsNumberIdentifier termId, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>DeleteDescendantTerms");
	    	if (log.isDebugEnabled())
	    	{
	    		log.debug("Deleting descendants of ancestor term [" + termId + "].");
	    	}

	        int batchCount = 0;
	    	// Same 999-id batching as in deleteTerm.
	    	int batchSize = 999;
			Session hibersession = storageContext.getHibernateSession();
			// A null result means no descendants. Only the SQL Server branch at the end handles
			// that case.
			List<TeamsNumberIdentifier> descendantIdList = VocabularyFetchStorageManager.getInstance().retrieveAllDescendants(termId, storageContext);

			List<TeamsNumberIdentifier> termIdList = new ArrayList<TeamsNumberIdentifier>();
			StringBuilder sb = new StringBuilder();

			// Reads the term to find its facet. This must happen before deleteTerm removes the
			// term row.
			TermEntity termEntity = getTermEntity(termId, storageContext);
			TeamsNumberIdentifier facetId = new TeamsNumberIdentifier(termEntity.getFacetId());

			List<TeamsNumberIdentifier> batchIdList = new ArrayList<TeamsNumberIdentifier>(batchSize);

			if ( descendantIdList != null)
			{
				// remove all relationships from Hierarchies table
				if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer))
				{
					for (int j=0; j < descendantIdList.size(); j++)
					{
						TeamsNumberIdentifier decendantId = descendantIdList.get(j);
						batchIdList.add(decendantId);

						if (batchIdList.size() >= batchSize)
						{
							batchCount++;
							log.debug("Deleting term batch number [" + batchCount + "].");
							// remove all child ids from Hierarchies table
							VocabularyFetchStorageManager.getInstance().deleteFromHierarchies(batchIdList, storageContext);
							// The same list object is reused as the batch for the term-delete loop
							// that follows, so it must be empty on leaving this block.
							batchIdList.clear();
						}
					}

					if(batchIdList.size() > 0)
					{
						log.debug("Deleting remainder of terms.");
						// Delete remainder of list which is less than the batch size.
						VocabularyFetchStorageManager.getInstance().deleteFromHierarchies(batchIdList, storageContext);
						batchIdList.clear();
					}
				}

				for (int i=0; i < descendantIdList.size(); i++)
				{
					TeamsNumberIdentifier decendantId = descendantIdList.get(i);
					batchIdList.add(decendantId);

					// delete all synonyms related to the term
					TermEntity descendantTermEntity = getTermEntity(decendantId, storageContext);

					List<Term> synonymToBeDeletedList =  new ArrayList<Term>();
					synonymToBeDeletedList = VocabularyFetchStorageManager.getInstance().retrieveSynonymTerms(descendantTermEntity.getSynonymRingId(), storageContext);

					if (!synonymToBeDeletedList.isEmpty())
					{
						for (Term synonymTermToDelete : synonymToBeDeletedList)
						{
							TermEntity synonymTermEntityToDelete = getTermEntity(synonymTermToDelete.getTermId(), storageContext);
							hibersession.delete(synonymTermEntityToDelete);
						}
					}

					// The id text is appended as produced by the identifier's string form. In
					// deleteTerm the raw number is used instead.
					sb.append(decendantId);

					if (batchIdList.size() >= batchSize)
					{
						batchCount++;
						log.debug("Deleting term batch number [" + batchCount + "].");
						// Node ids related to this batch are collected before the batch's terms
						// are bulk-deleted. The reference cleanup below can then still find them.
						List<TeamsNumberIdentifier> idList = VocabularyFetchStorageManager.getInstance().retrieveTermIdFromNodesTable(sb.toString(), false, facetId, storageContext);
						sb = new StringBuilder();
						if (idList != null)
						{
							termIdList.addAll(idList);
						}
						// bulk delete the batch of terms
						deleteTerms(batchIdList, storageContext);
						batchIdList.clear();
					}
					// Separator rule is the same as in deleteTerm: no comma after the final id or
					// right after a sent batch.
					if ((i < (descendantIdList.size()-1)) && (batchIdList.size() != 0))
					{
						sb.append(',');
					}
				}

				if (batchIdList.size() > 0)
				{
					log.debug("Deleting remainder of terms.");
					List<TeamsNumberIdentifier> idList = VocabularyFetchStorageManager.getInstance().retrieveTermIdFromNodesTable(sb.toString(), false, facetId, storageContext);
					if (idList != null)
					{
						termIdList.addAll(idList);
					}
					// delete the remaining terms
					deleteTerms(batchIdList, storageContext);
					batchIdList.clear();
				}

				// All collected reference ids are removed in a second batched pass, after every
				// descendant batch is done.
				if (termIdList != null)
				{
					StringBuilder s = new StringBuilder();

					for (int i=0; i < termIdList.size(); i++)
					{
						TeamsNumberIdentifier term_Id = termIdList.get(i);
						batchIdList.add(term_Id);
						s.append(term_Id);

						if (batchIdList.size() >= batchSize)
						{
							batchCount++;
							log.debug("Deleting term batch number [" + batchCount + "].");
							VocabularyFetchStorageManager.getInstance().deleteEntriesFromTermTable(s.toString(), storageContext);
							s = new StringBuilder();
							batchIdList.clear();
						}

						if ((i < (termIdList.size()-1)) && (batchIdList.size() != 0))
						{
							s.append(',');
						}
					}

					if (batchIdList.size() > 0)
					{
						log.debug("Deleting remainder of terms.");
						VocabularyFetchStorageManager.getInstance().deleteEntriesFromTermTable(s.toString(), storageContext);
					}
				}
			}
			else if((descendantIdList == null) && (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)))
			{
				TeamsNumberIdentifier decendantId = termId;
				batchIdList.add(decendantId);

				// No descendants were found, so remove any parent
				// relationships still pointing at this term.
				VocabularyFetchStorageManager.getInstance().deleteRelatedParentTerms(batchIdList, storageContext);
			} 
			log.debug("Delete of descendant terms of parent term [" + termId + "] complete.");
			
	    	if (log.isDebugEnabled())
	    	{
	    		log.debug("Delete of descendants of ancestor term [" + termId + "] is complete.");
	    	}
	    	log.trace("<<<DeleteDescendantTerms");
		    
		}

		/**
		 * Bulk delete terms from the database.
		 * 
		 * @param termIdList 		A list of TeamsNumberIdentifiers to delete
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database problems found
		 */
		private void deleteTerms(List<TeamsNumberIdentifier> termIdList, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>DeleteTerms");

			List<Long> idLongList = new ArrayList<Long>();

			// Converts to Long because the named query binds "idList" as a list of numbers.
			for (int i = 0; i < termIdList.size(); i++)
			{
				TeamsNumberIdentifier teamsNumberIdentifier = termIdList.get(i);
				idLongList.add(teamsNumberIdentifier.asLong());
			}

			int countDeleted = 0;
			int countToDelete = idLongList.size();

			try
			{
				Session hibersession = storageContext.getHibernateSession();
				Query query = hibersession.getNamedQuery(DELETE_TERMS);
				query.setParameterList("idList", idLongList);
				countDeleted = query.executeUpdate();

				if (log.isDebugEnabled())
				{
					log.debug("Count of terms deleted is [" + countDeleted + ".");
				}
				
				// A count mismatch is only logged. The delete is not rolled back and no exception
				// is raised.
				if (countDeleted != countToDelete)
				{
					log.error("DeleteTerms expected to delete [" + countToDelete + "]. Actual delete was [" + countDeleted + "].");
				}
			}
			catch (HibernateException e)
			{
				throw new BaseTeamsException("message.error.vocabulary.database-error", "Vocabulary database query error.", e);
			}

			log.trace("<<<DeleteTerms");

		}

		/**
		 * Bulk create a list of terms.
		 * 
		 * @param termList 			A list of Terms
		 * @param securitySession	Security data of the current user
		 * @param storageContext 	The storage context object
		 * 
		 * @return List of TeamsNumberIdentifiers for created nodes
		 * 
		 * @throws BaseTeamsException if database problem found
		 */
		public List<TeamsNumberIdentifier> createTerms(List<Term> termList, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>CreateTerms");
			
			// A null list returns null, not an empty list. An empty list returns an empty list.
			if (termList == null)
			{
			    return null;
			}
			
			List<TeamsNumberIdentifier> termIdList = new ArrayList<TeamsNumberIdentifier>();

		    for(int i=0; i<termList.size(); i++)
		    {
		        Term term = termList.get(i);
		        
		        // NOTE: For bulk operation, termId is always null meaning that the
		        // in-memory child term node MUST have a parent node.
		        TeamsNumberIdentifier termId = null;
		        
		        // NOTE: For bulk operation, facetId is always null meaning that the
		        // in-memory child term node MUST have a parent node, and that parent
		        // node must already have the facetId correctly set.
		        Long facetId = null;

		        // NOTE: For a bulk operation, asRoot must always be FALSE
		        boolean asRoot = false;
		        
		        // Each term must already carry a parent that exists in the database. Terms in one
		        // call are created in list order, so a later term may name an earlier one as its
		        // parent.
		        termId = createTerm(term, termId, facetId, asRoot, securitySession, storageContext);

		        termIdList.add(termId);
		    }
		    
		    log.trace("<<<CreateTerms");
		    
		    return(termIdList);

		}

		/**
		 * Create a single node.
		 * 
		 * @param term 					The term describing the node
		 * @param termId 				The TeamsNumberIdentifier describing the new node
		 * @param inputFacetId 			The FacetId for the current node's facet
		 * @param asRoot 				Whether the current node is a root node
		 * @param securitySession 		Values for the current user
		 * @param storageContext 		The storage context object
		 * 
		 * @return 				TeamsNumberIdentifier for the node
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		public TeamsNumberIdentifier createTerm(Term term, TeamsNumberIdentifier termId, Long inputFacetId, boolean asRoot, 
				SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>CreateTerm");

			// A caller-supplied id is used as is. Only a null id draws a new node value.
			if (termId == null)
			{
				long sequenceValue = getNextNodesSequenceValue(storageContext);
				termId = new TeamsNumberIdentifier(sequenceValue);
			}
			
			// synonym rings are allocated for every input term
			// whether synonyms exist or not.
			long synonymRingValue = getNextSynonymRingSequenceValue(storageContext);
			
			if (log.isDebugEnabled())
			{
				log.debug("Working on new term id [" + termId + "] with synonym ring id [" + synonymRingValue + "].");
				log.debug("New term is a root term [" + asRoot + "].");
			}

			TermEntity parentTermEntity = null;
			String termPath = null;
			Long facetId = inputFacetId;
			TermRelationEntity relationEntity = null;
			
			// if the new term is a root node, there
			// is no parent term entity or term relation entity.
			if (asRoot)
			{
				termPath = term.getName();
			}
			else
			{
				// get the parent term entity and path
				parentTermEntity = getTermEntity(term.getParentTerm().getTermId(), storageContext);
				// A missing parent is reported as invalid-term-id before anything is saved.
				checkForNullTermEntity(term.getParentTerm().getTermId(), parentTermEntity);

				// For a child term the facet always comes from the parent. Any inputFacetId passed
				// in is ignored.
				facetId = parentTermEntity.getFacetId();
				// The child path is the name followed by the parent path. Example: "Cat" under
				// "Animal" gives "Cat:Animal".
				termPath = makeTermPath(term.getName(), null, parentTermEntity.getTerm().getPath());
				
				// make the term relation entity
				Long childNodeId = termId.getTeamsNumberId();
				Long parentNodeId = parentTermEntity.getId();
				// Parent and child links are stored as relation rows of this type. Related-term
				// links use "RT".
				String relationShip = "BT/NT";
				String status = null;
				String sortOrder = term.getSortOrder();
				String description = null;

				relationEntity = new TermRelationEntity(childNodeId, parentNodeId, relationShip, status, sortOrder, description);
			}
			
			// modify the term
			term.setId(termId);
			term.setPath(termPath);

			// make a term entity
			TermEntity termEntity = new TermEntity();
			
			termEntity.setTerm(term);
			termEntity.setId(termId.getTeamsNumberId());
			termEntity.setFacetId(facetId);
			termEntity.setPreferredTerm(YES_STRING);
			termEntity.setSynonymRingId(synonymRingValue);
			
			// Synonyms are built before anything is saved, so a rejected synonym name leaves this
			// term unsaved. The node and ring values already drawn stay used.
			List<TermEntity> synonymTermEntityList = makeSynonymTerms(term.getSynonymList(), termEntity, parentTermEntity, storageContext);
	
			List<TermRelationEntity> relatedTermEntityList = makeRelatedTerms(term.getRelatedTermList(), termEntity);
			
			// get a hibernate session
			Session hibersession = storageContext.getHibernateSession();
			
			// save the objects
			try
			{
			    // save the term entity
				hibersession.save(termEntity);
				
				// save the term relation entity
				// if the node is a root node, there is none.
				if (relationEntity != null)
				{
					hibersession.save(relationEntity);
				}
				
				// save the synonym term columns
				if (synonymTermEntityList != null)
				{
					for(int i=0; i<synonymTermEntityList.size(); i++)
					{
						TermEntity synonymTermEntity = synonymTermEntityList.get(i);
						hibersession.save(synonymTermEntity);
					}
				}
	
				// save the relatedTerm term columns
				if (relatedTermEntityList != null)
				{
					for(int i=0; i<relatedTermEntityList.size(); i++)
					{
						TermRelationEntity relatedTermEntity = relatedTermEntityList.get(i);
						hibersession.save(relatedTermEntity);
					}
				}
	
				// A single flush writes the term and all its dependents together.
				hibersession.flush();
			}
			catch (HibernateException e)
			{
				throw new BaseTeamsException("message.error.vocabulary.database-error", "Hibernate error.", e);
			}

			if (log.isDebugEnabled())
			{
				log.debug("Term node created for id [" + termId + "] and name [" + term.getName() + "].");
			}
			
			log.trace("<<<CreateTerm");
			
			return termId;
		}

		/**
		 * Update as sequence of changes
		 * to the node.
		 * 
		 * @param term 				The term describing the node
		 * @param securitySession 	Values for the current user
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		public void updateTerm(Term term, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>UpdateTerm");

			if (log.isDebugEnabled())
			{
				log.debug("Updating term id [" + term.getTermId() + "] with new name [" + term.getName() + "].");
			}

			Session hibersession = storageContext.getHibernateSession();
			
			boolean termNameChanged = false;
			String parentTermPath = null;
			String newTermPath = null;
			
			// The term must exist. Its parent is optional and is null for a facet root.
			TermEntity termEntity = getTermEntity(term.getTermId(), storageContext);
			checkForNullTermEntity(term.getTermId(), termEntity);
			
			// get the parent id and term entity
			TeamsNumberIdentifier parentTermId = VocabularyFetchStorageManager.getInstance().retrieveParentTermId(term.getTermId(), storageContext);
			TermEntity parentTermEntity = getTermEntity(parentTermId, storageContext);
			if (parentTermEntity != null)
			{
				parentTermPath = parentTermEntity.getTerm().getPath();
			}

			// Only a name change rebuilds the path. Edits to the sort order, synonyms or
			// description keep the stored path.
			if (!term.getName().equals(termEntity.getTerm().getName()))
			{
				termNameChanged = true;
				if (log.isDebugEnabled())
				{
					log.debug("Term name has changed. New Name [" + term.getName() + "], Old name [" + termEntity.getTerm().getName() + "].");
				}
			}
			
			// make and update a new path
			if (termNameChanged)
			{
				// With no parent, the new path is just the name.
				newTermPath = makeTermPath(term.getName(), null, parentTermPath);
				term.setPath(newTermPath);
				
				if (log.isDebugEnabled())
				{
					log.debug("New term path is [" + newTermPath + "].");
				}
			}
			
			// update the term entity
			termEntity.setTerm(term);
			
			// update the term relation entity if it exists
			TermRelationEntity relationEntity = getTermRelationEntity(term.getTermId(), storageContext);
			if (relationEntity != null)
			{
				// The relation was loaded into the session, so the new sort order is written at
				// the flush below.
				relationEntity.setSortOrder(term.getSortOrder());
			}

			// update synonyms
			updateTermSynonyms(term, termEntity, parentTermEntity, storageContext);
			
			// update related terms
			updateRelatedTerms(term, termEntity, storageContext);

			// update the facets table
			updateFacetsTable(termEntity, securitySession, storageContext);
			
			// This flush must happen before the stored procedure. The procedure runs over JDBC and
			// has to see the renamed term's new path in the database.
			hibersession.flush();
			
			// update the path in terms table for all children
			if (termNameChanged)
			{
				// This sets all of the children paths.
				updateTermPathInVocabularySubTree(term.getTermId(), storageContext);
			}
			
			log.trace("<<<UpdateTerm");
		}

		/**
		 * Update all children of parent term.
		 * 
		 * @param termId 			The TeamsNumberIdentifier for the parent term
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database problems found
		 */
		protected void updateTermPathInVocabularySubTree(TeamsNumberIdentifier termId, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>UpdateTermPathInVocabularySubTree");
	
			if (log.isDebugEnabled())
			{
				log.debug("Calling update path stored procedure on term id [" + termId + "].");
			}
	
			// The id is a long concatenated into the call text. No string input reaches the
			// statement.
			String procedure = "{call UPDATE_NOD_PATH(" + termId.getTeamsNumberId().longValue() + ")}";
			Connection connection = storageContext.getJDBCConnection();
			CallableStatement statement = null;
			int rowCount = -1;

			try
			{
				// a prepared call: the driver translates the call escape only there
				statement = connection.prepareCall(procedure);
				long start = 0;
				long end = 0;
				double elapsedSeconds = 0.0d;

				// execute the stored procedure and time it
				log.info("Call to stored procedure UPDATE_NOD_PATH starts ...");
				start = System.currentTimeMillis();

				// The row count reported depends on the database driver for a procedure call. It
				// is only logged.
				rowCount = statement.executeUpdate();
				end = System.currentTimeMillis();
				// Milliseconds are turned into seconds for the log. Example: 2,350 ms gives 2.35.
				elapsedSeconds = ((double)(end-start))/1000.0d;

				if (log.isInfoEnabled())
				{
					log.info("Call to stored procedure UPDATE_NOD_PATH ends. Elapsed time is [" + elapsedSeconds + "] seconds. Number of rows affected is [" + rowCount + "].");
				}
			}
			catch (SQLException e)
			{
				throw new BaseTeamsException("message.error.vocabulary.database-error", "Exception calling UPDATE_NOD_PATH stored procedure.", e);
			}
			finally
			{
				JDBCUtil.closeStatementWithoutSQLException(statement);
			}

			log.trace("<<<UpdateTermPathInVocabularySubTree");
		}
	
		/**
		 * Update all children of parent term.
		 * 
		 * @param termEntity 		the parent term
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database problems found
		 */
		protected void updateTermPathInVocabularySubTree(TermEntity termEntity, StorageContext storageContext) throws BaseTeamsException
		{
			// for each node in the sub-tree
			//    update the path
			
			log.trace(">>>UpdateTermPathInVocabularySubTree");
	
			TermEntity parentTermEntity = null;
			TermEntity childTermEntity = null;

			String childTermNewPath = null;
			String childTermOldPath = null;
			String childTermName = null;
			String parentTermPath = null;
			
			List<TeamsNumberIdentifier> childIdList = null;
			
			// make a queue of parent nodes to retrieve children
			Queue<TermEntity> processQueue = new LinkedList<TermEntity>();
			
			processQueue.offer(termEntity);
			
			// The starting term is taken first. Its own path is assumed to be correct already, and
			// only its descendants are rewritten.
			parentTermEntity = processQueue.poll();

			while (parentTermEntity != null)
			{
				childIdList = VocabularyFetchStorageManager.getInstance().retrieveChildTermIds(parentTermEntity.getTerm().getTermId(), storageContext);
				if (childIdList != null)
				{
					// set the parent term path
					parentTermPath = parentTermEntity.getTerm().getPath();
					
					// for each child, make a new path
					// add the child to queue for further processing
					for (int i=0; i<childIdList.size(); i++)
					{
						TeamsNumberIdentifier childId = childIdList.get(i);
						childTermEntity = getTermEntity(childId, storageContext);
						childTermName = childTermEntity.getTerm().getName();
						childTermOldPath = childTermEntity.getTerm().getPath();
						
						childTermNewPath = makeTermPath(childTermName, null, parentTermPath);
						// The path changes on the loaded entity's Term. It is written only if that
						// entity is persisted at a later flush.
						childTermEntity.getTerm().setPath(childTermNewPath);
						// The child is queued so its own children are rebuilt from the path just
						// set.
						processQueue.offer(childTermEntity);
						
						if (log.isDebugEnabled())
						{
							log.debug("Path processed for term id [" + childId + "], parent id [" + 
							parentTermEntity.getTerm().getTermId() +
							"], name [" + childTermName + "], old path [" + 
							childTermOldPath + "], new path [" + 
							childTermNewPath + "].");
						}
					}
				}
				// get the next parent from the queue
				parentTermEntity = processQueue.poll();
			}

			log.trace("<<<UpdateTermPathInVocabularySubTree");
		}

		/**
		 * Update synonyms to match
		 * the list on the term entity.
		 * 
		 * @param term 				The Term containing the updated name
		 * @param termEntity 		The TermEntity to update
		 * @param parentTermEntity	The parent term entity
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		private void updateTermSynonyms(Term term, TermEntity termEntity, TermEntity parentTermEntity, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>UpdateTermSynonyms");
	
			Session hibersession = storageContext.getHibernateSession();
			
			List<String> synonymToBeCreatedList = new ArrayList<String>();
			List<Term> synonymToBeDeletedList =  new ArrayList<Term>();
			Set<String> currentSynonymSet = new HashSet<String>();
			// Names in the input list. Anything in the database but not in this set is deleted.
			Set<String> termSynonymSet = new HashSet<String>();
			
			if (log.isDebugEnabled())
			{
				log.debug("Processing synonyms for synonym ring id [" + termEntity.getSynonymRingId() + "].");
			}

			// get the current synonyms
			List<Term> currentSynonymTermList = VocabularyFetchStorageManager.getInstance().retrieveSynonymTerms(termEntity.getSynonymRingId(), storageContext);
			if (currentSynonymTermList != null)
			{
				// make a set of synonyms the database terms
				for (int i=0; i<currentSynonymTermList.size(); i++)
				{
					Term currentSynonymTerm = currentSynonymTermList.get(i);
					currentSynonymSet.add(currentSynonymTerm.getName());
	
					if (log.isDebugEnabled())
					{
						log.debug("Current synonym [" + currentSynonymTerm.getName() + "]. This is currently in the database.");
					}
				}
			}
			else
			{
				log.debug("There are no current synonyms.");
			}

			// get the new synonyms for the term
			List<String> termSynonymList = term.getSynonymList();
			if (termSynonymList != null)
			{
				for (int i=0; i<termSynonymList.size(); i++)
				{
					String termSynonym = termSynonymList.get(i);
					// Matching is by exact name. A name listed twice in the input that is not yet
					// stored is queued for creation twice.
					if (!currentSynonymSet.contains(termSynonym))
					{
						synonymToBeCreatedList.add(termSynonym);
						if (log.isDebugEnabled())
						{
							log.debug("New synonym [" + termSynonym + "]. This will be created.");
						}
					}
					termSynonymSet.add(termSynonym);
				}
			}
			else
			{
				log.debug("There are no synonyms in the input term.");
				
			}

			// create the new synonym terms
			List<TermEntity> synonymTermEntityList = makeSynonymTerms(synonymToBeCreatedList, termEntity, parentTermEntity, storageContext);

			if (synonymTermEntityList != null)
			{
				for(int i=0; i<synonymTermEntityList.size(); i++)
				{
					TermEntity synonymTermEntity = synonymTermEntityList.get(i);
					hibersession.save(synonymTermEntity);
					if (log.isDebugEnabled())
					{
						log.debug("Creating new synonym [" + synonymTermEntity.getTerm().getName() + "].");
					}
				}
			}

			// see which synonyms have to be deleted
			for (int i=0; i<currentSynonymTermList.size(); i++)
			{
				Term currentSynonymTerm = currentSynonymTermList.get(i);
				String currentSynonymTermName = currentSynonymTerm.getName();
				
				if (!termSynonymSet.contains(currentSynonymTermName))
				{
					synonymToBeDeletedList.add(currentSynonymTerm);
				}
			}
			
			// delete the old synonyms
			for (int i=0; i<synonymToBeDeletedList.size(); i++)
			{
				Term synonymTermToDelete = synonymToBeDeletedList.get(i);
				// Each stale synonym is loaded again by id so the session can delete it. The
				// deletes are written at the caller's flush.
				TermEntity synonymTermEntityToDelete = getTermEntity(synonymTermToDelete.getTermId(), storageContext);
				hibersession.delete(synonymTermEntityToDelete);
				if (log.isDebugEnabled())
				{
					log.debug("Deleting old synonym [" + synonymTermEntityToDelete.getTerm().getName() + "].");
				}
			}

			log.trace("<<<UpdateTermSynonyms");
		}

		/**
		 * Update related terms to match
		 * the list on the term entity.
		 * 
		 * @param term 				The Term containing the updated name
		 * @param termEntity 		The TermEntity to update
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		private void updateRelatedTerms(Term term, TermEntity termEntity, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>UpdateRelatedTerms");
	
			Session hibersession = storageContext.getHibernateSession();
			
			List<TeamsNumberIdentifier> relatedTermIdToBeDeletedList = new ArrayList<TeamsNumberIdentifier>();
			List<Term> relatedTermToBeCreatedList =  new ArrayList<Term>();
			Set<Long> currentRelatedTermIdSet = new HashSet<Long>();
			Set<Long> termRelatedTermSet = new HashSet<Long>();
			
			// retrieve a list of currently related terms		
			List<TeamsNumberIdentifier> currentRelatedTermIdList = VocabularyFetchStorageManager.getInstance().retrieveRelatedTermIds(term.getTermId(), storageContext);

			if (currentRelatedTermIdList != null)
			{
				for (int i=0; i<currentRelatedTermIdList.size(); i++)
				{
					TeamsNumberIdentifier currentRelatedTermId = currentRelatedTermIdList.get(i);
					// Relations are compared by numeric id, so two identifiers with the same
					// number count as the same term.
					currentRelatedTermIdSet.add(currentRelatedTermId.getTeamsNumberId());
				}
			}

			// get the new related terms for the term to update
			List<Term> termRelatedTermList = term.getRelatedTermList();
			if (termRelatedTermList != null)
			{
				for (int i=0; i<termRelatedTermList.size(); i++)
				{
					Term relatedTerm = termRelatedTermList.get(i);
					// Every related Term must carry an id, because the lookup unwraps it directly.
					if (!currentRelatedTermIdSet.contains(relatedTerm.getTermId().getTeamsNumberId()))
					{
						relatedTermToBeCreatedList.add(relatedTerm);
					}
					termRelatedTermSet.add(relatedTerm.getTermId().getTeamsNumberId());
				}
			}

			// create the new related terms
			List<TermRelationEntity> termRelationEntityList = makeRelatedTerms(relatedTermToBeCreatedList, termEntity);

			if (termRelationEntityList != null)
			{
				for(int i=0; i<termRelationEntityList.size(); i++)
				{
					TermRelationEntity termRelationEntity = termRelationEntityList.get(i);
					hibersession.save(termRelationEntity);
					if (log.isDebugEnabled())
					{
						log.debug("Saving term relationship between current term id [" + 
						termRelationEntity.getParentNodeId() + 
						"] and related term id [" + 
						termRelationEntity.getChildNodeId() +
						"].");
					}
				}
			}

			// see which related terms have to be deleted
			if (currentRelatedTermIdList != null)
			{
				for (int i=0; i<currentRelatedTermIdList.size(); i++)
				{
					TeamsNumberIdentifier currentRelatedTermId = currentRelatedTermIdList.get(i);
					
					if (!termRelatedTermSet.contains(currentRelatedTermId.getTeamsNumberId()))
					{
						relatedTermIdToBeDeletedList.add(currentRelatedTermId);
						if (log.isDebugEnabled())
						{
							log.debug("Removing term relationship between current term id [" + term.getTermId() + "] and related term id [" + currentRelatedTermId + "].");
						}
					}
				}
			}
			
			// delete the old related terms
			if (relatedTermIdToBeDeletedList.size() > 0)
			{
				// Removal goes through the fetch manager by id list. Creation goes through the
				// session, so the two reach the database by different paths.
				VocabularyFetchStorageManager.getInstance().deleteRelatedTerms(term.getTermId(), relatedTermIdToBeDeletedList, storageContext);
			}
	
			log.trace("<<<UpdateRelatedTerms");
		}

		/**
		 * Concatenate the components into a term path.
		 * 
		 * @param name 			Name of the current term
		 * @param synonymName 	Name of synonym if the term is a synonym
		 * @param parentPath 	Path of the parentTerm
		 * 
		 * @return 				The new concatenated name
		 */
		private String makeTermPath(String name, String synonymName, String parentPath)
		{
			String path = null;
			
			log.trace(">>>MakeTermPath");
			
			StringBuilder builder = new StringBuilder();
			
		    // if the path is for a synonym, prefix the
		    // preferred term name with the synonym in brackets.
			
			if (synonymName != null)
			{
			    builder.append("(");
			    builder.append(synonymName);
			    builder.append(")");
			}
		    builder.append(name);
		
			// If there is a parent term path, add
			// a colon followed by the parent term path
			// to our new path.
		
			if (parentPath != null)
			{
			    builder.append(":");
			    builder.append(parentPath);
			}
		
			path = builder.toString();
		
			if (log.isDebugEnabled())
			{
				log.debug("Path [" + path + "].");
			}
			
			log.trace("<<<MakeTermPath");
			
			return path;
		}

		/**
		 * Create a list of TermEntity synonyms from
		 * the synonymList.
		 * 
		 * @param synonymList 			The list of synonym names
		 * @param preferredTermEntity 	The TermEntity with these synonyms
		 * @param parentTermEntity      The TermEntity of the parent if one
		 * @param storageContext 		The storage context object
		 * 
		 * @return 						List of TermEntity synonyms
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		private List<TermEntity> makeSynonymTerms(List<String> synonymList, TermEntity preferredTermEntity, TermEntity parentTermEntity, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>MakeSynonymTerms");

			// As a convenience, set the return to null.
			List<TermEntity> entityList = null;

		    // A null list returns null. An empty list returns an empty list, and callers treat
		    // both as nothing to save.
		    if (synonymList == null)
		    {
		    	log.trace("<<<MakeSynonymTerms. No synonyms to work on.");
		        return null;
		    }

		    String synonym;
		    
		    // get the preferred term info
		    Term preferredTerm = preferredTermEntity.getTerm();
		    String preferredTermName = preferredTerm.getName();

		    // get the preferred parent info
		    String parentTermPath = null;
		    if (parentTermEntity != null)
		    {
		    	parentTermPath = parentTermEntity.getTerm().getPath();
		    }
		        
		    entityList = new ArrayList<TermEntity>();
		    
		    for (int i=0; i<synonymList.size(); i++)
		    {
		        synonym = synonymList.get(i);

		        if (log.isDebugEnabled())
		        {
		        	log.debug("Processing synonym [" + synonym + "].");
		        }
		        
		        // check for valid name
		        checkSynonymName(synonym, preferredTermName, preferredTermEntity.getFacetId(), storageContext);

		        // make a new Term object	      
		        long sequenceValue = getNextNodesSequenceValue(storageContext);
		        TeamsNumberIdentifier termId = new TeamsNumberIdentifier(sequenceValue);

		        // make a new path using the preferredTermName, the synonym name and the parent term path
		        String synonymPath = makeTermPath(preferredTermName, synonym, parentTermPath);
		        
		        Term synonymTerm = new Term(termId);
		        synonymTerm.setName(synonym);
		        synonymTerm.setPath(synonymPath);
		        synonymTerm.setId(termId);
		        synonymTerm.setDescription("Synonym of preferred term " + preferredTermName);
		        
		        // A synonym shares the preferred term's facet and ring. It is flagged "N", so it
		        // is not a preferred term.
		        TermEntity synonymTermEntity = new TermEntity(
		                						synonymTerm,
		                						termId.getTeamsNumberId(),
		                						preferredTermEntity.getFacetId(),
		                						preferredTermEntity.getSynonymRingId(),
		                						NO_STRING);
			        
		        entityList.add(synonymTermEntity);
	
		        // Now, across the vocabulary, make the same synonym
		        // to other terms with the same name within this facet.
		        List<TermEntity> sameNameEntityList = makeSameSynonymForSameTerm(synonym, preferredTermEntity, storageContext);

		        // Every synonym is also copied onto other terms with the same name in this facet.
		        // One synonym may therefore produce several rows.
		        entityList.addAll(sameNameEntityList);
		    }

		    log.trace("<<<MakeSynonymTerms");

		    return entityList;
		}

		/**
		 * Check that a new synonym name does not
		 * reuse a synonym name of a differently named term.
		 * 
		 * @param synonymName 		the synonym to check
		 * @param termName    		the preferred term's name
		 * @param facetId    		the facet the Term is in
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		private void checkSynonymName(String synonymName, String termName, Long facetId, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>CheckSynonymName");
		
			TermEntity termEntity = null;
			
			// Only synonyms within this facet are checked. The same synonym in another facet is
			// allowed.
			List<TermEntity> sameNameSynonymEntityList = VocabularyFetchStorageManager.getInstance().retrieveSynonymsByNameWithinFacet(synonymName, facetId, storageContext);

			if (sameNameSynonymEntityList != null)
			{
				for (int i=0; i<sameNameSynonymEntityList.size(); i++)
				{
					TermEntity sameNameSynonymEntity = sameNameSynonymEntityList.get(i);
					termEntity = VocabularyFetchStorageManager.getInstance().retrieveTermBySynonymRingId(sameNameSynonymEntity.getSynonymRingId(), storageContext);
					// A reused synonym is allowed only when its owner has the same name as this
					// term, ignoring case. Example: "Feline" may belong to two terms named "Cat"
					// but not to "Cat" and "Dog".
					if (!termName.equalsIgnoreCase(termEntity.getTerm().getName()))
					{
						Map<String, String> data = new HashMap<String, String>();
						data.put("Synonym Name", synonymName);
						data.put("Term Name", termName);
						
						throw new BaseTeamsException("message.error.vocabulary.duplicate-synonym-not-allowed", "Duplicate synonym is not allowed.", data);
					}
				}
			}

			log.trace("<<<CheckSynonymName");
		}
		/**
		 * A synonym was created for the current term 
		 * so if terms with the same name exist across 
		 * other terms in the current facet, these 
		 * terms must also receive the synonym, each in
		 * its own synonym ring.
		 * 
		 * @param synonymName  		name of the synonym
		 * @param termEntity   		the term entity that has the synonym
		 * @param storageContext 	The storage context object
		 * 
		 * @return 					a list of newly propagated synonyms (if any)
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		private List<TermEntity> makeSameSynonymForSameTerm(String synonymName, TermEntity termEntity, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>MakeSameSynonymForSameTerm");
			
			// get data related to the current term
			Term currentTerm = termEntity.getTerm();
			TeamsNumberIdentifier currentTermId = currentTerm.getTermId();
			String currentTermName = currentTerm.getName();
			Long currentFacet = termEntity.getFacetId();
			
			if (log.isDebugEnabled())
			{
				log.debug("Propagating a synonym to terms with the same name within this facet.");
				log.debug("Synonym [" + synonymName + "] of term id [" + currentTermId + "] propagating to other terms named [" + currentTermName + "] within facet [" + currentFacet + "].");
			}
			
			List<TermEntity> synonymEntityList = new ArrayList<TermEntity>();
			
			// retrieve a list of terms with the same name
			List<TermEntity> entityList = VocabularyFetchStorageManager.getInstance().retrieveTermsByNameWithinFacet(termEntity.getTerm().getName(), termEntity.getFacetId(), storageContext);
	
			// make the new synonym for each same-named term
			for (int i=0; i<entityList.size(); i++)
			{
				TermEntity sameNameTermEntity = entityList.get(i);
				Term sameNameTerm = sameNameTermEntity.getTerm();
				TeamsNumberIdentifier sameNameTermId = sameNameTerm.getTermId();
				String sameNameTermName = sameNameTerm.getName();
				Long sameNameFacetId = sameNameTermEntity.getFacetId();
				Long sameNameSynRingId = sameNameTermEntity.getSynonymRingId();

				if (log.isDebugEnabled())
				{
					log.debug("Operating on term id [" + sameNameTermId + "] with term name [" + sameNameTermName + 
							  "], facet id [" + sameNameFacetId + "], and synonym ring id [" + sameNameSynRingId + "].");
				}
				
				// skip if this is the same term
				if (currentTermId.getTeamsNumberId().longValue() == sameNameTermId.getTeamsNumberId().longValue())
				{
					if (log.isDebugEnabled())
					{
						log.debug("Term id [" + sameNameTermId + "] is the same as the current term. Skipping.");
					}
				}
				else if (ringHasSynonym(sameNameSynRingId, synonymName, storageContext))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Term id [" + sameNameTermId + "] already has synonym [" + synonymName + "]. Skipping.");
					}
				}
				else    // process the synonym
				{
					// get the parent term entity and path
					TeamsNumberIdentifier sameNameParentTermId = VocabularyFetchStorageManager.getInstance().retrieveParentTermId(sameNameTermId, storageContext);
					// A same-named root term has no parent, so its synonym path is just
					// "(synonym)name".
					TermEntity sameNameParentTermEntity = sameNameParentTermId == null ? null : getTermEntity(sameNameParentTermId, storageContext);
					String parentTermPath = sameNameParentTermEntity == null ? null : sameNameParentTermEntity.getTerm().getPath();

					// make a new Term object	      
					long sequenceValue = getNextNodesSequenceValue(storageContext);
					TeamsNumberIdentifier synonymTermId = new TeamsNumberIdentifier(sequenceValue);
					
					// make a new path using the same-named term's name, the synonym name and the parent term path
					String synonymPath = makeTermPath(sameNameTermName, synonymName, parentTermPath);

					Term synonymTerm = new Term(synonymTermId);		        
					synonymTerm.setName(synonymName);
					synonymTerm.setPath(synonymPath);
					synonymTerm.setId(synonymTermId);
					synonymTerm.setDescription("Synonym of preferred term " + sameNameTermName);

					// Each copy goes into the other term's own ring and facet, not the current
					// term's. It belongs to that term.
					TermEntity synonymTermEntity = new TermEntity(synonymTerm,
								                synonymTermId.getTeamsNumberId(),
								                sameNameFacetId,
								                sameNameSynRingId,
								                NO_STRING);

					synonymEntityList.add(synonymTermEntity);
					
					if (log.isDebugEnabled())
					{
						log.debug("Allocated synonym term id [" + synonymTermId + "] with synonym name [" + synonymName + "], facet id [" + sameNameFacetId + "], and synonym ring id [" + sameNameSynRingId + "].");
					}
				}
			}
			
			log.trace("<<<MakeSameSynonymForSameTerm");
			
			return synonymEntityList;
		}

		/**
		 * Whether the given synonym ring already holds a synonym with this exact name.
		 */
		private boolean ringHasSynonym(Long synonymRingId, String synonymName, StorageContext storageContext) throws BaseTeamsException
		{
			List<Term> ringSynonyms = VocabularyFetchStorageManager.getInstance().retrieveSynonymTerms(synonymRingId, storageContext);
			if (ringSynonyms != null)
			{
				for (Term ringSynonym : ringSynonyms)
				{
					if (synonymName.equals(ringSynonym.getName()))
					{
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Create a list of TermRelationEntity related terms from
		 * the relatedTermList.
		 * 
		 * @param relatedTermList 		A list of related terms
		 * @param preferredTermEntity 	The current term
		 * 
		 * @return 						List of TermRelationEntity
		 */
		private List<TermRelationEntity> makeRelatedTerms(List<Term> relatedTermList, TermEntity preferredTermEntity)
		{
			log.trace(">>>MakeRelatedTerms");
	
			// As a convenience, set the return to null.
			List<TermRelationEntity> relatedTermEntityList = null;
			
			if (relatedTermList == null)
			{
				log.trace("<<<MakeRelatedTerms. No related terms to work on.");
				return null;
			}
			
		    // get the preferred term info
		   	TeamsNumberIdentifier parentTermId = preferredTermEntity.getTerm().getTermId();
		    
			TermRelationEntity relationEntity = null;
	    
			relatedTermEntityList = new ArrayList<TermRelationEntity>();
	
		    for (int i=0; i<relatedTermList.size(); i++)
		    {
				Term relatedTerm = relatedTermList.get(i);
				TeamsNumberIdentifier childTermId = relatedTerm.getTermId();
		        
				// Related links are stored with the current term as parent and the related term as
				// child, type "RT".
				relationEntity = new TermRelationEntity(
											 childTermId.getTeamsNumberId(),
											 parentTermId.getTeamsNumberId(),
											 "RT");

				relatedTermEntityList.add(relationEntity);

				if (log.isDebugEnabled())
				{
					log.debug("Relating current term [" + parentTermId + "] to related term [" + childTermId + "].");
				}
	        }
	    
			log.trace("<<<MakeRelatedTerms");
	    
			return relatedTermEntityList;
		}

		/**
		 * Update all rows in the FACETS table whose root node
		 * is the input term node with the name and description
		 * of that term.
		 *  
		 * @param termEntity 		Supplies the input root name and description data
		 * @param securitySession 	The security session
		 * @param storageContext 	The storage context object
		 * 
		 * @throws BaseTeamsException if database or other problem found
		 */
		private void updateFacetsTable(TermEntity termEntity, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException
		{
			log.trace(">>>updateFacetsTable");
			
			VocabularyFetchStorageManager vocabFetchManager = VocabularyFetchStorageManager.getInstance();
			List<FacetEntity> facetEntities = vocabFetchManager.retrieveAllFacetEntities(storageContext);
	
			// get a hibernate session for saving the facets
			Session hibernateSession = storageContext.getHibernateSession();
			
			// for every FacetEntity, if the facet's root node id equals the node id
			// in the input TermEntity, then update these rows with new data from the TermEntity
			for(FacetEntity facet : facetEntities)
			{
				// The root node id is compared with equals on boxed Longs, so equal values match
				// even when they are different objects.
				if(facet.getRootNodeId().equals(termEntity.getId()))
				{
					facet.setName(termEntity.getTerm().getName());
					facet.setDescription(termEntity.getTerm().getDescription());
					facet.setUpdateDate(new Date());
					facet.setUpdateId(securitySession.getUserId().asString());
					
					// Every facet whose root is this term is updated. Usually there is one, and
					// for a non-root term there are none.
					hibernateSession.saveOrUpdate(facet);
				}
			}

			log.trace("<<<updateFacetsTable");
		}

		/**
		 * Turns a missing term into invalid-term-id, with the requested id in the payload. The id
		 * itself must be non-null.
		 */
		private void checkForNullTermEntity(TeamsNumberIdentifier termId, TermEntity termEntity) throws BaseTeamsException
		{
			if (termEntity == null)
			{
			    Map<String, String> data = new HashMap<String, String>();
			    data.put("Bad Term Id", termId.toString());
			    
			    throw new BaseTeamsException("message.error.vocabulary.invalid-term-id", "Invalid vocabulary term id.", data);
			}
		}

}
