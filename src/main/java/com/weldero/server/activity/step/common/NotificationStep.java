/*
 * Sends the same subject and body as an HTML notification email to each recipient, one message per
 * recipient. Recipients come from a context variable that holds either a semicolon-separated
 * string or a list. Each entry is matched to a user by email address, then by user id, then by
 * login name, to choose the user's locale and stored email address. For each locale, the
 * notification message is loaded with a fallback to the default locale and then "en_US", and it is
 * cached in a map for the rest of the run. The title and footer from that message and the step's
 * body fill the default template before sending.
 */
package com.weldero.server.activity.step.common;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.email.EmailHelper;
import com.eldanex.common.email.EmailMessage;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationHelper;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.notifications.services.OtmmNotificationServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.user.task.RetrieveUsersByEmailAddress;
import com.eldanex.server.user.task.RetrieveUsersTask;
import com.eldanex.system.LocaleBundle;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(NotificationStep.class);

    private static final String TO = "emailTo";
    private static final String FROM = "emailFrom";
    private static final String SUBJECT = "emailSubject";
    private static final String BODY = "emailBody";

    /**
     * Initialize properties
     *
     * @param actionProperties
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // All four inputs are required. The From field is a single-line text input; the other
        // three are multi-line.
        actionProperties.add(new ActionProperty(TO, "Specify the email addresses of the recipients. Separate multiple addresses with a semicolon (;).", "To", true, DisplayType.MULTI_TEXT, null, PropertyType.INPUT));
        actionProperties.add(new ActionProperty(FROM, "Specify the email address of the sender.", "From", true, DisplayType.TEXT, null, PropertyType.INPUT));
        actionProperties.add(new ActionProperty(SUBJECT, "Specify the email subject.", "Subject", true, DisplayType.MULTI_TEXT, null, PropertyType.INPUT));
        actionProperties.add(new ActionProperty(BODY, "Specify the email body.", "Body", true, DisplayType.MULTI_TEXT, null, PropertyType.INPUT));
    }

    /**
     * executeBaseStep method
     *
     * @param jobData
     * @param jobContext
     * @param securitySession
     * @return StepStatus - Execution status
     * @throws BaseTeamsException
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep()");

        String toAddressesStr = getBeanProperties().get(TO);
        String fromAddressStr = getBeanProperties().get(FROM);
        String subjectStr = getBeanProperties().get(SUBJECT);
        String bodyStr = getBeanProperties().get(BODY);

        // The To and From property values are resolved as context references. Subject and body are
        // instead parsed as expressions, so they can mix literal text with context values.
        Object toAddressesObject = getDataFromContext(toAddressesStr, jobContext);
        Object fromAddressObject = getDataFromContext(fromAddressStr, jobContext);

        subjectStr = (String) ActivityUtils.parseExpression(subjectStr, jobContext);
        bodyStr = (String) ActivityUtils.parseExpression(bodyStr, jobContext);

        List<String> toAddresses = new ArrayList();
        // This call throws NullPointerException when the sender reference resolves to null, so a
        // From value must always resolve.
        String fromAddress = fromAddressObject.toString();

        if (toAddressesObject instanceof String) {
            // String.split drops trailing empty entries and does not trim, so "a@x;b@x;" yields
            // exactly two recipients, "a@x" and "b@x".
            String[] toAddressesArray = toAddressesObject.toString().split(";");
            for (String toAddress : toAddressesArray) {
                toAddresses.add(toAddress);
            }
        } else if (toAddressesObject instanceof ListContextWrapper){
            ListContextWrapper listContextWrapper = (ListContextWrapper) toAddressesObject;

            List<?> listData = listContextWrapper.getListData();

            for (Object data : listData) {
                if(data instanceof UserIdentifier){
                    toAddresses.add(((UserIdentifier)data).asString());
                }else{
                    toAddresses.add(data.toString());
                }
            }
        }

        // This overrides the earlier toString result only for UserIdentifier, whose asString form
        // is used as the sender address.
        if(fromAddressObject instanceof String){
            fromAddress = fromAddressObject.toString();
        } else if(fromAddressObject instanceof UserIdentifier){
            fromAddress = ((UserIdentifier)fromAddressObject).asString();
        }

        // With no recipients the step sends nothing but still reports COMPLETED.
        if(toAddresses.size() > 0){
            String defaultLocale = OtmmNotificationHelper.getDefaultLocale(securitySession);
            TaskResult<List<TeamsUser>> taskResult = null;
            Map<String, OtmmNotificationMessage> localeToNotification = new HashMap<String, OtmmNotificationMessage>();

            for (String toAddress : toAddresses){

                TeamsUser teamsUser = null;

                // Lookups run in order and stop at the first non-empty result, taking its first
                // user. An entry can therefore be an email address, a user id or a login name.
                RetrieveUsersByEmailAddress retrieveUsersByEmailAddress = new RetrieveUsersByEmailAddress(toAddress);
                taskResult = retrieveUsersByEmailAddress.execute(getTaskRequest(), securitySession);

                if (taskResult != null) {
                    List<TeamsUser> teamsUsers = taskResult.getResultObject();
                    if (teamsUsers != null && teamsUsers.size() > 0) {
                        teamsUser = teamsUsers.get(0);
                    }
                }

                if(teamsUser == null) {
                    UserCriteria criteria = new UserCriteria();
                    criteria.setUserId(new UserIdentifier(toAddress));

                    RetrieveUsersTask retrieveUsersTask = new RetrieveUsersTask(criteria);

                    taskResult = retrieveUsersTask.execute(getTaskRequest(), securitySession);

                    if (taskResult != null) {
                        List<TeamsUser> teamsUsers = taskResult.getResultObject();
                        if (teamsUsers != null && teamsUsers.size() > 0) {
                            teamsUser = teamsUsers.get(0);
                        }
                    }

                    if (teamsUser == null) {
                        criteria = new UserCriteria();
                        criteria.setLoginName(toAddress);
                        retrieveUsersTask = new RetrieveUsersTask(criteria);
                        taskResult = retrieveUsersTask.execute(getTaskRequest(), securitySession);

                        if (taskResult != null) {
                            List<TeamsUser> teamsUsers = taskResult.getResultObject();
                            if (teamsUsers != null && teamsUsers.size() > 0) {
                                teamsUser = teamsUsers.get(0);
                            }
                        }
                    }
                }

                String locale = null;

                if (teamsUser != null) {
                    RetrieveLocaleForUserTask retrieveLocaleForUserTask = new RetrieveLocaleForUserTask(teamsUser.getUserId());
                    // The locale task's result is dereferenced directly, so a user who is found
                    // must have a locale bundle.
                    LocaleBundle localeBundle = retrieveLocaleForUserTask.execute(getTaskRequest(), securitySession).getResultObject();
                    locale = localeBundle.getLocaleString();

                    // The user's stored email replaces the raw entry, so an entry given as a user
                    // id or login name is still delivered to a real address. Unmatched entries are
                    // sent to as written.
                    if (teamsUser.getEmailAddress() != null) {
                        toAddress = teamsUser.getEmailAddress();
                    }
                }

                if (locale == null) {
                    locale = defaultLocale;
                }

                // The cache lets many recipients who share a locale trigger a single message
                // retrieval.
                OtmmNotificationMessage otmmNotificationMessage = localeToNotification.get(locale);

                if (otmmNotificationMessage == null) {
                    otmmNotificationMessage = OtmmNotificationServices.getInstance().retrieveNotificationMessage(new TeamsIdentifier("1"), new TeamsIdentifier("1"), locale, securitySession);

                    if (otmmNotificationMessage == null) {
                        //Try with default locale
                        otmmNotificationMessage = OtmmNotificationServices.getInstance().retrieveNotificationMessage(new TeamsIdentifier("1"), new TeamsIdentifier("1"), defaultLocale, securitySession);
                    }

                    if (otmmNotificationMessage == null) {
                        //Try with fallback locale
                        otmmNotificationMessage = OtmmNotificationServices.getInstance().retrieveNotificationMessage(new TeamsIdentifier("1"), new TeamsIdentifier("1"), "en_US", securitySession);
                    }

                    // Throwing here stops the loop partway through, so recipients earlier in the
                    // list have already been emailed.
                    if (otmmNotificationMessage == null) {
                        throw new BaseTeamsException("message.error.invalid-notification-email", "The notification could not be found with the given locale, default locale and the fallback locale.");
                    }

                    // The message is stored under the locale it reports. If that locale differs
                    // from the one requested, as after a fallback, a later recipient with the same
                    // requested locale repeats the retrieval chain.
                    localeToNotification.put(otmmNotificationMessage.getLocale(), otmmNotificationMessage);
                }

                // The template is fetched on every iteration because replaceTokens returns a
                // filled copy assigned back to the same variable. Reusing it would leave no tokens
                // for the next recipient.
                String template = OtmmNotificationServices.getInstance().retrieveDefaultNotificationTemplate(securitySession).getContent();

                // A non-empty custom title takes precedence over the standard title, and an empty
                // string is the last resort so replaceTokens never receives null. The footer
                // follows the same rule.
                String titleStr = otmmNotificationMessage.getCustomTitle();
                if (titleStr == null || titleStr.isEmpty()) {
                    titleStr = otmmNotificationMessage.getTitle();
                    if (titleStr == null) {
                        titleStr = "";
                    }
                }

                String footerStr = otmmNotificationMessage.getCustomFooter();
                if (footerStr == null || footerStr.isEmpty()) {
                    footerStr = otmmNotificationMessage.getFooter();
                    if (footerStr == null) {
                        footerStr = "";
                    }
                }

                String webClientURL = TeamsConstants.getBaseWebApplicationsUrl() + "/otmm/ux-html";

                // Subject and body are the same for every recipient; only the title, footer and
                // template vary with the locale.
                template = OtmmNotificationHelper.replaceTokens(template, webClientURL, titleStr, bodyStr, footerStr);

                EmailMessage message = new EmailMessage();
                message.setSender(fromAddress);
                message.setSubject(subjectStr);
                message.setBody(template);

                // Each message has a single recipient so that each person receives their own
                // locale's wording and never sees the other recipients' addresses.
                List<String> recipient = new ArrayList<>();

                recipient.add(toAddress);

                message.setRecipientList(recipient);

                EmailHelper emailHelper = new EmailHelper();
                emailHelper.sendEmail(message);

                // Only the final delivered address is logged, which may differ from the entry
                // given in the step's To property.
                log.debug("Sent email notification to - " + toAddress + " successfully.");
            }
        }

        log.trace("<<executeBaseStep()");
        return StepStatus.COMPLETED;
    }
}
