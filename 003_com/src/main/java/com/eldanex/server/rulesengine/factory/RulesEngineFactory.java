package com.eldanex.server.rulesengine.factory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.rulesengine.IEldanexRuleEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton that builds the configured rule engine by reflection.
 */
public class RulesEngineFactory {

	// Commons Logging instance.
	private static final Log log = LogFactory.getLog(RulesEngineFactory.class);

	private static RulesEngineFactory _rulesEngineFactory = new RulesEngineFactory();

	/**
	 * Constructor for RulesEngineFactory.
	 */
	private RulesEngineFactory() {
		super();
	}

	/**
	 * Method getInstance.
	 * 
	 * @return RulesEngineFactory
	 */
	public static RulesEngineFactory getInstance() {
		return _rulesEngineFactory;
	}

	/**
	 * This method reads the rule engine class name from the preferences. It uses that class to create the engine object
	 * 
	 * @return IEldanexRuleEngine
	 * @throws ClassNotFoundException
	 * @throws BaseTeamsException
	 */
	public IEldanexRuleEngine getRuleService() throws ClassNotFoundException, BaseTeamsException {

		log.trace(">>Begin getRuleService()");

		// The engine class name is read from preferences at each call, so every call makes a fresh
		// instance.
		String ruleEngineName = Preferences.getPreference("RULEENGINE", "CONFIG", "RULE_SERVICE_PROVIDER");
		log.info("RuleEngineName is:: " + ruleEngineName);
		Object ruleEngineObj = null;
		try {
			// Create the rule provider from tresource file.
			if (ruleEngineName == null) {
				log.error("Invalid rule class provider in TResource for entry RULE_SERVICE_PROVIDER");
				// A missing setting returns null instead of throwing, so callers must check for
				// null.
				return null;
			}
			Class cls = Class.forName(ruleEngineName);
			// Requires an accessible no-argument constructor; failures map to the instantiation or
			// illegal-access cases below.
			ruleEngineObj = cls.newInstance();

		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is wrapped here even though the method declares it, so
			// callers get BaseTeamsException.
			log.error("Invalid rule class provider in TResource for entry RULE_SERVICE_PROVIDER");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-cls-not-found", "Can not load rule service provider:: ", e);
		} catch (SecurityException e) {
			log.error("Unable to create Rule profider for the " + " TResource for entry RULE_SERVICE_PROVIDER");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-cls-noaccess", "Can not load rule service provider:: ", e);
		} catch (IllegalArgumentException e) {
			log.error("Illegal Arguments while creating rule engine instance");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-invalid-args", "Can not load rule service provider:: ", e);
		} catch (InstantiationException e) {
			log.error("Unable to Create instance for rule proovider in" + " TResource for entry RULE_SERVICE_PROVIDER");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-instantiation", "Can not load rule service provider:: ", e);
		} catch (IllegalAccessException e) {
			log.error("Unable to read the Rule Provider name from Tresouce file.");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-illegal-access", "Can not load rule service provider:: ", e);
		}

		log.trace("<< getRuleService()");
		// A class that does not implement IEldanexRuleEngine fails here with ClassCastException,
		// which none of the catches above handle.
		return (IEldanexRuleEngine) ruleEngineObj;
	}

}
