/*
 * Exposes vocabulary-term assignment for assets as a stateless session bean. Three write
 * operations each wrap the same ModifyTermAssignmentsTask with a different mode constant, and one
 * read operation wraps RetrieveTermAssignmentsTask. Every method runs its task through the
 * inherited executeTask with the caller's SecuritySession and checks the TaskResult's success
 * flag. A failed result becomes a BaseTeamsException extracted from that result, so callers get
 * either a normal return or an exception.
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

/**
 * Registered as one stateless bean behind both a local and a remote interface; the resource
 * annotations bind the component names for the database, the XA JMS connection factory and the
 * event destination to their server lookup names.
 */
@Stateless
@Local(AssetVocabularyServiceLocal.class)
@Remote(AssetVocabularyService.class)
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		     @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
	         @Resource(type = Destination.class, name = "jms/eldanex/EventDest",lookup = "java:global/jms/TEAMS/events") })
public class AssetVocabularyBean extends TeamsSessionBean
{
	private static final Log	log	= LogFactory.getLog(AssetVocabularyBean.class);

	public void assignVocabularyTermsToAssets(AssetIdentifier[] assetIds,
			TeamsIdentifier[] vocabularyTermIds, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>assignVocabularyTermsToAssets()");

		// 1 = add the terms to the existing assignments
		ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetIds, vocabularyTermIds, ModifyTermAssignmentsTask.MODIFY_MODE_ADD);
		// The task carries the asset and term arrays, and the mode constant passed to its
		// constructor is the only thing that differs between the add, remove and replace methods.
		TaskResult result = super.executeTask(task, session);
		if (!result.isResultSuccessful())
		{
			// All four methods use the same message key ComponentMsg131125, so only the fallback
			// text tells their failures apart.
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result, "ComponentMsg131125", "Unable to save vocabulary terms");
		}
		log.trace("<<assignVocabularyTermsToAssets()");
	}

	public void unassignVocabularyTermsFromAssets(
				AssetIdentifier[] assetIds, TeamsIdentifier[] vocabularyTermIds,
					SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>unassignVocabularyTermsFromAssets()");
		// 2 = remove the terms from the existing assignments
		ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetIds, vocabularyTermIds, ModifyTermAssignmentsTask.MODIFY_MODE_REMOVE);
		TaskResult result = super.executeTask(task, session);
		if (!result.isResultSuccessful())
		{
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result,"ComponentMsg131125", "Unable to unassign vocabulary terms");
		}

		log.trace("<<unassignVocabularyTermsFromAssets()");
	}

	public void replaceVocabularyTermsOnAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] vocabularyTermIds, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>replaceVocabularyTermsOnAssets()");
		// 0 = replace the existing assignments with the terms
		ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetIds, vocabularyTermIds, ModifyTermAssignmentsTask.MODIFY_MODE_REPLACE);
		TaskResult result = super.executeTask(task, session);
		if (!result.isResultSuccessful())
		{
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result,"ComponentMsg131125", "Unable to replace vocabulary terms");
		}

		log.trace("<<replaceVocabularyTermsOnAssets()");
	}

	public AssetIdMap retrieveVocabularyTermForAssets(
			AssetIdentifier[] assetIds, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>retrieveVocabularyTermForAssets()");

		RetrieveTermAssignmentsTask task = new RetrieveTermAssignmentsTask(assetIds, true);
		TaskResult result = super.executeTask(task, session);
		if (!result.isResultSuccessful())
		{
			throw super.extractBaseTeamsExceptionFromFailedTaskResult(result,"ComponentMsg131125", "Unable to save vocabulary terms");
		}

		log.trace(">>retrieveVocabularyTermForAssets()");
		// The cast is reached only after the success check, so the result object is never read on
		// failure; it must be an AssetIdMap, or the cast throws ClassCastException.
		return (AssetIdMap) result.getResultObject();
	}

}
