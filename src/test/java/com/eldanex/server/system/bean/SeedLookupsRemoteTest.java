/*
 * Checks that the deployed server answers from its seeded data. One test reads four lookup
 * services and compares their names as strings. Another reads the build details and the workflow
 * template list. A third makes a managed directory on disk and then asks for an area that is not
 * configured. The lookups are gathered into TreeSets so the expected strings do not depend on the
 * order the services return.
 */
package com.eldanex.server.system.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.creativereview.interfaces.CreativeReviewService;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.reports.interfaces.ReportService;
import com.eldanex.search.SearchScope;
import com.eldanex.search.interfaces.AssetSearchService;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.DeployedServer;
import com.eldanex.usertype.UserType;
import com.eldanex.usertype.interfaces.UserTypeService;
import com.eldanex.workflow.legacy.interfaces.LegacyWorkflowService;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The deployed server on the seeded database and TEAMS_HOME (sql/postgresql/96-seed-settings.sql,
 * 97-seed-lookups.sql, src/main/teams-home): the lookups answer the seeded rows, the system details
 * and workflow templates are read from TEAMS_HOME, and a managed directory is made in a named
 * content area while an unknown area is refused.
 */
public class SeedLookupsRemoteTest
{
	@Test
	public void lookupsAnswerTheSeededRows() throws Exception
	{
		// TreeSet sorts the names alphabetically and drops duplicates, so comparing its toString
		// is stable.
		Set<String> userTypes = new TreeSet<String>();
		for (UserType type : DeployedServer.bean("UserTypeBean", UserTypeService.class).retrieveAllUserType(DeployedServer.session()))
		{
			userTypes.add(type.getName());
		}
		// the internal session is an administrator's, so INTERNAL is listed too
		assertEquals("[INTERNAL, REGISTERED_CONSUMER, STANDARD]", userTypes.toString());
		// The report types are compared in the order the service returns them, unlike the sorted
		// sets around them, so reordering the report types breaks this line.
		assertEquals("[Assets, Asset Inspector, User Profile, Dashboards, System, Usage]", DeployedServer.bean("ReportsBean", ReportService.class)
				.retrieveReportTypes(DeployedServer.session()).toString());
		Set<String> roles = new TreeSet<String>();
		for (ReviewerRole role : DeployedServer.bean("CreativeReviewBean", CreativeReviewService.class).getAllReviewerRoles(DeployedServer.session()))
		{
			roles.add(role.getName());
		}
		assertEquals("[APPROVER, REVIEWER]", roles.toString());
		Set<String> scopes = new TreeSet<String>();
		for (SearchScope scope : DeployedServer.bean("AssetSearchBean", AssetSearchService.class).retrieveSearchScopes(DeployedServer.session()))
		{
			// Each scope is written as id=table.column; for example, id 1 on table UOIS and column
			// KEYWORDS gives "1=UOIS.KEYWORDS".
			scopes.add(scope.getId().asString() + "=" + scope.getTableName() + "." + scope.getColumnName());
		}
		assertEquals("[1=UOIS.KEYWORDS, 2=OBJECT_STACKS.TEXT_CONTENT]", scopes.toString());
	}

	@Test
	public void systemDetailsAndWorkflowTemplatesAreReadFromTeamsHome() throws Exception
	{
		// This service is called without a session, unlike the other services here.
		Map<String, String> details = DeployedServer.bean("SystemBean", SystemService.class).retrieveSystemDetails();
		assertEquals("1.0", details.get("BUILD_VERSION"));
		assertEquals("1.0-SNAPSHOT", details.get("BUILD_NUMBER"));
		// The template list read from the home directory must be empty.
		assertEquals(0, DeployedServer.bean("LegacyWorkflowBean", LegacyWorkflowService.class)
				.getWorkflowTemplateList(DeployedServer.session()).length);
	}

	@Test
	public void managedDirectoriesAreMadeInTheNamedContentAreas() throws Exception
	{
		ManagedDirectoryService service = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		// The nanoTime suffix makes the directory name new on each run.
		String name = "seed-dir-" + System.nanoTime();
		ManagedDirectory made = service.createManagedDirectory(new ManagedDirectory("JOB_WORKING_AREA", null, name), DeployedServer.session());
		File dir = new File(made.getFullyQualifiedPath());
		// Backslashes become slashes so the suffix check holds on Windows too; the path must also
		// be an existing directory.
		assertTrue(dir.getPath(), dir.isDirectory() && dir.getPath().replace('\\', '/').endsWith("/data/cs/working_area/jobs/" + name));
		try
		{
			// Same name but an unconfigured area, so the area alone is what gets refused.
			service.createManagedDirectory(new ManagedDirectory("NO_SUCH_AREA", null, name), DeployedServer.session());
			fail("a directory was made in an area that is not configured");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid Named Location [NO_SUCH_AREA]"));
		}
	}
}
