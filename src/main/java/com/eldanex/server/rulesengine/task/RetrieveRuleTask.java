/*
 * Fetches rules through the rule storage manager and returns them as an array: either the single
 * rule matching a name and type, or the rules found for a type alone. The type is the only
 * required parameter.
 */
package com.eldanex.server.rulesengine.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.rulesengine.Rule;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.rulesengine.entity.RuleEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveRuleTask extends TeamsTask<Rule[]>
{
   private static final Log log = LogFactory.getLog(RetrieveRuleTask.class);

   private String _ruleName = null;
   private String _ruleType = null;
   
   /**
    * No argument constructor
    */
   public RetrieveRuleTask() {}
   
   /**
    * Constructor
    */
   public RetrieveRuleTask(String ruleName, String ruleType) 
   {
	   _ruleName = ruleName;
       _ruleType = ruleType;
   }

   /**
    * Constructor
    * @param ruleType - type of the rules to retrieve
    */

   public RetrieveRuleTask(String ruleType) 
   {
	   _ruleType = ruleType;
   }
   
  
   
   @Override
   protected TaskResult<Rule[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      log.trace(">> executeTask()");
      Rule rule = null;
      // Starts as a one-element array, so a name-and-type lookup that finds nothing still returns
      // an array of length one whose entry is null. The validate tasks check that entry.
      Rule[] rules = new Rule[1];
      TaskResult<Rule[]> result = new TaskResult<Rule[]>();
      
      if(_ruleName != null && _ruleType != null)
      {
	      rule = RuleEntityStorageManager.getInstance().retrieveRuleByNameAndType(request.getStorageContext(),
	    		  _ruleName, _ruleType);
	      if(rule != null)
	      {
	    	  rules[0] = rule;
	      }
      }
      
      // With no name, the placeholder array is replaced entirely, so its length is whatever the
      // type lookup returns.
      if(_ruleName == null && _ruleType != null)
      {	  
    	  rules = RuleEntityStorageManager.getInstance().retrieveRuleByType(request.getStorageContext(),
				      			_ruleType);
      }
     
      result.setResultObject(rules);
      
      log.trace("<< executeTask()");
      return result;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
	  // The name stays optional because it only selects between the two lookups.
	  super.assertParameterNotNull("Rule Type", _ruleType);
   }
}
