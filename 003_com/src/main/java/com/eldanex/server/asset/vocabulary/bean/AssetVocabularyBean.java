/*
 * Exposes vocabulary term assignment on assets as a stateless, clustered EJB with both local and
 * remote views. Each public method wraps its arguments in a task and runs it through the inherited
 * executeTask with the caller's session. On failure it converts the TaskResult into a
 * BaseTeamsException under message key ComponentMsg131125, each with its own default text. The
 * three modify methods share ModifyTermAssignmentsTask and differ only in mode, while retrieval
 * uses RetrieveTermAssignmentsTask.
 */
package com.eldanex.server.asset.vocabulary.bean;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.vocabulary.interfaces.AssetVocabularyService;
import com.eldanex.asset.vocabulary.interfaces.AssetVocabularyServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.vocabulary.task.ModifyTermAssignmentsTask;
import com.eldanex.server.asset.vocabulary.task.RetrieveTermAssignmentsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;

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

@Stateless
@Local({ AssetVocabularyServiceLocal.class})
@Remote({ AssetVocabularyService.class})
@Resources(value = {
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, mappedName = "java:/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = Destination.class, mappedName = "TEAMS/events")
})
@Clustered
public class AssetVocabularyBean extends TeamsSessionBean {


	private static final Log log = LogFactory.getLog(AssetVocabularyBean.class);

	// Uses add mode, so the task assigns only those requested terms an asset does not already have
	// and never removes any.
	public void assignVocabularyTermsToAssets(AssetIdentifier[] assetIds,TeamsIdentifier[]termIds,SecuritySession session) throws BaseTeamsException{
		log.trace(">>assignVocabularyTermsToAssets()");
		// A null termIds array makes this constructor throw IllegalArgumentException, which leaves
		// the method directly rather than as a BaseTeamsException.
		ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetIds,termIds,ModifyTermAssignmentsTask.MODIFY_MODE_ADD);
		TaskResult result = super.executeTask(task, session);
		if(!result.isResultSuccessful()){
			// The exception is built from the failed result and then thrown here, so callers see a
			// BaseTeamsException and never a failed TaskResult.
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result, "ComponentMsg131125", "Unable to save vocabulary terms");
		}
		log.trace("<<assignVocabularyTermsToAssets()");
	}
	
	public void unassignVocabularyTermsFromAssets(AssetIdentifier[] assetIds,TeamsIdentifier[]termIds,SecuritySession session) throws BaseTeamsException{
		log.trace(">>unassignVocabularyTermsFromAssets()");
		// Uses remove mode, which drops only requested terms that are currently assigned; assets
		// with no assignments are left untouched.
		ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetIds,termIds,ModifyTermAssignmentsTask.MODIFY_MODE_REMOVE);
		TaskResult result = super.executeTask(task, session);
		if(!result.isResultSuccessful()){
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result, "ComponentMsg131125", "Unable to unassign vocabulary terms");
		}
		log.trace("<<unassignVocabularyTermsFromAssets()");
	}

	public void replaceVocabularyTermsOnAssets(AssetIdentifier[] assetIds,
			TeamsIdentifier[] termIds, SecuritySession session)	throws BaseTeamsException {

		log.trace(">>replaceVocabularyTermsOnAssets()");
		// Uses replace mode. For example, with existing terms {A,B} and requested {B,C}, the task
		// adds C and removes A, leaving exactly {B,C}.
		ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetIds,termIds,ModifyTermAssignmentsTask.MODIFY_MODE_REPLACE);
		TaskResult result = super.executeTask(task, session);
		if(!result.isResultSuccessful()){
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result, "ComponentMsg131125", "Unable to replace vocabulary terms");
		}
		log.trace("<<replaceVocabularyTermsOnAssets()");

	}
	
	public AssetIdMap retrieveVocabularyTermForAssets(AssetIdentifier[] assetIds,SecuritySession session) throws BaseTeamsException{
		log.trace(">>retrieveVocabularyTermForAssets()");
		// Passing true makes the task turn the stored TermEntity lists into Term lists before
		// building the map.
		RetrieveTermAssignmentsTask task = new RetrieveTermAssignmentsTask(assetIds,true);
		TaskResult result = super.executeTask(task, session);
		if(!result.isResultSuccessful()){
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result, "ComponentMsg131125", "Unable to save vocabulary terms");
		}
		log.trace("<<retrieveVocabularyTermForAssets()");
		// The result object is the AssetIdMap built by RetrieveTermAssignmentsTask, mapping each
		// asset identifier to its Term list.
		return (AssetIdMap)result.getResultObject();
	}
	
}
