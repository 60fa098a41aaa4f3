/*
 * Loads the text of one localization template, choosing the source by the template type string.
 * "uxType" reads a file from the web application's template directory on disk, which
 * getTemplateDirectory builds from the TEAMS home ear directory (or a SOURCE_ROOT fallback) plus a
 * server-specific suffix. "sdkType" and "restType" read a classpath resource under a fixed package
 * path instead. A missing or unreadable file, or blank contents, ends in a BaseTeamsException;
 * otherwise the text becomes the task result.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.AppServerInfo;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.localization.TemplateFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This TeamsTask is used for retrieving the contents of localization template
 * files
 */
public class RetrieveTemplateContentsTask extends TeamsTask<String> {

  private static final Log log = LogFactory.getLog(RetrieveTemplateContentsTask.class);

  // The ux-html template directory relative to the base ear directory on JBoss.
  public static final String JBOSS_TEMPLATE_DIRECTORY = "/eldanex.ear/otmmux.war/ux-html/locale/template";

  // The ux-html template directory relative to the base ear directory on TomEE.
  public static final String TOMEE_TEMPLATE_DIRECTORY = "/eldanex/otmmux/ux-html/locale/template";

  // Classpath location where SDK resource templates are stored
  public static final String SDK_RESOURCE_PATH = "/com/eldanex/common/resources";

  // Classpath location where REST resource templates are stored
  public static final String REST_RESOURCE_PATH = "/com/weldero/mediamanager/restapi/common/resources";

  /**
   * Set only by the constructor; validateRequestAndParameters rejects it when null.
   */
  private TemplateFileType templateType;

  /**
   * Create an instance of the task with the parameters that will be used during
   * execution
   * 
   * @param templateType the template file to retrieve
   */
  public RetrieveTemplateContentsTask(TemplateFileType templateType) {
    this.templateType = templateType;
  }

  @Override
  protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    // Stays null when the type matches none of the three strings, so that case reaches the blank
    // check below and fails as an empty template.
    String contents = null;

    if (templateType.getType().equals("uxType")) {
      File templateDir = getTemplateDirectory();
      // The filename is resolved relative to the template directory.
      File templateFile = new File(templateDir, templateType.getFilename());
      if (!templateFile.exists()) {
        log.error("Unable to find template file at " + templateFile.getAbsolutePath());
        throw new BaseTeamsException("message.error.template.file.not-found",
            "Unable to locate template file " + templateType.getFilename());
      }

      try {
        contents = FileUtils.readTextFileContents(templateFile.getAbsolutePath());
      } catch (IOException e) {
        log.error("Unable to read template file at " + templateFile.getAbsolutePath());
        throw new BaseTeamsException("message.error.template.file.not-read",
            "Unable to read template file " + templateType.getFilename());
      }

    } else if (templateType.getType().equals("sdkType")) {
      InputStream inputStream =
          getClass().getResourceAsStream(SDK_RESOURCE_PATH + "/" + templateType.getFilename());

      if (inputStream == null) {
        log.error("Unable to load template file at " + SDK_RESOURCE_PATH + "/" + templateType.getFilename());
        throw new BaseTeamsException("message.error.template.file.not-read",
            "Unable to read template file " + templateType.getFilename());
      }

      // Try-with-resources closes the reader and the underlying stream. Joining with the platform
      // line separator drops the final newline, so "a\nb\n" becomes "a" + separator + "b".
      try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
        contents = br.lines().collect(Collectors.joining(System.getProperty("line.separator")));
      } catch (IOException e) {
        // The read error is only logged here; contents keeps its earlier value, and if that is
        // blank the check below throws.
        log.error("Error while reading the file: " + e);
      }

    } else if (templateType.getType().equals("restType")) {
      InputStream inputStream =
          getClass().getResourceAsStream(REST_RESOURCE_PATH + "/" + templateType.getFilename());

      if (inputStream == null) {
        log.error("Unable to load template file at " + REST_RESOURCE_PATH + "/" + templateType.getFilename());
        throw new BaseTeamsException("message.error.template.file.not-read",
            "Unable to read template file " + templateType.getFilename());
      }

      // Same read as the SDK branch, but against the REST resource path.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
        contents = br.lines().collect(Collectors.joining(System.getProperty("line.separator")));
      } catch (IOException e) {
        log.error("Error while reading the file: " + e);
      }

    }

    // This single check covers an unrecognized type, a swallowed read error, and a file that is
    // empty or whitespace-only.
    if (StringUtils.isBlank(contents)) {
      throw new BaseTeamsException("message.error.template.file.not-read",
          "Empty template file " + templateType.getFilename());
    }

    TaskResult<String> result = new TaskResult<String>();
    result.setResultObject(contents);

    return result;
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    super.assertParameterNotNull("templateType", templateType);
  }

  private File getTemplateDirectory() throws BaseTeamsException {
    StringBuilder baseBuilder = new StringBuilder();
    // Look for the ear directory under TEAMS home
    String teamsHomeDir = SystemProperty.getTeamsHome();
    File rootEarDir = new File(teamsHomeDir, "ear");
    // The ear directory under TEAMS home takes priority; SOURCE_ROOT plus "/dev-staging" is used
    // only when it is absent and that root exists.
    if (rootEarDir.exists()) {
      baseBuilder.append(rootEarDir.getAbsolutePath());
    } else {
      // On dev environments, go based on the source root environment variable
      String sourceRootDir = System.getenv("SOURCE_ROOT");
      if ((sourceRootDir != null) && (new File(sourceRootDir).exists())) {
        baseBuilder.append(sourceRootDir + "/dev-staging");
      }
    }

    // An empty builder means neither base location was found.
    if (baseBuilder.length() == 0) {
      throw new BaseTeamsException("message.error.template.file.not-found",
          "Unable to locate base ear directory");
    }

    // For example, with TEAMS home /opt/teams on TomEE the path becomes
    // /opt/teams/ear/eldanex/otmmux/ux-html/locale/template/.
    if (AppServerInfo.isTomeeServer()) {
      baseBuilder.append(TOMEE_TEMPLATE_DIRECTORY);
    } else {
      baseBuilder.append(JBOSS_TEMPLATE_DIRECTORY);
    }

    baseBuilder.append("/");

    String templateDir = baseBuilder.toString();

    // Backslashes from Windows absolute paths are normalized so the whole path uses forward
    // slashes.
    templateDir = templateDir.replace("\\", "/");

    // The directory should already exist!
    File dirFile = new File(templateDir);
    // The directory is never created here; it has to exist already, or the lookup fails before any
    // template file is checked.
    if (!dirFile.exists()) {
      throw new BaseTeamsException("message.error.template.file.not-found",
          "Unable to locate base template directory");
    }

    return dirFile;
  }

}
