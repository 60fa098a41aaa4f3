/*
 * Saves an optional header logo into a per-location folder under the branding directory, then
 * stores a new notification template for the given id, built from the stored template named
 * "Template". Placeholders in the content are replaced with values from the token map. Byte values
 * are decoded with the platform default charset, sizes get a "px" suffix, and colours are inserted
 * as given. The logo URL starts as a default path and is swapped for the uploaded logo's path when
 * both the image and its name are present. Placeholders whose token is absent from the map stay in
 * the content.
 */
package com.eldanex.server.branding.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadNotificationBrandingTemplateTask extends TeamsTask<TeamsIdentifier> {
	
	private static final Log log = LogFactory.getLog(UploadNotificationBrandingTemplateTask.class);

	/**
	 * Keyed by token name. Most values are text such as a size or a colour, but the logo token
	 * holds raw image bytes.
	 */
	private Map<String,byte[]> brandNotificationConfigurations;
	private String templateName;
	private String location;
	/**
	 * Identifier that the new template is stored under.
	 */
	private TeamsIdentifier id;

	public UploadNotificationBrandingTemplateTask(Map<String,byte[]> brandNotificationConfigurations,String templateName,String location, TeamsIdentifier id){
		this.brandNotificationConfigurations = brandNotificationConfigurations;
		this.templateName = templateName;
		this.location = location;
		this.id = id;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the map itself must be non-null; every entry inside it is optional.
		super.assertParameterNotNull("brandNotificationConfigurations", this.brandNotificationConfigurations);
		super.assertParameterNotNull("templateName", this.templateName);
		super.assertParameterNotNull("id", this.id);
		super.assertParameterNotNull("location", this.location);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Folder for this location's files; its path also feeds the logo URL built below.
		File brandLocationDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(AdminImportUtils.getBrandingDirectory()), FilenameConflictUtils.validateFilenameForPathTraversal(this.location));
		
		try{
			if(!brandLocationDir.exists()){
				// mkdir creates only this last folder level.
				brandLocationDir.mkdir();
			}
			// The logo is written only when image bytes are present. If its name entry is missing,
			// decoding the null name throws a NullPointerException, which the catch below turns
			// into a BaseTeamsException.
			if(this.brandNotificationConfigurations.get("notificationHeaderLogoImageToken") != null ){
				File headerLogoImgFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(brandLocationDir), 
						FilenameConflictUtils.validateFilenameForPathTraversal(new String(this.brandNotificationConfigurations.get("notificationHeaderLogoImageNameToken"))));
				FileUtils.writeByteArrayToFile(headerLogoImgFile, this.brandNotificationConfigurations.get("notificationHeaderLogoImageToken"));
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			throw new BaseTeamsException("ComponentMsg65541", e.getMessage());
		}
		
		// The stored template named "Template" in the request's storage context is the base. Its
		// content is edited as a string, and no setter is called on the base template itself.
		OtmmNotificationTemplate template = OtmmNotificationStorageManager.getInstance().retrieveNotificationTemplateByName("Template", request.getStorageContext());
		OtmmNotificationTemplate newTemplate = new OtmmNotificationTemplate();
		String templateContent = template.getContent();

		String defaultLogoUrl =  "$TEAMS_WEBSERVER_URL/otmm/ux-html/style/img/header/otmm_header_logo_412x32.png";
		// The logo placeholder is filled with the default URL before the loop, so the logo branch
		// below has to match and replace that full URL string rather than the placeholder.
		templateContent = templateContent.replace("$EMAIL_HEADER_LOGO_URL", defaultLogoUrl);
		Map<String, byte[]> notificationBrandConfigurations = this.brandNotificationConfigurations;
		// Each key picks one branch, and keys not listed here are ignored. String.replace swaps
		// every occurrence of the placeholder.
		for(String brandNotificationToken: notificationBrandConfigurations.keySet()){
			if(brandNotificationToken.contentEquals("notificationHeaderHeightToken")){
				// A value whose bytes read "40" becomes "40px".
				templateContent = templateContent.replace("$EMAIL_HEADER_HEIGHT", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))+"px"));
			}else if(brandNotificationToken.contentEquals("notificationHeaderBorderWidthToken")){
				templateContent = templateContent.replace("$EMAIL_HEADER_BORDER_WIDTH", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))+"px"));
			}else if(brandNotificationToken.contentEquals("notificationHeaderBorderColorToken")){
				// Colour values get no unit suffix.
				templateContent = templateContent.replace("$EMAIL_HEADER_BORDER_COLOR", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))));
			}else if(brandNotificationToken.contentEquals("notificationHeaderBgColorToken")){
				templateContent = templateContent.replace("$EMAIL_HEADER_BG_COLOR", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))));
			}else if(brandNotificationToken.contentEquals("notificationHeaderLogoImageToken")){
				if(notificationBrandConfigurations.get("notificationHeaderLogoImageNameToken") != null){
					// The URL path is cut from the first "branding" in the folder path and joined
					// with File.separator. For folder /srv/ux-html/branding/acme and logo name
					// logo.png on a "/" platform, this gives
					// $TEAMS_WEBSERVER_URL/otmm/ux-html/branding/acme/logo.png.
					templateContent = templateContent.replace(defaultLogoUrl,
							"$TEAMS_WEBSERVER_URL/otmm/ux-html" + File.separator + brandLocationDir.toString().substring(brandLocationDir.toString().indexOf("branding")) 
							+ File.separator + new String(notificationBrandConfigurations.get("notificationHeaderLogoImageNameToken")));
				}
			}else if(brandNotificationToken.contentEquals("notificationHeaderLogoWidthToken")){
				templateContent = templateContent.replace("$EMAIL_HEADER_LOGO_WIDTH", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))+"px"));
			}else if(brandNotificationToken.contentEquals("notificationHeaderLogoHeightToken")){
				templateContent = templateContent.replace("$EMAIL_HEADER_LOGO_HEIGHT", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))+"px"));
			}else if(brandNotificationToken.contentEquals("notificationTitleTextColorToken")){
				templateContent = templateContent.replace("$EMAIL_TITLE_FONT_COLOR", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))));
			}else if(brandNotificationToken.contentEquals("notificationTitleBgColorToken")){
				templateContent = templateContent.replace("$EMAIL_TITLE_BG_COLOR", 
						(new String(notificationBrandConfigurations.get(brandNotificationToken))));
			}else if(brandNotificationToken.contentEquals("notificationBodyBorderWidthToken")){
				templateContent = templateContent.replace("$EMAIL_BORDER_WIDTH",
						(new String(notificationBrandConfigurations.get(brandNotificationToken))+"px"));
			}else if(brandNotificationToken.contentEquals("notificationBodyBorderColorToken")){
				templateContent = templateContent.replace("$EMAIL_BORDER_COLOR",
						(new String(notificationBrandConfigurations.get(brandNotificationToken))));
			}else if(brandNotificationToken.contentEquals("notificationFooterBorderWidthToken")){
				templateContent = templateContent.replace("$EMAIL_FOOTER_BORDER_WIDTH",
						(new String(notificationBrandConfigurations.get(brandNotificationToken))+"px"));
			}else if(brandNotificationToken.contentEquals("notificationFooterBorderColorToken")){
				templateContent = templateContent.replace("$EMAIL_FOOTER_BORDER_COLOR",
						(new String(notificationBrandConfigurations.get(brandNotificationToken))));
			}else if(brandNotificationToken.contentEquals("notificationFooterBorderBgColorToken")){
				templateContent = templateContent.replace("$EMAIL_FOOTER_BG_COLOR",
						(new String(notificationBrandConfigurations.get(brandNotificationToken))));
			}
		}
		
		// The new template takes its name from this task but copies the id, editability and
		// description from the base template before being created for this.id.
		newTemplate.setName(this.templateName);
		newTemplate.setId(template.getId());
		newTemplate.setEditable(template.isEditable());
		newTemplate.setDescription(template.getDescription());
		newTemplate.setContent(templateContent);
		OtmmNotificationStorageManager.getInstance().createNotificationTemplate(this.id, newTemplate, request.getStorageContext());
		return new TaskResult<>();
	}
}
