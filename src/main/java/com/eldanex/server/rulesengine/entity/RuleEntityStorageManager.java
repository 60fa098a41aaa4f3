/*
 * Reads rules from the database through Hibernate named queries, either one rule by name and type
 * or every rule of a type, and unwraps the loaded RuleEntity objects into Rule values. One shared
 * instance is created when the class loads and is reached through getInstance. Callers supply a
 * StorageContext whose Hibernate session is used but not closed here. Hibernate failures are
 * rethrown as BaseTeamsException with the database-error message key.
 */
package com.eldanex.server.rulesengine.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.rulesengine.Rule;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 *  This class is used for rule storage
 */
public class RuleEntityStorageManager implements TeamsStorageManager {
	// Commons Logging instance.
	private static final Log log = LogFactory.getLog(RuleEntityStorageManager.class);

	/**
	 * Created eagerly at class load, and the private constructor keeps this the only instance.
	 */
	private static RuleEntityStorageManager _instance = new RuleEntityStorageManager();

	/**
	 * These strings are looked up as Hibernate named query names, so they must match the names the
	 * queries are registered under. Their parameters are bound as ruleName and ruleType.
	 */
	private static String RETRIEVE_BY_RULENAME_RULETYPE = "com.eldanex.server.rulesengine.entity.RuleEntityStorageManager.RETRIEVE_BY_RULENAME_RULETYPE";
	private static String RETRIEVE_BY_RULETYPE = "com.eldanex.server.rulesengine.entity.RuleEntityStorageManager.RETRIEVE_BY_RULETYPE";

	private RuleEntityStorageManager() {
	}

	/**
	 * Method getInstance.
	 * 
	 * @return RuleEntityStorageManager
	 */
	public static final RuleEntityStorageManager getInstance() {
		return _instance;
	}

	/**
	 * This retrieves the rule by rule name and  ruletype from DB
	 * @param context
	 *            StorageContext
	 * @param ruleName
	 *            String
	 * @param ruleType
	 *            String
	 * @return Rule
	 * @throws BaseTeamsException
	 */
	public Rule retrieveRuleByNameAndType(StorageContext context, String ruleName, String ruleType) throws BaseTeamsException {
		Rule rule = null;
		try {
			Session hibernateSession = context.getHibernateSession();
			Query query = hibernateSession.getNamedQuery(RETRIEVE_BY_RULENAME_RULETYPE);
			query.setParameter("ruleName", ruleName);
			query.setParameter("ruleType", ruleType);

			// uniqueResult gives null when no row matches, which makes this method return null.
			// When more than one row matches it throws a HibernateException, which the catch below
			// turns into a BaseTeamsException.
			RuleEntity ruleEntity = (RuleEntity) query.uniqueResult();
			if (ruleEntity != null)
				rule = ruleEntity.getRule();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.ruleengine.database-error", "Database error.", e);
		}
		return rule;
	}

	/**
	 * This retrieve rule from DB
	 * @param context
	 * @param ruletype
	 * @return Rule[]
	 * @throws BaseTeamsException
	 */
	public Rule[] retrieveRuleByType(StorageContext context, String ruletype) throws BaseTeamsException {
		Rule[] rules = null;

		try {
			Session hibernateSession = context.getHibernateSession();
			Query query = hibernateSession.getNamedQuery(RETRIEVE_BY_RULETYPE);
			query.setParameter("ruleType", ruletype);

			// An empty result list yields a zero-length array rather than null.
			List ruleEntities = query.list();
			rules = getRulesFromRuleEntities(ruleEntities);

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.ruleengine.database-error", "Database error.", e);
		}

		return rules;
	}

	/**
	 * Method getRulesFromRuleEntities.
	 * 
	 * @param ruleEntities
	 *            List
	 * @return Rule[]
	 */
	private Rule[] getRulesFromRuleEntities(List ruleEntities) {
		// Copies in list order, for example three entities give an array of length three holding
		// each entity's Rule. Every element must be a RuleEntity or the cast fails.
		Rule[] rules = new Rule[ruleEntities.size()];
		for (int i = 0; i < ruleEntities.size(); i++) {
			rules[i] = ((RuleEntity) ruleEntities.get(i)).getRule();
		}
		return rules;
	}

}
