package com.eldanex.server.rulesengine.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.rulesengine.BaseRule;
import com.eldanex.rulesengine.IEldanexRuleEngine;
import com.eldanex.rulesengine.Rule;
import com.eldanex.rulesengine.RuleContainer;
import com.eldanex.rulesengine.RuleFailure;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.rulesengine.factory.RulesEngineFactory;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that validates every asset of one container, plus the container itself, against a named
 * CONTAINER rule file.
 */
public class ValidateContainerRuleTask extends TeamsTask<RuleFailure>
{
   private static final Log log = LogFactory.getLog(ValidateContainerRuleTask.class);

   private String _containerId = null;
   private String _ruleName = null;
   
   /**
    * No argument constructor
    */
   public ValidateContainerRuleTask() {}
   
   /**
    * Constructor
    */
   public ValidateContainerRuleTask(String containerId, String ruleName) 
   {
	   _containerId = containerId;
	   _ruleName = ruleName;
   }
   
  
   
   @Override
   protected TaskResult<RuleFailure> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      log.trace(">> executeTask()");
      TaskResult<RuleFailure> result = new TaskResult<RuleFailure>();
      String ruleFileName = null;
      RuleFailure ruleFailure = null;
      IEldanexRuleEngine ruleEngine = null;
      
      /**read corresponding rule file (drl) from rulebase*/
      log.trace(_ruleName);
      Rule[] rules = null;
      // The rule type is fixed to CONTAINER, so a name registered under another type is not found.
      RetrieveRuleTask retrieveRuleTask = new RetrieveRuleTask(_ruleName, "CONTAINER");
      TaskResult<Rule[]> retrieveTaskResult = retrieveRuleTask.execute(request, session);
      rules = retrieveTaskResult.getResultObject();
      
      // A missing rule still yields a one-element array with a null entry, so the entry itself
      // is checked before its file location is read, and a missing rule stops the task here.
      if(rules.length > 0 && rules[0] != null){
    	  //set ruleFileName
    	  ruleFileName = rules[0].getRuleFileLocation();
      }else{
    	  throw new BaseTeamsException("message.error.ruleengine.cannot-get-rule",
				  "Rule is not found for specified name : " + _ruleName);
      }
      
      /**parse container assets to generate list of objects that will be inserted into the working memory */
      ValidateRuleTaskHelper parser = new ValidateRuleTaskHelper();
      // A container id that resolves to no container gives null here, and the task then returns a
      // null RuleFailure without firing any rules.
      RuleContainer ruleContainer = parser.parseContainer(_containerId, session);
      
      ArrayList<BaseRule> baseRuleList = new ArrayList<BaseRule>();
      /** adding rule assets to the basruleList*/
      if(ruleContainer != null)
      {
	      // Assets go in first and the container last, so the rule engine sees each asset and the
	      // container as separate facts.
	      baseRuleList.addAll(ruleContainer.getAssets());
	      /** adding rule container to the baserule list*/
	      ((ArrayList) baseRuleList).add(ruleContainer);
      
	      /** fire rules using the rule service */
		  try{
			  /** get the appropriate rule service */
			  ruleEngine = RulesEngineFactory.getInstance().getRuleService();
			  // The engine is initialized on every call before validating, so no state from an
			  // earlier run is relied on.
			  ruleEngine.initialize();
			  /** returning the RuleFailure object after validating it with the rule file */
		      ruleFailure = ruleEngine.validate(baseRuleList, ruleFileName);
		  }
		  catch (Exception e) 
		  {
			 log.error(e.getMessage());
			 // Any engine failure, including a null rule file name, is rethrown with the container
			 // id for the message.
			 throw new BaseTeamsException("message.error.ruleengine.error-firing-container-rules",
					 "Unable to execute the rules for the container:: " + _containerId, e);
		  }
      }
	  
      
      log.trace("<< executeTask()");
      result.setResultObject(ruleFailure);
      return result;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
	  super.assertParameterNotNull("Rule Name", _ruleName);
   }
}
