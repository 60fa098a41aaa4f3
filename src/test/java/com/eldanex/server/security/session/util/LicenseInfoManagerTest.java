/*
 * Points the licence-file system property at a missing file and at an unverifiable one, constructs
 * LicenseInfoManager each time and checks the message id of the refusal its constructor raises;
 * the property is cleared after each test.
 */
package com.eldanex.server.security.session.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * The licence check stays in force: LicenseInfoManager refuses without a licence and with a
 * licence file it cannot verify.
 */
public class LicenseInfoManagerTest
{
	@After
	public void clearSetting()
	{
		System.clearProperty(NastyLicenseFileUtil.LICENSE_FILE_PROPERTY);
	}

	@Test
	public void refusesWhenNoLicenceIsInstalled() throws Exception
	{
		// A new temp directory ensures teams.lic is absent there.
		File missing = new File(Files.createTempDirectory("nolicence").toFile(), "teams.lic");
		System.setProperty(NastyLicenseFileUtil.LICENSE_FILE_PROPERTY, missing.getAbsolutePath());
		try
		{
			new LicenseInfoManager();
			fail("a licence was accepted although none is installed");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.license.not.found", e.getMessageId());
		}
	}

	@Test
	public void refusesALicenceFileItCannotVerify() throws Exception
	{
		File file = File.createTempFile("teams", ".lic");
		file.deleteOnExit();
		// The file exists but its content cannot be verified, so the constructor must report an
		// invalid licence rather than a missing one.
		Files.write(file.toPath(), "x;Premium;100;30;0;x".getBytes(StandardCharsets.UTF_8));
		System.setProperty(NastyLicenseFileUtil.LICENSE_FILE_PROPERTY, file.getAbsolutePath());
		try
		{
			new LicenseInfoManager();
			fail("an unverified licence file was accepted");
		}
		catch (BaseTeamsException e)
		{
			// The message id separates this case from the missing-file refusal in the test above.
			assertEquals("message.error.license.invalid", e.getMessageId());
		}
	}
}
