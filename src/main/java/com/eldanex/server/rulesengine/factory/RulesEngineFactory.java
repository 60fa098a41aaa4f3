/*
 * Reads the class name stored in the RULEENGINE/CONFIG/RULE_SERVICE_PROVIDER system setting, loads
 * that class by reflection, creates an object from it and returns it as an IEldanexRuleEngine. One
 * instance is created when the class loads and is reached through getInstance. The factory keeps
 * no other state, so each getRuleService call reads the setting again and builds a new engine
 * object. Each reflection failure is logged and rethrown as a BaseTeamsException with its own
 * message key.
 */
package com.eldanex.server.rulesengine.factory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.rulesengine.IEldanexRuleEngine;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesEngineFactory {

	private static final Log log = LogFactory
	.getLog(RulesEngineFactory.class);
	/**
	 * Created eagerly when the class loads. The private constructor keeps this the only instance.
	 */
	private static RulesEngineFactory _rulesEngineFactory = new RulesEngineFactory();

	private RulesEngineFactory() {

	}

	public static RulesEngineFactory getInstance() {
		return _rulesEngineFactory;
	}

	@SuppressWarnings("rawtypes")
	public IEldanexRuleEngine getRuleService()
			throws ClassNotFoundException, BaseTeamsException {
		log.trace(">>Begin getRuleService()");
		String ruleEngineName = SystemSettingTaskHelper.getSystemSetting(
				"RULEENGINE", "CONFIG", "RULE_SERVICE_PROVIDER");
		log.info("RuleEngineName is:: " + ruleEngineName);
		Object ruleEngineObj =null;
		try {
			// A missing setting yields null instead of an exception, so callers must check the
			// returned engine for null.
			if (ruleEngineName == null) {
				log.error("Invalid rule class provider in TResource for entry RULE_SERVICE_PROVIDER");
				return null;
			}
			Class cls = Class.forName(ruleEngineName);
			// Needs a no-argument constructor the factory can reach. Without one, this fails with
			// InstantiationException or IllegalAccessException, and both are wrapped below.
			ruleEngineObj =  cls.newInstance();
		} catch (ClassNotFoundException e) {
			log.error("Invalid rule class provider in TResource for entry RULE_SERVICE_PROVIDER");
			// The ClassNotFoundException from Class.forName is caught here and wrapped, so callers
			// receive it as a BaseTeamsException.
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-cls-not-found", "Can not load rule service provider:: ",e);
		} catch (SecurityException e) {
			log.error("Unable to create Rule profider for the  TResource for entry RULE_SERVICE_PROVIDER");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-cls-noaccess","Can not load rule service provider:: ",e);
		} catch (IllegalArgumentException e) {
			log.error("Illegal Arguments while creating rule engine instance");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-invalid-args","Can not load rule service provider:: ",e);
		} catch (InstantiationException e) {
			log.error("Unable to Create instance for rule proovider in TResource for entry RULE_SERVICE_PROVIDER");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-instantiation","Can not load rule service provider:: ",e);
		} catch (IllegalAccessException e) {
			log.error("Unable to read the Rule Provider name from Tresouce file.");
			throw new BaseTeamsException("message.error.ruleengine.ruleservice-illegal-access","Can not load rule service provider:: ",e);
		}
		log.trace("<< getRuleService()");
		// The cast is unchecked until here, so a configured class that does not implement
		// IEldanexRuleEngine fails with ClassCastException, not BaseTeamsException.
		return (IEldanexRuleEngine) ruleEngineObj;
	}
}
