/*
 * Works out the current user's locale and loads the matching LocaleBundle from the application
 * locale file. executeTask runs RetrieveUserPreferencesByIdTask for a single preference ID, parses
 * the stored value as XML, and getLocaleTokens walks that tree to collect at most one locale
 * string. When no value comes back for the preference, or the XML holds no PREFERENCE_VALUE
 * element, the configured default locale is used instead. Parse failures are rethrown as
 * BaseTeamsException.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesByIdTask;
import com.eldanex.system.LocaleBundle;
import com.eldanex.system.SystemServiceConstants;
import com.eldanex.system.util.SystemServiceUtil;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class RetrieveLocaleForUserTask extends TeamsTask<LocaleBundle>
{

    private static final Log log = LogFactory.getLog(RetrieveLocaleForUserTask.class);
    /**
     * Package-private ID of the user preference that is read. The no-arg constructor sets it to
     * the system-locale preference, and validateRequestAndParameters asserts it is not null.
     */
    TeamsIdentifier preferenceId;

    public RetrieveLocaleForUserTask()
    {
        preferenceId = new TeamsIdentifier("ELDANEX.PREFERENCE.GENERAL.SYSTEM_LOCALE");
    }

    /**
     * Lets callers read a different preference. A null ID is caught by the not-null assertion in
     * validateRequestAndParameters.
     */
    public RetrieveLocaleForUserTask(TeamsIdentifier preferenceId)
    {
        this.preferenceId = preferenceId;
    }

    /**
     * Validate the task parameters.
     *
     * @param request the task request
     * @param session the security session
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          In the event of an exception
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull(" Preference Id ", preferenceId);

    }

    /**
     * Executes the task
     *
     * @param request the task request
     * @param session the security session
     * @return TaskResult
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
        preferenceIdList.add(preferenceId);

        // The nested task is built for the session's user with a one-element ID list and run with
        // this task's own request and session. Its result object is cast to a map from preference
        // ID to value.
        RetrieveUserPreferencesByIdTask prefTask = new RetrieveUserPreferencesByIdTask(session.getUserId(), preferenceIdList);
        Map<TeamsIdentifier, UserPreferenceValue> map =
                (Map<TeamsIdentifier, UserPreferenceValue>) prefTask.execute(request, session).getResultObject();
        // here locale will be preference value attribute of the first node.
        List<String> localeTokens = new ArrayList<String>();
        String localeString;
        // A missing key means no value came back for this preference. The default is then read
        // from the COMMON/CLIENT preferences under DEFAULT_LOCALE, and any configuration variables
        // in it are expanded.
        if (map.get(preferenceId) == null)
        {
            // No locale preference is set for the user, set the default
            log.info(" No locale preference set for user. Using the default locale ");
            localeString = ConfigurationUtil.expandConfigVariables(
                    Preferences.getPreference("COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE));
        }
        else
        {
            String prefValue = map.get(preferenceId).getValue();
            try
            {
                // The builder is non-validating. The preference value is parsed as a whole XML
                // document, so it must have exactly one root element.
                SAXBuilder builder = new SAXBuilder(false);
                // Do not resolve external entities or DTDs from the preference XML
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Element rootElement = builder.build(
                        new InputSource(new StringReader(prefValue))).getRootElement();

                // Only the root's children are inspected, never the root itself, so the root
                // element's name does not matter.
                getLocaleTokens(rootElement, localeTokens);

            }
            catch (JDOMException e)
            {
                throw new BaseTeamsException("message.error.userpreference.parse.xml",
                        "Error occured while parsing the User Preference XML", e);
            }
            catch (IOException e)
            {
                throw new BaseTeamsException("message.error.userpreference.parse.xml",
                        "Error occured while parsing the User Preference XML", e);
            }

            // XML with no PREFERENCE_VALUE reachable through PREFERENCE_ELEMENT nesting falls back
            // to the same default as a missing preference.
            if (localeTokens.size() == 0)
            {
                log.info(" No locale preference set for user. Using the default locale ");
                localeString = ConfigurationUtil.expandConfigVariables(
                        Preferences.getPreference("COMMON", "CLIENT", SystemServiceConstants.DEFAULT_LOCALE));
            }
            else
            {
                localeString = localeTokens.get(0);
            }
        }

        LocaleBundle localeBundle = SystemServiceUtil.getLocaleBundle(localeString,
                SystemServiceConstants.APPLICATION_LOCALE_FILE);

        TaskResult result = new TaskResult();
        result.setResultObject(localeBundle);
        return result;
    }

    /**
     * Walks the tree depth-first. It descends into each child named PREFERENCE_ELEMENT and records
     * the VALUE attribute of each child named PREFERENCE_VALUE, matching names without regard to
     * case and skipping all other children. Only the first value is kept and later ones are logged
     * and dropped. For example, a root holding one PREFERENCE_ELEMENT whose two PREFERENCE_VALUE
     * children carry en_US and fr_FR yields [en_US] plus one warning for fr_FR.
     */
    private void getLocaleTokens(Element rootElement, List<String> localeTokens)
    {
        for (Object chidElement : rootElement.getChildren())
        {
            // getChildren returns an untyped list here, hence the instanceof check before the
            // cast.
            if (chidElement instanceof Element)
            {
                Element childNode = (Element) chidElement;
                if (childNode.getName().equalsIgnoreCase("PREFERENCE_ELEMENT"))
                {
                    getLocaleTokens(childNode, localeTokens);
                }
                if (childNode.getName().equalsIgnoreCase("PREFERENCE_VALUE"))
                {
                    String value = childNode.getAttributeValue("VALUE");
                    if (localeTokens.size() < 1)
                    {
                        localeTokens.add(value);
                    }
                    else
                    {
                        log.warn("Ignoring local string " + value + " from preference, since user can have only one locale ");
                    }
                }
            }
        }
    }
}
