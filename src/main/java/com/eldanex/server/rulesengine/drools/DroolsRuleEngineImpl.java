package com.eldanex.server.rulesengine.drools;

import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.rulesengine.BaseRule;
import com.eldanex.rulesengine.BaseRuleEngineImpl;
import com.eldanex.rulesengine.RuleFailure;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.admin.RuleAdministrator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.drools.RuleBase;
import org.drools.RuleBaseFactory;
import org.drools.StatelessSession;
import org.drools.compiler.PackageBuilder;
import org.drools.compiler.PackageBuilderConfiguration;
import org.drools.rule.builder.dialect.java.JavaDialectConfiguration;

/**
 * Rule engine backed by Drools through the JSR-94 provider; initialize must run before the
 * provider and administrator are available.
 */
public class DroolsRuleEngineImpl extends BaseRuleEngineImpl {
	// Commons Logging instance.
	private static final Log log = LogFactory.getLog(DroolsRuleEngineImpl.class);

	private static final String RULE_SERVICE_PROVIDER = "org.drools.jsr94.rules.RuleServiceProviderImpl";

	private static final String DIALECT_LANGAUGE = "java";

	public void initialize() throws Exception {

		log.trace(">>Begin Initialize()");
		try {

			// Register the Rule Service Provider
			Class clz;
			// Loading the provider class by name runs its static initialiser; it must happen
			// before the manager lookup below.
			clz = Class.forName(RULE_SERVICE_PROVIDER);
			RuleServiceProviderManager.registerRuleServiceProvider(RULE_SERVICE_PROVIDER, clz);
			log.info("Rule service registered...");

			RuleServiceProvider serviceProvider = RuleServiceProviderManager.getRuleServiceProvider(RULE_SERVICE_PROVIDER);
			setServiceProvider(serviceProvider);

			RuleAdministrator ruleAdmin = serviceProvider.getRuleAdministrator();
			setRuleAdmin(ruleAdmin);

			log.trace("<<Initialize()");
		} catch (Exception e) {
			log.error("Error loading the rule provider ::" + e.getMessage());
			// Any failure is wrapped, so callers see one exception type with the original as
			// cause.
			throw new Exception("Error registering the rule service provider", e);
		}

	}

	/**
	 * Uses DroosRule Engine to validate the given rule
	 * 
	 */
	public RuleFailure validate(ArrayList<BaseRule> baseRuleList, String rulefile) throws Exception {

		log.trace(">>Begin validate()");
		RuleFailure ruleFailure = new RuleFailure();
		// Add the rule failure to base rule list.
		((ArrayList) baseRuleList).add(ruleFailure);

		// The path is passed through the traversal check before it is opened. The stream is
		// closed once the rule file has been compiled.
		InputStream inStream = new java.io.FileInputStream(new java.io.File(
				FilenameConflictUtils.verifyFilePathForDataTraversal(rulefile)));
		// The constructor either returns a stream or throws, so this branch is never taken.
		if (inStream == null) {
			throw new Exception("Error Converting rule file to Stream");
		}
		log.info("Converted rule file to stream successfully::");
		PackageBuilderConfiguration pkgBuilderCfg = new PackageBuilderConfiguration();
		JavaDialectConfiguration javaConf = (JavaDialectConfiguration) pkgBuilderCfg.getDialectConfiguration(DIALECT_LANGAUGE);
		// Uses the Janino compiler for the rules' Java dialect.
		javaConf.setCompiler(JavaDialectConfiguration.JANINO);
		PackageBuilder builder = new PackageBuilder(pkgBuilderCfg);

		// this wil parse and compile in one step
		Reader source = new InputStreamReader(inStream);
		try {
			builder.addPackageFromDrl(source);
		} finally {
			source.close();
		}

		// get the compiled package (which is serializable)
		org.drools.rule.Package pkg = builder.getPackage();

		// add the package to a rulebase (deploy the rule package).
		RuleBase ruleBase = RuleBaseFactory.newRuleBase();
		// The rule file is parsed and compiled on every call; no compiled rule base is kept
		// between validations.
		ruleBase.addPackage(pkg);

		// create the stateless session
		StatelessSession statelessSession = ruleBase.newStatelessSession();

		// activate the agenda, by firing all active rules.
		statelessSession.execute(baseRuleList);

		return ruleFailure;
	}

}
