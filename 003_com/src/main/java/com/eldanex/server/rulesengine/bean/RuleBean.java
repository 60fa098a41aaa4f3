/*
 * Stateless EJB that exposes rule lookup and rule validation to local and remote callers. Each
 * request is wrapped in a task object and handed, with the caller's security session, to the
 * inherited executeTask. Every public method follows the same shape: build a RetrieveRuleTask,
 * ValidateMetadataRuleTask or ValidateContainerRuleTask from its arguments, run it, and return the
 * typed object carried by the TaskResult. The only field is the static logger, so any pooled
 * instance can serve any call.
 */
package com.eldanex.server.rulesengine.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.rulesengine.Rule;
import com.eldanex.rulesengine.RuleFailure;
import com.eldanex.rulesengine.interfaces.RuleService;
import com.eldanex.rulesengine.interfaces.RuleServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.rulesengine.task.RetrieveRuleTask;
import com.eldanex.server.rulesengine.task.ValidateContainerRuleTask;
import com.eldanex.server.rulesengine.task.ValidateMetadataRuleTask;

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
@Local(RuleServiceLocal.class)
@Remote(RuleService.class)
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class RuleBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(RuleBean.class);

	/**
	 * Method retrieveRuleByNameAndType.
	 * 
	 * @param ruleName
	 *            String
	 * @param ruleType
	 *            String
	 * @param securitySession
	 *            SecuritySession
	 * @return Rule
	 * @throws BaseTeamsException
	 */
	public Rule retrieveRuleByNameAndType(String ruleName, String ruleType, SecuritySession securitySession) throws BaseTeamsException {
		// Builds the two-argument task from both name and type and returns only the first element
		// of the array the task produces, so that array must hold at least one rule.
		log.trace(">>retrieveRuleByNameAndType");
		Rule[] rules = null;
		RetrieveRuleTask task = new RetrieveRuleTask(ruleName, ruleType);
		TaskResult<Rule[]> result = super.executeTask(task, securitySession);
		rules = result.getResultObject();

		log.trace("<<retrieveRuleByNameAndType");
		return rules[0];
	}

	/**
	 * Method retrieveRulesByType.
	 * 
	 * @param ruleType
	 *            String
	 * @param securitySession
	 *            SecuritySession
	 * @return Rule[]
	 * @throws BaseTeamsException
	 */
	public Rule[] retrieveRulesByType(String ruleType, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>retrieveRulesByType");

		Rule[] rules = null;
		// The single-argument task is built from the type alone, and its whole result array is
		// returned unchanged.
		RetrieveRuleTask task = new RetrieveRuleTask(ruleType);
		TaskResult<Rule[]> result = super.executeTask(task, securitySession);
		rules = result.getResultObject();
		log.trace("<<retrieveRulesByType");
		return rules;
	}

	/**
	 * Method validateAssetByRuleName.
	 * 
	 * @param assetId
	 *            String
	 * @param ruleName
	 *            String
	 * @param securitySession
	 *            SecuritySession
	 * @return RuleFailure
	 * @throws BaseTeamsException
	 * @see com.eldanex.rulesengine.interfaces.RuleService#validateAssetByRuleName(String,
	 *      String, SecuritySession)
	 */
	public RuleFailure validateAssetByRuleName(String assetId, String ruleName, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>validateAssetByRuleName");
		RuleFailure ruleFailure = null;
		TaskResult<RuleFailure> result = null;

		// Wraps the one id in a one-element array, for example "A1" becomes {"A1"}, so the
		// metadata task used by validateAssetsByRuleName serves both entry points and both return
		// a single RuleFailure.
		String[] assetIds = new String[] { assetId };

		ValidateMetadataRuleTask task = new ValidateMetadataRuleTask(assetIds, ruleName);
		result = super.executeTask(task, securitySession);

		ruleFailure = result.getResultObject();

		log.trace("<<validateAssetByRuleName");
		return ruleFailure;
	}

	/**
	 * Method validateAssetsByRuleName.
	 * 
	 * @param assetIds
	 *            String[]
	 * @param ruleName
	 *            String
	 * @param securitySession
	 *            SecuritySession
	 * @return RuleFailure
	 * @throws BaseTeamsException
	 * @see com.eldanex.rulesengine.interfaces.RuleService#validateAssetsByRuleName(String[],
	 *      String, SecuritySession)
	 */
	public RuleFailure validateAssetsByRuleName(String[] assetIds, String ruleName, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>validateAssetsByRuleName");
		RuleFailure ruleFailure = null;
		TaskResult<RuleFailure> result = null;

		// The task receives the caller's array as it is, and its result is one RuleFailure for the
		// whole array, not one per id.
		ValidateMetadataRuleTask task = new ValidateMetadataRuleTask(assetIds, ruleName);
		result = super.executeTask(task, securitySession);

		ruleFailure = result.getResultObject();

		log.trace("<<validateAssetsByRuleName");
		return ruleFailure;
	}

	/**
	 * @see com.eldanex.rulesengine.interfaces.RuleService#validateContainerByRuleName(String,
	 *      String, SecuritySession)
	 */
	public RuleFailure validateContainerByRuleName(String containerID, String ruleName, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>validateContainerByRuleName");
		RuleFailure ruleFailure = null;
		TaskResult<RuleFailure> result = null;

		// Containers go through a separate task type that takes a single container id, whereas
		// both asset methods hand their task an array.
		ValidateContainerRuleTask task = new ValidateContainerRuleTask(containerID, ruleName);
		result = super.executeTask(task, securitySession);

		ruleFailure = result.getResultObject();

		log.trace("<<validateContainerByRuleName");
		return ruleFailure;
	}
}
