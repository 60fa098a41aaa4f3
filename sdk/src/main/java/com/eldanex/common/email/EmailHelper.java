package com.eldanex.common.email;

import java.util.ArrayList;
import java.util.Collections;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import evsara.admin.eventlog.email.EmailClient;
import evsara.admin.eventlog.email.EmailInfo;

/**
 * Sends email messages through the mail server of the COMMON/SERVER/EMAIL_SERVER setting.
 */
public class EmailHelper
{
	/**
	 * Sends the message (an HTML body when it starts with "&lt;", else plain text).
	 *
	 * @throws BaseTeamsException if no mail server is set, there are no recipients, or sending fails
	 */
	public void sendEmail(EmailMessage message) throws BaseTeamsException
	{
		String server = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "EMAIL_SERVER");
		if (server == null || server.trim().length() == 0)
		{
			throw new BaseTeamsException("message.error.common.email.no-server", "No mail server set (COMMON/SERVER/EMAIL_SERVER)");
		}
		if (message == null || message.getRecipientList() == null || message.getRecipientList().isEmpty())
		{
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "An email needs at least one recipient");
		}
		EmailInfo info = new EmailInfo(server.trim());
		info.setEmailFrom(message.getSender());
		info.setEmailSubject(message.getSubject());
		info.setDestEmails(new ArrayList<String>(message.getRecipientList()));
		String body = message.getBody() == null ? "" : message.getBody();
		info.setBodyText(body);
		info.setContentType(body.trim().startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
		EmailClient.sendMail(info, Collections.emptyList());
	}
}
