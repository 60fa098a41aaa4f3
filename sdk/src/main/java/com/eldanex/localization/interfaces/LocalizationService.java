/*
 * Remote contract for language packs and the templates tied to them. It uploads, lists, fetches
 * and deletes whole packs or single files, reads template contents, synchronizes resource files,
 * and stores, fetches and deletes generated templates by type. Every call carries the caller's
 * SecuritySession and may fail with BaseTeamsException.
 */
package com.eldanex.localization.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.GeneratedTemplateFile;
import com.eldanex.localization.GeneratedTemplateFileType;
import com.eldanex.localization.LanguagePack;
import com.eldanex.localization.LanguagePackSummary;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.localization.TemplateFileType;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Remote business interface of LocalizationBean (the methods it offers to clients).
 */
public interface LocalizationService
{
	void uploadLanguagePack(List<LocalizationFile> localizationFileList, List<OtmmNotificationMessage> notificationMessageList, SecuritySession securitySession) throws BaseTeamsException;

	List<LanguagePackSummary> retrieveLanguagePackSummaries( SecuritySession securitySession) throws BaseTeamsException;

	LanguagePack retrieveLanguagePack(String localeCode, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * A single file is named by locale code, file type and the custom flag together;
	 * deleteLocalizationFile and updateLocalizationFileState take the same three arguments.
	 */
	LocalizationFile retrieveLocalizationFile(String localeCode, LocalizationFileType fileType, boolean custom, SecuritySession securitySession) throws BaseTeamsException;

	void deleteLanguagePack(String localeCode, SecuritySession securitySession) throws BaseTeamsException;

	void deleteLocalizationFile(String localeCode, LocalizationFileType fileType, boolean custom, SecuritySession securitySession) throws BaseTeamsException;

	void updateLocalizationFileState(String localeCode, LocalizationFileType fileType, boolean custom, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes a TemplateFileType, whose type value says where the template is read from, while the
	 * generated-template calls below take GeneratedTemplateFileType; the two enums list the same
	 * three file names but are distinct types.
	 */
	String retrieveTemplateContents(TemplateFileType templateType, SecuritySession securitySession) throws BaseTeamsException;

	void syncLocalizationResourceFiles(SecuritySession securitySession) throws BaseTeamsException;

	void deleteGeneratedTemplateFile(GeneratedTemplateFileType fileType, SecuritySession securitySession) throws BaseTeamsException;

	void uploadGeneratedTemplateFile(GeneratedTemplateFile file, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Generated templates are addressed by type alone, with no locale argument.
	 */
	GeneratedTemplateFile retrieveGeneratedTemplateFile(GeneratedTemplateFileType fileType, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns types rather than files, so a caller then fetches each one's contents with
	 * retrieveGeneratedTemplateFile.
	 */
	List<GeneratedTemplateFileType> retrievePopulatedGeneratedTemplateTypes(SecuritySession securitySession) throws BaseTeamsException;
}
