/*
 * Stores an export URL record for a list of assets and returns a link string ending in the stored
 * record's id, optionally emailing that link. executeTask first copies the delivery template's
 * argument values into transformerValueMap and exportURL through constructExportURL. It then
 * refuses the export when assets sit in private containers and any recipient differs from the
 * current user's own email address. After that it adds the assets, persists the record and builds
 * the URL. sendEmailUrl later reads the same map to fill the export transformer's arguments, so
 * constructExportURL must run first.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportURLGeneratorImpl;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportURL;
import com.eldanex.export.ExportURLAssets;
import com.eldanex.export.interfaces.AssetURLGenerator;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.export.entity.ExportURLStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveExportURLTask extends BaseExportListTask
{
	private static final Log log = LogFactory.getLog(SaveExportListTask.class);

	private ExportURL exportURL = null;
	private DeliveryTemplate DeliveryTemplate = null;
	List<AssetIdentifier> assetIds = null;
	/**
	 * Maps a template argument number to its value. When an argument number repeats, the later
	 * value wins. Keys 3, 5, 6, 7 and 8 feed the exportURL fields, key 10 overrides the URL
	 * prefix, and sendEmailUrl copies other keys into transformer arguments.
	 */
	private Map<Integer,String> transformerValueMap = new HashMap<Integer,String>();
	private boolean isSendURLAsEmail = false;
	private AssetURLGenerator assetURLGenerator = null;

	public SaveExportURLTask(DeliveryTemplate DeliveryTemplate, List<AssetIdentifier> assetIds, boolean isSendURLAsEmail, AssetURLGenerator assetURLGenerator)
	{
		this.DeliveryTemplate = DeliveryTemplate;
		this.assetIds = assetIds;
		this.exportURL = new ExportURL();
		this.isSendURLAsEmail = isSendURLAsEmail;
		this.assetURLGenerator = assetURLGenerator;
	}

	/**
	 * Rejects a null template or a null asset list before executeTask runs; an empty asset list
	 * passes.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>>ValidateRequestAndParameters");

		if(this.exportURL == null)
		{
			throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "ExportURL cannot be null.");
		}
		if(this.DeliveryTemplate == null)
		{
			throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "DeliveryTemplate cannot be null.");
		}
		if(this.assetIds == null)
		{
			throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "AssetIDs cannot be null.");
		}

		log.trace("<<<ValidateRequestAndParameters");
	}

	
	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>Execute");
		ContainerStorageManager containerStorageManager = (ContainerStorageManager.getInstance());
		// A null or empty result means no asset is in a private container, so the recipient check
		// below is skipped.
		List<String> privateFolderIdsList = containerStorageManager.getPrivateContainersBasedOnAssetIds(assetIds, request.getStorageContext(), session);

		constructExportURL(this.DeliveryTemplate);

		// Check if export operation is allowed or not
		if (privateFolderIdsList != null && privateFolderIdsList.size() > 0 && (StringUtils.isNotEmpty(exportURL.getToAddress()) || StringUtils.isNotEmpty(exportURL.getCcAddress()))) {
			UserIdentifier[] users = new UserIdentifier[] { session.getUserId() };
			RetrieveTeamsUsersTask retrieveTeamsUsersTask = new RetrieveTeamsUsersTask(users);
			TaskResult<TeamsUser[]> retrieveTeamsUsersTaskResult = retrieveTeamsUsersTask.execute(request, session);
			TeamsUser[] usersInfo = retrieveTeamsUsersTaskResult.getResultObject();
			// If the current user cannot be retrieved, the recipient check is skipped and the
			// export continues.
			TeamsUser loggedInUserInfo = (usersInfo != null) ? usersInfo[0] : null;
			if (loggedInUserInfo != null) {
				String loggedInUserEmailAddress = loggedInUserInfo.getEmailAddress();
				List<String> toAddressList = new ArrayList<String>();
				// The to- and CC-addresses are split on ';' and blank entries are dropped. For example, "
				// a@x; ;b@x " gives [a@x, b@x]. Any entry other than the user's own address blocks
				// the export.
				for (String toAddress : (StringUtils.defaultString(exportURL.getToAddress()) + ";" + StringUtils.defaultString(exportURL.getCcAddress())).trim().split(";")) {
					if (!toAddress.trim().isEmpty()) {
						toAddressList.add(toAddress.trim());
					}
				}
				String[] toAddresses = toAddressList.toArray(new String[toAddressList.size()]);
				boolean invalidToAddressGiven = false;
				for (String toAddress : toAddresses) {
					// The comparison is exact and case-sensitive: with the user's address "a@x", a
					// recipient "A@x" blocks the export.
					if (!toAddress.equals(loggedInUserEmailAddress)) {
						invalidToAddressGiven = true;
						break;
					}
				}
				if (invalidToAddressGiven) {
					log.error("Export operation not allowed as exported asset list contains user's private folders. Private folder Ids:  " + Arrays.toString(privateFolderIdsList.toArray(new String[] {})));
					throw new BaseTeamsException("message.error.export.invalid-destination-email-address", "Export operation not allowed as exported asset list contains user's private folders.");
				}
			}
		}
		
		// One ExportURLAssets entry is added per id, in list order, with duplicates kept.
		addAssetsToExportURL(this.assetIds);

		exportURL.setCreatedDate(Calendar.getInstance().getTime());

		ExportURLStorageManager elStoreMgr = ExportURLStorageManager.getInstance();
		StorageContext context = request.getStorageContext();

		// The identifier returned by the store is appended to the URL prefix further down.
		TeamsIdentifier identifier = elStoreMgr.createExportURL(exportURL, context, session);

		String urlString = null;
		try 
		{
			// The prefix is chosen in this order: template argument 10 if non-empty, then the
			// generator given to the constructor, then a class named by the
			// EXPORT/SERVER/EMAIL_URL_GENERATOR_IMPL system setting created by reflection, and
			// otherwise AssetExportURLGeneratorImpl. The resolved generator is kept in the field.
			if(this.transformerValueMap != null && StringUtils.isNotEmpty(this.transformerValueMap.get(10)))
			{
				urlString = this.transformerValueMap.get(10);
			}
			else
			{
				if(assetURLGenerator != null)
				{
					urlString = assetURLGenerator.createURL();
				}
				else
				{
					String assetURLGeneratorClassName = SystemSettingTaskHelper.getSystemSetting("EXPORT","SERVER","EMAIL_URL_GENERATOR_IMPL" );
					if(StringUtils.isNotEmpty(assetURLGeneratorClassName))
					{
						assetURLGenerator = (AssetURLGenerator)Class.forName(assetURLGeneratorClassName).newInstance();
					}
					else
					{
						assetURLGenerator = new AssetExportURLGeneratorImpl();
					}
					urlString = assetURLGenerator.createURL();				
				}
			}
		}
		catch (Exception ex) 
		{
			// Any failure, including a class that cannot be loaded or cast, is rethrown with only
			// the cause's message.
			throw new BaseTeamsException("INVALID EMAIL URL GENERATOR",ex.getMessage());
		}
		// For example, a prefix "P/" and a stored id "42" give "P/42", which is both the task
		// result and the link that gets emailed.
		urlString +=identifier.getTeamsId();

		if(this.isSendURLAsEmail)
		{
			sendEmailUrl(request, session, urlString);
		}
		TaskResult<String> result = new TaskResult<String>();
		result.setResultObject(urlString);

		log.trace("<<<Execute");
		return result;
	}

	/**
	 * Argument 3 sets the to-address, 5 the CC, 6 the reply-to, 7 the subject and 8 the body. Any
	 * missing number leaves that field null.
	 */
	private void constructExportURL(DeliveryTemplate deliveryTemplate)
	{
		for(TransformerInstanceValue value : deliveryTemplate.getAttributeValues())
		{
			transformerValueMap.put(value.getArgumentNumber(), value.getValue());
		}
		this.exportURL.setToAddress(transformerValueMap.get(3));
		this.exportURL.setCcAddress(transformerValueMap.get(5));
		this.exportURL.setReplyTo(transformerValueMap.get(6));
		this.exportURL.setSubject(transformerValueMap.get(7));
		this.exportURL.setBody(transformerValueMap.get(8));

	}

	private void addAssetsToExportURL(List<AssetIdentifier> assetIds)
	{
		ExportURLAssets expURLAsset = new ExportURLAssets();
		for(AssetIdentifier assetId : assetIds)
		{
			expURLAsset = new ExportURLAssets();
			expURLAsset.setUoiId(assetId.asString());
			this.exportURL.addElement(expURLAsset);
		}
	}

	/**
	 * Loads the template's export transformer with the mode check disabled and rewrites each
	 * argument's default value before running it. Argument 8 becomes the URL, a blank line, then
	 * the template body: URL "U" and body "Hi" give "U\n\nHi". Argument 9 is replaced only by a
	 * non-empty template value. Argument 4 keeps its default but must not be blank. Every other
	 * argument takes the template value, which may be null.
	 */
	private void sendEmailUrl(TaskRequest request, SecuritySession session, String exportURL) throws BaseTeamsException {
		RetrieveTransformerInfoEntityTask retrieveTransformerTask = new RetrieveTransformerInfoEntityTask(this.DeliveryTemplate.getTransformerId(), TransformerConstants.TRANSFORMER_MODE.EXPORT);
		retrieveTransformerTask.setIgnoreModeCheck(true);
		TaskResult<TransformerInfoEntity> result = retrieveTransformerTask.execute(request, session);
		TransformerInfoEntity transformerInfoEntity = result.getResultObject();
		List<TransformerArgument> transformerArguments = transformerInfoEntity.getTransformerInfo().getArguments();
		for (TransformerArgument transArgument : transformerArguments) {
			if(transArgument.getArgumentNumber()==8)
			{
				String body = this.transformerValueMap.get(transArgument.getArgumentNumber());
				StringBuilder newBody = new StringBuilder();
				newBody.append(exportURL);
				newBody.append("\n");
				newBody.append("\n");
				newBody.append(body);

				transArgument.setDefaultValue(newBody.toString());
			}
			else if(transArgument.getArgumentNumber()==9)
			{
				if(StringUtils.isNotEmpty(this.transformerValueMap.get(transArgument.getArgumentNumber())))
				{
					transArgument.setDefaultValue(this.transformerValueMap.get(transArgument.getArgumentNumber()));
				}
			}
			else if(transArgument.getArgumentNumber()==4) {
				if(StringUtils.isBlank(transArgument.getDefaultValue())) {
					throw new BaseTeamsException("message.error.user.no.emailaddress", "Email Asset URL could not be processed as current user "+session.getLoginName()+" has no email address configured and "+this.DeliveryTemplate.getTransformerId()+" doesn't have argument value.");
				}
			}
			else
			{
				transArgument.setDefaultValue(this.transformerValueMap.get(transArgument.getArgumentNumber()));
			}
		}
		ExportJobTransformer emailURLTransformer = (ExportJobTransformer) transformerInfoEntity.getTransformer();
		// Only the rewritten argument list is passed; all other inputs are null.
		emailURLTransformer.transformJobContent(null, null, null, null, transformerInfoEntity.getTransformerInfo().getArguments(), (ExportList) null, null);

	}

}
