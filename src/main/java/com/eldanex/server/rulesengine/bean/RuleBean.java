/*
 * Exposes rule lookup and rule validation as a stateless EJB reachable through local and remote
 * interfaces. Each public method builds one task from its arguments and runs it through the
 * inherited executeTask with the caller's security session. It brackets the call with trace log
 * lines and returns the task's result object unchanged, except that the name-and-type lookup
 * returns only the first rule. No instance state is kept; the only field is the static logger.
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

@Stateless
@Local(RuleServiceLocal.class)
@Remote(RuleService.class)
@Resources({
	 // Each entry declares a component-environment reference to a datasource, a JMS connection
	 // factory or a JMS destination, bound through its lookup attribute to the server's global
	 // JNDI name.
	 @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class RuleBean extends TeamsSessionBean {
  
  /** The log.*/
  private static final Log log = LogFactory.getLog(RuleBean.class);
  
  // retrieveRuleByNameAndType
  public Rule retrieveRuleByNameAndType(String ruleName, String ruleType, SecuritySession securitySession)
      throws BaseTeamsException {
    log.trace(">>retrieveRuleByNameAndType");
    Rule[] rules = null;
    RetrieveRuleTask task = new RetrieveRuleTask(ruleName, ruleType);
    TaskResult<Rule[]> result = super.executeTask(task, securitySession);
    rules = result.getResultObject();
    log.trace("<<retrieveRuleByNameAndType");
    // Only the first rule of the array is returned; an empty array makes this throw
    // ArrayIndexOutOfBoundsException, and a null array a NullPointerException.
    return rules[0];
  }
  
  // retrieveRulesByType
  public Rule[] retrieveRulesByType(String ruleType, SecuritySession securitySession) throws BaseTeamsException {
    log.trace(">>retrieveRulesByType");
    Rule[] rules = null;
    // Unlike the name-and-type lookup, only the type is given to the task, and the full array it
    // produces is returned.
    RetrieveRuleTask task = new RetrieveRuleTask(ruleType);
    TaskResult<Rule[]> result = super.executeTask(task, securitySession);
    rules = result.getResultObject();
    log.trace("<<retrieveRulesByType");
    return rules;
  }
  
  // validateAssetByRuleName
  public RuleFailure validateAssetByRuleName(String assetId, String ruleName, SecuritySession securitySession)
      throws BaseTeamsException {
    log.trace(">>validateAssetByRuleName");
    RuleFailure ruleFailure = null;
    TaskResult<RuleFailure> result = null;
    // The single id is wrapped in a one-element array so the same task as the batch method runs;
    // for example "A1" becomes {"A1"}.
    String[] assetIds = {assetId};
    ValidateMetadataRuleTask task = new ValidateMetadataRuleTask(assetIds, ruleName);
    result = super.executeTask(task, securitySession);
    ruleFailure = result.getResultObject();
    log.trace("<<validateAssetByRuleName");
    return ruleFailure;
  }
  
  // validateAssetsByRuleName
  public RuleFailure validateAssetsByRuleName(String[] assetIds, String ruleName, SecuritySession securitySession)
      throws BaseTeamsException {
    log.trace(">>validateAssetsByRuleName");
    RuleFailure ruleFailure = null;
    TaskResult<RuleFailure> result = null;
    // The caller's array goes to the task as given, and one RuleFailure comes back for the whole
    // batch.
    ValidateMetadataRuleTask task = new ValidateMetadataRuleTask(assetIds, ruleName);
    result = super.executeTask(task, securitySession);
    ruleFailure = result.getResultObject();
    log.trace("<<validateAssetsByRuleName");
    return ruleFailure;
  }
  
  // validateContainerByRuleName
  public RuleFailure validateContainerByRuleName(String containerID, String ruleName, SecuritySession securitySession)
      throws BaseTeamsException {
    log.trace(">>validateContainerByRuleName");
    RuleFailure ruleFailure = null;
    TaskResult<RuleFailure> result = null;
    // The container id is passed as a single value, not wrapped in an array as asset ids are.
    ValidateContainerRuleTask task = new ValidateContainerRuleTask(containerID, ruleName);
    result = super.executeTask(task, securitySession);
    ruleFailure = result.getResultObject();
    log.trace("<<validateContainerByRuleName");
    return ruleFailure;
  }
}
