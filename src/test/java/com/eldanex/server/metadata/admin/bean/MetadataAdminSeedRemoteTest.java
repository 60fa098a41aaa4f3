package com.eldanex.server.metadata.admin.bean;

import static org.junit.Assert.assertTrue;

import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.interfaces.MetadataAdminService;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.test.DeployedServer;

import java.util.List;

import org.junit.Test;

/**
 * The deployed server on the seeded settings and fields (sql/postgresql/95-seed-models-fields.sql,
 * 96-seed-settings.sql): the configured validator (METADATA/VALIDATOR/METADATA_VALIDATOR_CLASS)
 * checks the metadata configuration, and finds no fault in the seeded fields' tables, columns and
 * edit types, nor in the seeded lookup domains' join columns (81-misc-creativereview.sql).
 */
public class MetadataAdminSeedRemoteTest
{
	@Test
	public void theConfiguredValidatorFindsTheSeededFieldsSound() throws Exception
	{
		MetadataAdminService service = DeployedServer.bean("MetadataAdminBean", MetadataAdminService.class);
		MetadataConfiguration configuration = service.retrieveMetadataConfiguration(DeployedServer.session(), true, false);
		List<MetadataValidationMessage> messages = service.validateMetadataConfiguration(configuration, DeployedServer.session());
		for (MetadataValidationMessage message : messages)
		{
			String text = message.toString();
			assertTrue(text, !(text.contains("ELDANEX.FIELD.") || text.contains("ELDANEX.DOMAIN.")) || text.startsWith("WARNING"));
		}
	}
}
