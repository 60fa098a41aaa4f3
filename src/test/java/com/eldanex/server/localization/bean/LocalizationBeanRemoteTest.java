package com.eldanex.server.localization.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.localization.TemplateFileType;
import com.eldanex.localization.interfaces.LocalizationService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/**
 * LocalizationBean on the deployed server, with the internal session: a language pack of two files
 * (REST API and SDK messages of one locale) is uploaded and each file is read back; a pack without
 * files is refused. The SDK's template names the message keys that the program raises, with their texts.
 */
public class LocalizationBeanRemoteTest
{
	private static LocalizationFile file(String locale, LocalizationFileType type, String contents)
	{
		LocalizationFile file = new LocalizationFile();
		file.setLocaleCode(locale);
		file.setFileType(type);
		file.setFileName((type == LocalizationFileType.SDK_MESSAGES ? "MessageResources_" : "RestApiMessageResources_") + locale + ".properties");
		file.setFileContents(contents);
		file.setCustom(true);
		file.setEnabled(true);
		return file;
	}

	@Test
	public void languagePackIsUploadedAndRead() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		LocalizationService bean = DeployedServer.bean("LocalizationBean", LocalizationService.class);
		String text = "greeting=salut " + System.nanoTime();
		bean.uploadLanguagePack(Arrays.asList(file("fr_FR", LocalizationFileType.RESTAPI_MESSAGES, text + " rest"),
			file("fr_FR", LocalizationFileType.SDK_MESSAGES, text + " sdk")), Collections.emptyList(), session);
		try
		{
			bean.uploadLanguagePack(new ArrayList<LocalizationFile>(), null, session);
			fail("a pack without files was uploaded");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("localizationFileList"));
		}
		assertEquals(text + " rest", bean.retrieveLocalizationFile("fr_FR", LocalizationFileType.RESTAPI_MESSAGES, true, session).getFileContents());
		assertEquals(text + " sdk", bean.retrieveLocalizationFile("fr_FR", LocalizationFileType.SDK_MESSAGES, true, session).getFileContents());
	}

	/** A key raised with one text has it (UserPreferencesBeanRemoteTest meets that message), one raised with several stands for itself. */
	@Test
	public void sdkTemplateHasTheMessageKeys() throws Exception
	{
		Properties template = new Properties();
		template.load(new StringReader(DeployedServer.bean("LocalizationBean", LocalizationService.class)
			.retrieveTemplateContents(TemplateFileType.SDK_MESSAGES, DeployedServer.session())));
		assertEquals("Default user preference template can't be deleted.", template.getProperty("message.error.defaultuserpreferencetemplate.cannot-remove"));
		assertEquals("message.error.user.reset.password.failed", template.getProperty("message.error.user.reset.password.failed"));
	}
}
