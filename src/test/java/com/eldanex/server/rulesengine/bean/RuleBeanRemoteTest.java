/*
 * The first test plays the administrator. It writes a drl file under TEAMS_HOME's data/rules
 * folder, inserts the matching RULES row, imports one "draft-" and one "final-" asset, and
 * validates both by the rule's name. It then asks for a name that was never installed. The second
 * test creates a container type and a public root container and asks for an uninstalled rule name
 * on it. A base-36 timestamp keeps the file, rule id and rule name new on each run.
 */
package com.eldanex.server.rulesengine.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.rulesengine.RuleFailure;
import com.eldanex.rulesengine.interfaces.RuleService;
import com.eldanex.server.container.bean.ContainerBeanRemoteTest;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * RuleBean on the deployed server: a metadata rule (a Drools drl file) validates two imported assets
 * and reports the one it fails by name; a rule name that is not installed is refused, for a container too. No code of the
 * program writes rules: an administrator installs the drl file and its RULES row, and this test plays
 * that part (the row through JDBC, com.eldanex.test.Database).
 */
public class RuleBeanRemoteTest
{
	@Test
	public void aMetadataRuleReportsTheAssetsItFails() throws Exception
	{
		// Base 36 shortens the nanosecond timestamp. The value names the drl file, the rule id and
		// the rule name alike.
		String unique = Long.toString(System.nanoTime(), 36);
		File rules = new File(System.getenv("TEAMS_HOME"), "data" + File.separator + "rules");
		// mkdirs creates the rules folder if it is missing and does nothing if it already exists.
		rules.mkdirs();
		File drl = new File(rules, "no-drafts-" + unique + ".drl");
		// The rule matches each RuleAsset whose name matches draft-.* and records that asset's
		// name with the message in the shared RuleFailure; assets with other names add nothing.
		Files.write(drl.toPath(), ("package com.eldanex.rules.test\n"
				+ "import com.eldanex.rulesengine.RuleAsset;\n"
				+ "import com.eldanex.rulesengine.RuleFailure;\n"
				+ "rule \"no drafts\"\n"
				+ "when\n"
				+ "    $asset : RuleAsset( name matches \"draft-.*\" )\n"
				+ "    $failure : RuleFailure()\n"
				+ "then\n"
				+ "    $failure.addFailure($asset.getName(), \"a draft may not be published\");\n"
				+ "end\n").getBytes(StandardCharsets.UTF_8));
		try (Connection connection = Database.connect();
				PreparedStatement insert = connection.prepareStatement(
						"insert into RULES (RULE_ID, RULE_NAME, RULE_TYPE, RULE_FILE_LOCATION) values (?, ?, 'METADATA', ?)"))
		{
			insert.setString(1, "RULE.NO DRAFTS." + unique);
			insert.setString(2, "No drafts " + unique);
			insert.setString(3, drl.getAbsolutePath());
			insert.executeUpdate();
		}

		// Order matters: index 0 is the draft asset and index 1 the final one, and the calls below
		// rely on that.
		List<AssetIdentifier> ids = ImportedAssets.importAssets("draft-" + unique, 1);
		ids.addAll(ImportedAssets.importAssets("final-" + unique, 1));
		RuleService rulesService = DeployedServer.bean("RuleBean", RuleService.class);
		RuleFailure failure = rulesService.validateAssetsByRuleName(new String[] {ids.get(0).asString(), ids.get(1).asString()},
				"No drafts " + unique, DeployedServer.session());
		assertEquals(1, failure.getFailedObjects().size());
		// The imported asset's name is the prefix followed by a dash and more, so only its start
		// is checked.
		assertTrue(failure.getFailedObjects().get(0), failure.getFailedObjects().get(0).startsWith("draft-" + unique + "-"));
		// Only one asset failed, so exactly one message is expected.
		assertEquals(Arrays.asList("a draft may not be published"), failure.getMessages());

		try
		{
			// A rule name with no RULES row makes the service throw, rather than return an empty
			// failure.
			rulesService.validateAssetsByRuleName(new String[] {ids.get(1).asString()}, "No such rule " + unique, DeployedServer.session());
			fail("a rule that is not installed was run");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.ruleengine.cannot-get-rule", e.getMessageId());
		}
	}

	@Test
	public void aContainerRuleThatIsNotInstalledIsRefused() throws Exception
	{
		String unique = Long.toString(System.nanoTime(), 36);
		String typeName = ContainerBeanRemoteTest.newContainerType("Folders" + unique, true).getName();
		AssetIdentifier root = DeployedServer.bean("ContainerBean", ContainerService.class).createRootContainerByName("Root" + unique,
				ContainerConstants.RootType.PUBLIC_ROOT, typeName, DeployedServer.session());
		try
		{
			// An uninstalled rule on a container is refused with the same message id as for
			// assets.
			DeployedServer.bean("RuleBean", RuleService.class).validateContainerByRuleName(root.asString(), "No such rule " + unique,
					DeployedServer.session());
			fail("a rule that is not installed was run");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.ruleengine.cannot-get-rule", e.getMessageId());
		}
	}
}
