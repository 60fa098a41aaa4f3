package com.eldanex.server.vocabulary.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.vocabulary.task.CreateRootTermTask;
import com.eldanex.server.vocabulary.task.CreateTermsTask;
import com.eldanex.server.vocabulary.task.DeleteTermTask;
import com.eldanex.server.vocabulary.task.ExportThesaurusTask;
import com.eldanex.server.vocabulary.task.ImportThesaurusTask;
import com.eldanex.server.vocabulary.task.LockRootTermTask;
import com.eldanex.server.vocabulary.task.RetrieveNumberOfAssetsAssignedToTermsTask;
import com.eldanex.server.vocabulary.task.RetrieveTermPathTask;
import com.eldanex.server.vocabulary.task.RetrieveTermsBySearchStringTask;
import com.eldanex.server.vocabulary.task.RetrieveTermsTask;
import com.eldanex.server.vocabulary.task.UnlockRootTermTask;
import com.eldanex.server.vocabulary.task.UpdateTermTask;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermCriteria;
import com.eldanex.vocabulary.TermDataRequest;
import com.eldanex.vocabulary.interfaces.VocabularyService;
import com.eldanex.vocabulary.interfaces.VocabularyServiceLocal;

import java.io.OutputStream;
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

/**
 * Implementation of the Vocabulary Service.
 * 
 */
@Stateless()
@Local(VocabularyServiceLocal.class)
@Remote(VocabularyService.class)
@Resources({
        // The JNDI names are bound here and point at the container's data source, the JMS
        // connection factory and the event destination.
        @Resource(type = DataSource.class, // for usage in code
                name = "jdbc/teamsdb", // the name given for JNDI name
                lookup = "java:jboss/jdbc/teamsdb"), // the JNDI lookup name
        @Resource(type = ConnectionFactory.class, // for usage in
                                                  // code
                name = "jms/eldanex/XAConnectionFactory", // the name given for
                                                          // JNDI name
                lookup = "java:jboss/jms/JmsXA"), // the JNDI lookup name
        @Resource(type = Destination.class, // for usage in code
                name = "jms/eldanex/EventDest", // the name given for JNDI name
                lookup = "java:global/jms/TEAMS/events") // the JNDI lookup name
})
public class VocabularyBean extends TeamsSessionBean {
	private static final Log log = LogFactory.getLog(VocabularyBean.class);

	/**
	 * Get the number of assets assigned to the specified terms.
	 * 
	 * @param termNodeIds
	 *            ids of the terms
	 * @param securitySession
	 *            an application specific security context for this call
	 * @throws BaseTeamsException
	 * @return Map<TeamsNumberIdentifier[] nodeIds, Integer assignedToAssetCount>
	 */
	public Map retrieveNumberOfAssetsAssignedToTerms(
			TeamsIdentifier[] termNodeIds, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>RetrieveNumberOfAssetsAssignedToTerms");

		// This method and its filtered variant check the session here; the other methods leave
		// that check to executeTask.
		if (securitySession == null) {
			throw new BaseTeamsException("message.error.default",
			"security session argument cannot be null");
		}

		RetrieveNumberOfAssetsAssignedToTermsTask task = new RetrieveNumberOfAssetsAssignedToTermsTask(
				termNodeIds);
		TaskResult taskResult = executeTask(task, securitySession);
		// The map comes through getResultDetails() and not getResultObject() as in the other
		// methods, so the count task must set its result in the details.
		Map nodeAssetsMap = (Map) taskResult.getResultDetails()
				.getResultObject();
		
		log.trace("<<<RetrieveNumberOfAssetsAssignedToTerms");
		
		// Keys are node ids and values are assigned asset counts; the map is returned as the task
		// built it.
		return nodeAssetsMap;
	}

	/**
	 * Get the number of assets assigned to the specified terms.
	 * 
	 * @param termNodeIds
	 *            ids of the terms
	 * @param filterDeleted
	 *            should deleted assets be filtered from the list of assigned to
	 *            assets
	 * @param filterOldVersions
	 *            should old version assets be filtered from the list of assigned
	 *            to assets
	 * @param securitySession
	 *            an application specific security context for this call
	 * @throws BaseTeamsException
	 * @return Map<TeamsNumberIdentifier[] nodeIds, Integer assignedToAssetCount>
	 */
	public Map retrieveNumberOfAssetsAssignedToTermsWithFilters(
			TeamsIdentifier[] termNodeIds, boolean filterDeleted,
			boolean filterOldVersions, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>RetrieveNumberOfAssetsAssignedToTermsWithFilters");

		if (securitySession == null) {
			throw new BaseTeamsException(
					"message.error.default",
					"security session argument cannot be null");
		}
		// The flags choose whether deleted assets and old asset versions are left out of the
		// counts.
		RetrieveNumberOfAssetsAssignedToTermsTask task = new RetrieveNumberOfAssetsAssignedToTermsTask(
				termNodeIds, filterDeleted, filterOldVersions);
		TaskResult taskResult = executeTask(task, securitySession);
		Map nodeAssetsMap = (Map) taskResult.getResultDetails()
				.getResultObject();
		
		log.trace("<<<RetrieveNumberOfAssetsAssignedToTermsWithFilters");
		
		return nodeAssetsMap;
	}

