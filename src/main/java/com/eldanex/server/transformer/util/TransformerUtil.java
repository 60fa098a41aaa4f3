package com.eldanex.server.transformer.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.utils.EmailUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.email.EmailClient;
import evsara.admin.eventlog.email.EmailInfo;
import evsara.admin.eventlog.workflow.ConfigReader;

public class TransformerUtil {
	private final static Log log = LogFactory.getLog(TransformerUtil.class);
	
	/**
	 * Returns true if any export content type of the transformer matches one of the
	 * given content types, ignoring case.
	 */
	public static boolean matchContentTypes(TransformerInfoEntity infoEntity, String[] contentTypes){
		log.trace(">>>matchContentTypes");
		boolean doesMatch = false;
		// A null contentTypes array throws only when the transformer has at least one export
		// content type; otherwise the method returns false without touching it.
		Collection<String> entityContentTypes =  infoEntity.getTransformerInfo().getExportContentTypes();
		if( entityContentTypes != null && !entityContentTypes.isEmpty()){
			Iterator iterator = entityContentTypes.iterator();
			while ( iterator.hasNext()){
				String entityContentType = (String)iterator.next();
				for ( int i = 0; i < contentTypes.length; i++ ){
					String contentType = contentTypes[i];					
					// The loop keeps going after a match, so the result is true if any pair
					// matches; a null entry in contentTypes simply never matches.
					if ( entityContentType.equalsIgnoreCase(contentType) ){
						doesMatch = true;
					}
				}
			}
		}
		log.trace("<<<matchContentTypes");
		return doesMatch;
	}

	/** Placeholder of a transformer email template that the body goes into. */
	public static final String BODY_PLACEHOLDER = "$BODY";
	/** Placeholder of a transformer email template that the subject goes into. */
	public static final String SUBJECT_PLACEHOLDER = "$SUBJECT";

	/**
	 * Puts the body and subject into a transformer email template ($BODY, $SUBJECT; a null value
	 * becomes empty). A null template gives null.
	 */
	public static String replaceEmailPlaceHolders(String template, String body, String subject){
		if (template == null) {
			return null;
		}
		String result = template.replace(BODY_PLACEHOLDER, body == null ? "" : body);
		return result.replace(SUBJECT_PLACEHOLDER, subject == null ? "" : subject);
	}

	/**
	 * Sends a transformer email without blind copies.
	 *
	 * @see #sendEmail(TeamsIdentifier, String, String, String, String, String, String, String, String, ServerPluginResources)
	 */
	public static boolean sendEmail(TeamsIdentifier transformerInstanceId, String toAddress, String ccAddress,
			String fromAddress, String replyToAddress, String serverName, String body, String subject,
			ServerPluginResources resources){
		return sendEmail(transformerInstanceId, toAddress, ccAddress, null, fromAddress, replyToAddress,
				serverName, body, subject, resources);
	}

	/**
	 * Sends a transformer email. Addresses are separated by ";". The "to" recipients are grouped
	 * by their users' locales, and each group gets the transformer instance's template of its
	 * locale (transformer.ID.body) with the body and subject put in, or the plain body when there
	 * is no template; copies go with the first group only. The mail server is serverName, else
	 * COMMON/SERVER/EMAIL_SERVER; the sender is fromAddress, else COMMON/SERVER/ADMIN_EMAIL_ADDRESS.
	 * The mail carries no reply-to header (the mail client has none), so replyToAddress is only
	 * logged.
	 *
	 * @return true when every message was sent, false when there is no recipient, no mail server
	 *         or sending failed (the cause is logged)
	 */
	public static boolean sendEmail(TeamsIdentifier transformerInstanceId, String toAddress, String ccAddress,
			String bccAddress, String fromAddress, String replyToAddress, String serverName, String body,
			String subject, ServerPluginResources resources){
		log.trace(">>>sendEmail");
		List<String> toList = splitAddresses(toAddress);
		if (toList.isEmpty()) {
			log.error("Transformer email not sent: no To address.");
			return false;
		}
		String mailServer = StringUtils.isNotBlank(serverName) ? serverName.trim() : ConfigReader.getEmailServer();
		if (StringUtils.isBlank(mailServer)) {
			log.error("Transformer email not sent: no mail server (COMMON/SERVER/EMAIL_SERVER).");
			return false;
		}
		if (StringUtils.isBlank(fromAddress)) {
			fromAddress = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "ADMIN_EMAIL_ADDRESS");
		}
		if (StringUtils.isNotBlank(replyToAddress) && log.isDebugEnabled()) {
			log.debug("Reply-to address [" + replyToAddress + "] is not carried by the mail.");
		}

		Map<String, Set<String>> localeMap = EmailUtils.findLocaleForEmails(toList,
				new TaskRequest(resources == null ? null : resources.getStorageContext()),
				resources == null ? null : resources.getSecuritySession());
		boolean first = true;
		try {
			for (Map.Entry<String, Set<String>> entry : localeMap.entrySet()) {
				String content = null;
				if (transformerInstanceId != null) {
					content = replaceEmailPlaceHolders(
							ConfigReader.getTransformerEmailBody(transformerInstanceId.getId(), entry.getKey()), body, subject);
				}
				boolean html = StringUtils.isNotEmpty(content);
				if (!html) {
					content = body == null ? "" : body;
				}
				EmailInfo info = new EmailInfo(mailServer);
				info.setEmailFrom(fromAddress);
				info.setEmailSubject(subject);
				info.setDestEmails(new ArrayList<String>(entry.getValue()));
				if (first) {
					info.setEmailCCs(splitAddresses(ccAddress));
					info.setEmailBCCs(splitAddresses(bccAddress));
				}
				info.setBodyText(content);
				info.setContentType(html || content.trim().startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
				EmailClient.sendMail(info, Collections.<File>emptyList());
				first = false;
			}
		} catch (BaseTeamsException e) {
			log.error("Transformer email could not be sent to [" + toAddress + "].", e);
			return false;
		}
		log.trace("<<<sendEmail");
		return true;
	}

	/**
	 * Splits a ";"-separated address list, trimmed, blanks dropped; null gives an empty list.
	 */
	static List<String> splitAddresses(String addresses){
		List<String> list = new ArrayList<String>();
		if (addresses != null) {
			for (String address : addresses.split(";")) {
				if (StringUtils.isNotBlank(address)) {
					list.add(address.trim());
				}
			}
		}
		return list;
	}

}
