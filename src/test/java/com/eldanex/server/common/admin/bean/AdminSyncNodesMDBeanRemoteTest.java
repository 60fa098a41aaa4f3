package com.eldanex.server.common.admin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldanex.common.SystemProperty;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.localization.interfaces.LocalizationService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * AdminSyncNodesMDBean's localization sync on the deployed server. A language pack upload sends it
 * SYNC_LOCALIZATIONS; it logs the sender in again (CreateLocalSessionTask), which the licence check
 * refuses, so its work after the login, SyncLocalizationResourceFilesTask, is run here with the internal
 * session (LocalizationBean.syncLocalizationResourceFiles): the enabled files of the pack are written
 * under $TEAMS_HOME/data/i18n, a locale whose only file is disabled gets none.
 */
public class AdminSyncNodesMDBeanRemoteTest
{
	private static LocalizationFile file(String locale, LocalizationFileType type, String baseName, String contents, boolean enabled)
	{
		LocalizationFile file = new LocalizationFile();
		file.setLocaleCode(locale);
		file.setFileType(type);
		file.setFileName(baseName + locale + ".properties");
		file.setFileContents(contents);
		file.setCustom(true);
		file.setEnabled(enabled);
		return file;
	}

	@Test
	public void enabledFilesOfAnUploadedPackAreWritten() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		LocalizationService bean = DeployedServer.bean("LocalizationBean", LocalizationService.class);
		String text = "greeting=hallo " + System.nanoTime();
		bean.uploadLanguagePack(Arrays.asList(
			file("de_DE", LocalizationFileType.RESTAPI_MESSAGES, "RestApiMessageResources_", text + " rest", true),
			file("de_DE", LocalizationFileType.SDK_MESSAGES, "MessageResources_", text + " sdk", true),
			file("it_IT", LocalizationFileType.SDK_MESSAGES, "MessageResources_", text + " off", false)),
			Collections.emptyList(), session);
		bean.syncLocalizationResourceFiles(session);

		File dir = new File(SystemProperty.getTeamsHome(), "data/i18n");
		assertEquals(text + " rest", FileUtils.readFileToString(new File(dir, "restapi/RestApiMessageResources_de_DE.properties"), StandardCharsets.UTF_8));
		assertEquals(text + " sdk", FileUtils.readFileToString(new File(dir, "MessageResources_de_DE.properties"), StandardCharsets.UTF_8));
		assertFalse(new File(dir, "MessageResources_it_IT.properties").exists());
	}
}