    public TeamsNumberIdentifier createRootTerm(Term term, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>CreateRootTerm");
		
    	CreateRootTermTask task = new CreateRootTermTask(term);
		TaskResult result = executeTask(task, securitySession);
		// The id of the new root node, as the task stored it in the result object.
		TeamsNumberIdentifier nodeId = (TeamsNumberIdentifier) result.getResultObject();
		
		log.trace("<<<CreateRootTerm");
		
		return nodeId;
	}

	// Locking and unlocking apply to root terms only, passed by node id.
	public void lockRootTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>LockRootTerm");
		
		LockRootTermTask task = new LockRootTermTask(nodeId);
		executeTask(task, securitySession);
		
		log.trace("<<<LockRootTerm");
	}
	
	public void unlockRootTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>UnlockRootTerm");

		UnlockRootTermTask task = new UnlockRootTermTask(nodeId);
		executeTask(task, securitySession);
		
		log.trace("<<<UnlockRootTerm");
	}

	public void deleteTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>DeleteTerm");

		DeleteTermTask task = new DeleteTermTask(nodeId);
		executeTask(task, securitySession);

		log.trace("<<<DeleteTerm");
	}

    public void updateTerm(Term term, SecuritySession securitySession) throws BaseTeamsException
    {
		log.trace(">>>UpdateTerm");

		UpdateTermTask task = new UpdateTermTask(term);
		executeTask(task, securitySession);
	
		log.trace("<<<UpdateTerm");
	}

    public List<TeamsNumberIdentifier> createTerms(List<Term> childTerms, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>CreateTerms");
		
		CreateTermsTask task = new CreateTermsTask(childTerms);
		TaskResult result = executeTask(task, securitySession);
		// Unchecked cast; the list element type is assumed from what the task stores, and ids are
		// taken to follow the order of the given terms only as far as the task keeps it.
		List<TeamsNumberIdentifier> nodeIdList = (List<TeamsNumberIdentifier>) result.getResultObject();
		
		log.trace("<<<CreateTerms");
		
		return nodeIdList;
	}

    public List<Term> retrieveTerms(TermCriteria termCriteria, 
    								TermDataRequest requestedData, 
    								SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>RetrieveTerms");
	 
		RetrieveTermsTask task = new RetrieveTermsTask(termCriteria, requestedData);
		TaskResult result = executeTask(task, securitySession);
		List<Term> termList = (List<Term>)result.getResultObject();
		
		log.trace("<<<RetrieveTerms");
		
		return termList;
	}

    public List<Term> retrieveTermsBySearchString(TermCriteria termCriteria, 
    				TermDataRequest requestedData,
    				boolean loadStartersOnly,
    				SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>retrieveTermsBySearchString");
		// loadStartersOnly is passed on unchanged to the search task.
		RetrieveTermsBySearchStringTask task = new RetrieveTermsBySearchStringTask(
														termCriteria,
														requestedData,
														loadStartersOnly);
		
		TaskResult result = executeTask(task, securitySession);
		List<Term> termList = (List<Term>)result.getResultObject();
		
		log.trace("<<<retrieveTermsBySearchString");
		
		return termList;
	}

	public List<Term> retrieveTermPath(TeamsNumberIdentifier nodeIdentifier, TermDataRequest requestedData, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>>RetrieveTermPath");
		
		// Returns the terms on the path to the given node, as the path task orders them.
		RetrieveTermPathTask task = new RetrieveTermPathTask(nodeIdentifier, requestedData);
		TaskResult result = executeTask(task, securitySession);
		List<Term> termList = (List<Term>) result.getResultObject();
		
		log.trace("<<<RetrieveTermPath");
		
		return termList;
	}

	/**
	 * Import thesaurus data into Teams
	 * @param inputString the thesaurus input to import
	 * @param securitySession the security session
	 * @return the import status indicator
	 * @throws BaseTeamsException 
	 */
	public Integer loadVocabularies(String inputString,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace("LoadVocabularies>>");

		ImportThesaurusTask task = new ImportThesaurusTask(inputString);
		TaskResult result = executeTask(task, securitySession);
		// The status code is returned as the task set it; its values are defined by the import
		// task.
		Integer status = (Integer) result.getResultObject();

		log.trace("LoadVocabularies<<");
		return status;
	}

	/**
	 * Export the named thesaurus to the given stream
	 * @param thesaurusName the name of the thesaurus to export
	 * @param stream the stream to which the data should be written
	 * @param securitySession the security session 
	 * @return the exporting status indicator
	 * @throws BaseTeamsException 
	 */
	public Integer exportVocabularies(String thesaurusName, OutputStream stream,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace("ExportVocabularies>>");

		// The stream stays open and remains owned by the caller; it is written to by the task
		// during this call.
		ExportThesaurusTask task = new ExportThesaurusTask(thesaurusName, stream);
		TaskResult result = executeTask(task, securitySession);
		Integer status = (Integer) result.getResultObject();

		log.trace("ExportVocabularies<<");
		return status;
	}
}
