package com.eldanex.server.rulesengine.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.rulesengine.BaseRule;
import com.eldanex.rulesengine.IEldanexRuleEngine;
import com.eldanex.rulesengine.Rule;
import com.eldanex.rulesengine.RuleAsset;
import com.eldanex.rulesengine.RuleFailure;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.rulesengine.factory.RulesEngineFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that validates a given set of assets against a named METADATA rule file.
 */
public class ValidateMetadataRuleTask extends TeamsTask<RuleFailure>
{
   private static final Log log = LogFactory.getLog(ValidateMetadataRuleTask.class);

   private String[] _assetIds = null;
   private String _ruleName = null;
   
   /**
    * No argument constructor
    */
   public ValidateMetadataRuleTask() {}
   
   /**
    * Constructor
    */
   public ValidateMetadataRuleTask(String[] assetIds, String ruleName) 
   {
	   _assetIds = assetIds;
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
      Rule[] rules = null;
      // The rule type is fixed to METADATA, so only rules registered under that type can match the
      // name.
      RetrieveRuleTask retrieveRuleTask = new RetrieveRuleTask(this._ruleName, "METADATA");
      TaskResult<Rule[]> retrieveTaskResult = retrieveRuleTask.execute(request, session);
      rules = retrieveTaskResult.getResultObject();
      // The null check on rules[0] is needed because a name-and-type lookup that misses still
      // returns a one-slot array holding null.
      if(rules.length > 0 && rules[0] != null)
      {
    	  //set rulefilename
    	  ruleFileName = rules[0].getRuleFileLocation();
      }else{
    	  // As in the container task, a missing rule stops the task here instead of reaching the
    	  // engine with no file name.
    	  throw new BaseTeamsException("message.error.ruleengine.cannot-get-rule",
				  "Rule is not found for specified name : " + this._ruleName);
      }
      
      /**parse assets to generate list of objects that will be inserted into the working memory */
      ValidateRuleTaskHelper parser = new ValidateRuleTaskHelper();
      // Any asset lookup or conversion failure is raised from the helper before the engine is
      // touched.
      ArrayList<RuleAsset> ruleAssets = parser.parseAssets(this._assetIds, session);
      
      ArrayList<BaseRule> baseRuleList = new ArrayList<BaseRule>();
      /** adding rule assets to the basruleList*/
      baseRuleList.addAll(ruleAssets);
      
      /** fire rules using the rule service */
	  try{
		  /** get the appropriate rule service */
		  ruleEngine = RulesEngineFactory.getInstance().getRuleService();
		  // Initialized per call, matching the container task, before validating against the rule
		  // file.
		  ruleEngine.initialize();
		  /** returning the RuleFailure object after validating it with the drl */
	      ruleFailure = ruleEngine.validate(baseRuleList, ruleFileName);
	  }
	  catch (Exception e) 
	  {
		 log.error(e.getMessage());
		 // The asset ids are put into the message so a failing batch can be traced.
		 throw new BaseTeamsException("message.error.ruleengine.error-firing-assets-rules",
				 "Unable to execute the rules for the assets:: " + Arrays.toString(this._assetIds), e);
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
