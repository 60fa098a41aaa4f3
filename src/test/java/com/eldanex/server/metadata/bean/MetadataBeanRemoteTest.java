/*
 * Calls the remote MetadataBean and then checks the database directly, through one JDBC connection
 * that is also used for cleanup. The value's code is numeric so that it can be bound as a
 * BigDecimal against the status table's ID column. The finally block removes any rows left for
 * that code, whether the call was refused or not.
 */
package com.eldanex.server.metadata.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.interfaces.MetadataService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.Test;

/**
 * MetadataBean on the deployed server: a value added to a lookup domain (the seeded creative review statuses) with
 * an active-from date it cannot read is refused, and nothing of it is stored.
 */
public class MetadataBeanRemoteTest
{
	@Test
	public void domainValueWithAnUnreadableActiveDateIsRefused() throws Exception
	{
		MetadataService bean = DeployedServer.bean("MetadataBean", MetadataService.class);
		// The code is derived from the clock so that repeated runs against the same database are
		// unlikely to reuse it.
		String code = Long.toString(900000000L + System.nanoTime() % 99999999L);
		try (Connection conn = Database.connect())
		{
			try
			{
				bean.addDomainValueToDomain(new DomainValue[] { new DomainValue(code, "Status " + code, "2024-01-05", null) },
					new TeamsIdentifier("ELDANEX.DOMAIN.CR_STATUS"), DeployedServer.session());
				// This line is reached only if the bean accepted the value instead of throwing.
				fail("the value was added with its active-from date dropped");
			}
			catch (BaseTeamsException e)
			{
				// This check runs only after a refusal: no status row with the code may exist.
				assertFalse("the refused value was stored",
					Database.prepare(conn, "SELECT 1 FROM OTMM_CR_STATUSES WHERE ID = ?", new BigDecimal(code)).executeQuery().next());
			}
			finally
			{
				// This cleanup runs whatever the outcome, deleting both the status row and its
				// validator row so that a stored value does not linger for later runs.
				Database.prepare(conn, "DELETE FROM OTMM_CR_STATUSES WHERE ID = ?", new BigDecimal(code)).executeUpdate();
				Database.prepare(conn, "DELETE FROM DOMAIN_VALUE_VALIDATOR WHERE DOMAIN_ID = ? AND DOMAIN_VALUE_ID = ?",
					"ELDANEX.DOMAIN.CR_STATUS", code).executeUpdate();
			}
		}
	}
}
