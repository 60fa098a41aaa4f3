/*
 * Declares the remote calls that look up rules by type, or by name and type, and run a named rule
 * over one asset, several assets or a folder, all under the caller's SecuritySession.
 */
package com.eldanex.rulesengine.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.rulesengine.Rule;
import com.eldanex.rulesengine.RuleFailure;
import com.eldanex.security.SecuritySession;

/**
 * Remote business interface of RuleBean: validation of assets against the configured rules.
 */
public interface RuleService {

	Rule retrieveRuleByNameAndType(String ruleName, String ruleType, SecuritySession securitySession) throws BaseTeamsException;

	Rule[] retrieveRulesByType(String ruleType, SecuritySession securitySession) throws BaseTeamsException;

	RuleFailure validateAssetByRuleName(String assetId, String ruleName, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Every asset of the array reports into the single returned RuleFailure, whose failed object
	 * names tell which asset each message belongs to.
	 */
	RuleFailure validateAssetsByRuleName(String[] assetIds, String ruleName, SecuritySession securitySession) throws BaseTeamsException;

	RuleFailure validateContainerByRuleName(String containerID, String ruleName, SecuritySession securitySession) throws BaseTeamsException;

}
