/*
 * Rewrites transformer argument values in place when they hold placeholder tokens. A value is
 * treated as a token when it is exactly {user.email} or any text wrapped in braces. {user.email}
 * becomes the session user's e-mail address, or the admin address preference when none is found.
 * Any other braced value is split into three dot-separated parts, looked up as a system setting,
 * and then passed through configuration variable expansion.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformerInstanceUtils {

  /**
   * Used only to report braced values that cannot be parsed as a setting lookup.
   */
  private static final Log log = LogFactory.getLog(TransformerInstanceUtils.class);

   /**
   * Replaces defaultValues with {user.email} token with users email;
   * also replace system setting values with {} tokens
   */
  public static void replaceTokensInDefaultValues(TaskRequest request,
      SecuritySession session, List<TransformerInstanceValue> args) throws BaseTeamsException {
    // A null list is a no-op; each element is updated in place through replaceToken.
    if (args != null) {
      for (TransformerInstanceValue transformerArgument : args) {
        String value = transformerArgument.getValue();
        replaceToken(request, session, transformerArgument, value);
      }
    }
  }

  public static void replaceToken(TaskRequest request,
      SecuritySession session, TransformerInstanceValue transformerArgument, String value)  throws BaseTeamsException {
    // Non-token values keep their original value, but a token's value is replaced even when
    // getTemplateValue returns null.
    if (checkIsTemplateValue(value)) {
        transformerArgument.setValue( getTemplateValue(request, session, value) );
    }
  }

  public static boolean checkIsTemplateValue(String value) {
    // see if this is the {user.email}, or {...} special values
    boolean isTemplateValue = false;
    if ( null != value
        && (value.equals("{user.email}")
            || ((value.startsWith("{") && value.endsWith("}"))) )) {
      isTemplateValue = true;
    }
    return isTemplateValue;
  }

  public static String getTemplateValue(TaskRequest request,
      SecuritySession session, String value)  throws BaseTeamsException {
    String templateValue = null;
    if ( null != value ) {
      if ( value.equals("{user.email}")) {
        RetrieveTeamsUsersTask userTask = new RetrieveTeamsUsersTask(new UserIdentifier[]{session.getUserId()});
        // The lookup is made for the single id of the current session user, so only the first
        // element of the result is read.
        TaskResult<TeamsUser[]> result = userTask.execute(request, session);
        // an array will come back but there should only be one
        if ( null != result.getResultObject()
            && result.getResultObject().length > 0) {
          templateValue = result.getResultObject()[0].getEmailAddress();
        }
        // fall back to the admin e-mail address
        if (StringUtils.isEmpty(templateValue)) {
          templateValue = Preferences.getPreference("COMMON",
              "SERVER", "ADMIN_EMAIL_ADDRESS");
        }
      } else if ( value.startsWith("{") && value.endsWith("}")){
        // For example "{EXPORT.SERVER.NAME}" is looked up with component EXPORT, key SERVER and
        // name NAME.
        String tresourceValue = getTresourceValue(value);
        tresourceValue = ConfigurationUtil.expandConfigVariables(tresourceValue);
        templateValue = tresourceValue;
      }
    }
    return templateValue;
  }

  protected static String getTresourceValue(String defaultValue) {
    String result = defaultValue;
    try {
      if (defaultValue != null && defaultValue.startsWith("{") && defaultValue.endsWith("}")) {
        String stripBrackets = defaultValue.substring(1, defaultValue.length() - 1);
        StringTokenizer stringTokenizer
            = new StringTokenizer(stripBrackets, ".", false);
        // With fewer than three tokens nextToken throws, which the catch below handles; tokens
        // after the third are ignored.
        String component = stringTokenizer.nextToken();
        String key = stringTokenizer.nextToken();
        String name = stringTokenizer.nextToken();
        result = SystemSettingTaskHelper
          .getSystemSetting(component, key, name);
      }
    }
    catch (RuntimeException e) {
      // The result still holds the raw braced text, so the caller expands and returns that
      // unchanged token.
      log.error("Unable to parse replacement token: " + defaultValue + " the raw value will be used.", e);
    }
    return result;
  }
}
