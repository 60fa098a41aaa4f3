/*
 * Exposes localization operations as a stateless session bean with both local and remote views.
 * Those operations cover language packs, localization files, template contents and generated
 * template files. Each public method builds one task from its arguments and passes it with the
 * caller's session to the inherited executeTask. Where a result is expected, the method unwraps it
 * from the returned TaskResult. Three retrieval methods also accept a null session and switch to a
 * four-argument executeTask overload for that case. Apart from the logger the class keeps no
 * fields, so its methods carry no state between calls and need no particular call order.
 */
package com.eldanex.server.localization.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.GeneratedTemplateFile;
import com.eldanex.localization.GeneratedTemplateFileType;
import com.eldanex.localization.LanguagePack;
import com.eldanex.localization.LanguagePackSummary;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.localization.TemplateFileType;
import com.eldanex.localization.interfaces.LocalizationService;
import com.eldanex.localization.interfaces.LocalizationServiceLocal;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.task.DeleteGeneratedTemplateFileTask;
import com.eldanex.server.localization.task.DeleteLanguagePackTask;
import com.eldanex.server.localization.task.DeleteLocalizationFileTask;
import com.eldanex.server.localization.task.RetrieveGeneratedTemplateFileTask;
import com.eldanex.server.localization.task.RetrieveLanguagePackSummariesTask;
import com.eldanex.server.localization.task.RetrieveLanguagePackTask;
import com.eldanex.server.localization.task.RetrieveLocalizationFileTask;
import com.eldanex.server.localization.task.RetrievePopulatedGeneratedTemplateTypesTask;
import com.eldanex.server.localization.task.RetrieveTemplateContentsTask;
import com.eldanex.server.localization.task.SyncLocalizationResourceFilesTask;
import com.eldanex.server.localization.task.UpdateLocalizationFileStateTask;
import com.eldanex.server.localization.task.UploadGeneratedTemplateFileTask;
import com.eldanex.server.localization.task.UploadLanguagePackTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Declares a database source, a JMS connection factory and an event destination under
 * component-relative names. Each one is bound to a container lookup name, so code running in this
 * bean's environment can look them up by the declared names.
 */
@Stateless
@Local(LocalizationServiceLocal.class)
@Remote(LocalizationService.class)
@Resources(value =
{
        @Resource(
            name = "jdbc/teamsdb",
            type = DataSource.class,
            lookup = "java:jboss/jdbc/teamsdb"),
            
        @Resource(
            name = "jms/eldanex/XAConnectionFactory",
            type = ConnectionFactory.class,
            lookup = "java:jboss/jms/JmsXA"),

        @Resource(
            name = "jms/eldanex/EventDest",
            type = Destination.class,
            lookup = "java:global/jms/TEAMS/events")
})
/**
 * This class implements the proxy service that enables access to all the methods that belong
 * to the {@link LocalizationService} interface.
 */
public class LocalizationBean extends TeamsSessionBean {
    
    // Used here only for trace-level entry and exit lines around each operation.
    private static final Log log = LogFactory.getLog(LocalizationBean.class);

    /**
     * @param localizationFileList
     * @param notificationMessageList
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void uploadLanguagePack(List<LocalizationFile> localizationFileList,
             List<OtmmNotificationMessage> notificationMessageList, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>uploadLanguagePack");
        // Both lists go to the task as passed, and nothing is returned. A failure reaches the
        // caller only as a BaseTeamsException propagated from executeTask.
        UploadLanguagePackTask task = new UploadLanguagePackTask(localizationFileList, notificationMessageList);
        super.executeTask(task, securitySession);
        log.trace("<<<uploadLanguagePack");
    }

    /**
     * @param securitySession
     * @return
     * @throws BaseTeamsException
     */
    public List<LanguagePackSummary> retrieveLanguagePackSummaries(
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>retrieveLanguagePackSummaries");
        RetrieveLanguagePackSummariesTask task = new RetrieveLanguagePackSummariesTask();
        
        TaskResult<List<LanguagePackSummary>> result = null;
        
        // With a session the task runs with both flags true. With a null session it runs with no
        // session and both flags false, so summaries can be requested without a session.
        if (securitySession != null)
        {
            result = super.executeTask(task, securitySession, true, true);
        }
        else
        {
            result = super.executeTask(task, null, false, false);
        }
        // The result object is returned as the task produced it, which may be null or an empty
        // list.
        List<LanguagePackSummary> summaryList = result.getResultObject();
        
        log.trace("<<<retrieveLanguagePackSummaries");
        return summaryList;
    }

    /**
     * @param localeCode
     * @param securitySession
     * @return
     * @throws BaseTeamsException
     */
    public LanguagePack retrieveLanguagePack(String localeCode,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>retrieveLanguagePack");
        // The locale code is passed to the task unchecked, so an empty or unknown code is left to
        // the task to handle.
        RetrieveLanguagePackTask task = new RetrieveLanguagePackTask(localeCode);
        
        TaskResult<LanguagePack> result = null;
        
        // Same session branch as retrieveLanguagePackSummaries: flags true with a session, and a
        // null session with flags false otherwise.
        if (securitySession != null)
        {
            result = super.executeTask(task, securitySession, true, true);
        }
        else
        {
            result = super.executeTask(task, null, false, false);
        }
        
        LanguagePack languagePack = result.getResultObject();
        
        log.trace("<<<retrieveLanguagePack");
        return languagePack;
        
    }

    /**
     * @param localeCode
     * @param fileType
     * @param custom
     * @param securitySession
     * @return
     * @throws BaseTeamsException
     */
    public LocalizationFile retrieveLocalizationFile(String localeCode,
            LocalizationFileType fileType, boolean custom,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>retrieveLocalizationFile");
        // The locale code, file type and custom flag together select the file, and all three are
        // handed to the task without checks.
        RetrieveLocalizationFileTask task = new RetrieveLocalizationFileTask(localeCode,fileType,custom);
        
        TaskResult<LocalizationFile> result = null;
        
        // Follows the same null-session rule as the other two retrievals, so this file can also be
        // read without a session.
        if (securitySession != null)
        {
            result = super.executeTask(task, securitySession, true, true);
        }
        else
        {
            result = super.executeTask(task, null, false, false);
        }
        
        LocalizationFile localizationFile = result.getResultObject();
        
        log.trace("<<<retrieveLocalizationFile");
        return localizationFile;

    }

    /**
     * @param localeCode
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void deleteLanguagePack(String localeCode,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>deleteLanguagePack");
        // Unlike the retrievals, deletion always uses the two-argument executeTask, so there is no
        // separate path for a null session.
        DeleteLanguagePackTask task = new DeleteLanguagePackTask(localeCode);
        super.executeTask(task, securitySession);
        log.trace("<<<deleteLanguagePack");
    }

    /**
     * @param localeCode
     * @param fileType
     * @param custom
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void deleteLocalizationFile(String localeCode,
            LocalizationFileType fileType, boolean custom,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>deleteLocalizationFile");
        // The same three selectors as retrieveLocalizationFile identify the file to delete.
        DeleteLocalizationFileTask task = new DeleteLocalizationFileTask(localeCode,fileType,custom);
        super.executeTask(task, securitySession);
        log.trace("<<<deleteLocalizationFile");
    }

    /**
     * @param localeCode
     * @param fileType
     * @param custom
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void updateLocalizationFileState(String localeCode,
            LocalizationFileType fileType, boolean custom,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>updateLocalizationFileState");
        // Uses the same selectors as the retrieve and delete methods, so a file is addressed the
        // same way in all three.
        UpdateLocalizationFileStateTask task = new UpdateLocalizationFileStateTask(localeCode, fileType, custom);
        super.executeTask(task, securitySession);
        log.trace("<<<updateLocalizationFileState");
    }

    /**
     * @param templateType
     * @param securitySession
     * @return
     * @throws BaseTeamsException
     */
    public String retrieveTemplateContents(TemplateFileType templateType,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>retrieveTemplateContents");
        
        // The template type alone chooses what is read. The contents come back as a single string.
        RetrieveTemplateContentsTask task = new RetrieveTemplateContentsTask(templateType);
        // Only the two-argument executeTask is used, so the null-session path of the retrievals
        // above is not offered here.
        TaskResult<String> result = super.executeTask(task, securitySession);
        String contents = result.getResultObject();
        
        log.trace("<<<retrieveTemplateContents");
        
        return contents;
        
    }

    /**
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void syncLocalizationResourceFiles(SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>>syncLocalizationResourceFiles");
        
        // The bean passes only the session, so the scope of the sync is fixed inside the task.
        SyncLocalizationResourceFilesTask task = new SyncLocalizationResourceFilesTask();
        // Any task result is discarded, and the caller learns of failure only through an
        // exception.
        super.executeTask(task, securitySession);
        
        log.trace("<<<syncLocalizationResourceFiles");
        
    }

    /**
     * @param fileType
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void deleteGeneratedTemplateFile(GeneratedTemplateFileType fileType,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>deleteGeneratedTemplateFile");
        // Generated template files are addressed by type alone, with no locale or custom flag as
        // for localization files.
        DeleteGeneratedTemplateFileTask task = new DeleteGeneratedTemplateFileTask(fileType);
        super.executeTask(task, securitySession);
        log.trace("<<<deleteGeneratedTemplateFile");
    }

    /**
     * @param file
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void uploadGeneratedTemplateFile(GeneratedTemplateFile file,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>uploadGeneratedTemplateFile");
        // The whole file object is passed to the task as given. This method returns nothing, so
        // the caller gets no value back to confirm the upload.
        UploadGeneratedTemplateFileTask task = new UploadGeneratedTemplateFileTask(file); 
        super.executeTask(task, securitySession);
        log.trace("<<<uploadGeneratedTemplateFile");
    }

    /**
     * @param fileType
     * @param securitySession
     * @return
     * @throws BaseTeamsException
     */
    public GeneratedTemplateFile retrieveGeneratedTemplateFile(GeneratedTemplateFileType fileType,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>retrieveGeneratedTemplateFile");
        RetrieveGeneratedTemplateFileTask task = new RetrieveGeneratedTemplateFileTask(fileType);
        // Looks up by the same type key that deleteGeneratedTemplateFile and
        // uploadGeneratedTemplateFile work with.
        TaskResult<GeneratedTemplateFile> result = super.executeTask(task, securitySession);
        
        // Returned as the task produced it, so it may be null.
        GeneratedTemplateFile file = result.getResultObject();
        
        log.trace("<<<retrieveGeneratedTemplateFile");
        
        return file;
        
    }

    /**
     * @param securitySession
     * @return
     * @throws BaseTeamsException
     */
    public List<GeneratedTemplateFileType> retrievePopulatedGeneratedTemplateTypes(SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>retrievePopulatedGeneratedTemplateTypes");
        
        // No input besides the session, so the task itself decides which types count as populated.
        RetrievePopulatedGeneratedTemplateTypesTask task = new RetrievePopulatedGeneratedTemplateTypesTask();
        
        // Goes through the two-argument executeTask, as for the other generated template calls.
        TaskResult<List<GeneratedTemplateFileType>> result = super.executeTask(task, securitySession);
        // The list is returned as the task produced it, empty or null included.
        List<GeneratedTemplateFileType> typeList = result.getResultObject();
        
        log.trace("<<<retrievePopulatedGeneratedTemplateTypes");
        
        return typeList;
    }
}
