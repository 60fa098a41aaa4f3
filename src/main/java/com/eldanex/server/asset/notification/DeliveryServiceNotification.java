/*
 * Forwards workflow events to external delivery-service endpoints over HTTP, but only when the
 * ADAPTIVE_MEDIA_ENABLED preference is "Y". On the first enabled call it caches every event
 * notifier by id. For each event it reads the asset id from the event data, looks up the notifiers
 * mapped to that asset, and posts a form request to each notifier configured for the event's id.
 * URLs and parameters come from the notifier's settings, with "${NAME}" tokens filled from the
 * event data. After a successful post, the asset-to-notifier mapping is removed when no version of
 * the asset remains.
 */
package com.eldanex.server.asset.notification;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.notification.ExternalNotificationService;
import com.eldanex.asset.notification.MessageKeyCatalog;
import com.eldanex.asset.notifier.AssetEventNotifier;
import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.asset.notifier.NotifierEvents;
import com.eldanex.common.NameValue;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.notifier.entity.AssetEventNotifierStorageManager;
import com.eldanex.server.asset.notifier.task.RetrieveEventNotifierAssetsTask;
import com.eldanex.server.asset.notifier.task.RetrieveEventNotifiersTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import evsara.common.common.WorkflowEvents;

public class DeliveryServiceNotification implements
		ExternalNotificationService {

	private static final Log log = LogFactory
			.getLog(DeliveryServiceNotification.class);

	public static final String BUNDLE_NAME = "deliveryservice";

	/**
	 * Filled only by loadDeliveryServiceConfiguration, under the keys USERNAME and PASSWORD; an
	 * empty map means nothing has been loaded yet.
	 */
	private static Map<String, String> deliveryServiceConfigMap = new HashMap<String, String>();
	;

	/**
	 * Maps notifier id to notifier and is shared by all instances. It is built once, on the first
	 * enabled notify call, and nothing here rebuilds it, so it reflects the notifiers present at
	 * that time.
	 */
	private static Map<TeamsIdentifier, AssetEventNotifier> channelToEventMap;

	/*
	 * (non-Javadoc)
	 * @see
	 * com.eldanex.asset.notification.ExternalNotificationService#notify(com
	 * .eldanex. event.Event)
	 */
	@Override
	public void notify(Event event) throws BaseTeamsException {
		log.trace(">>notify()");

		// Any value other than "Y" (in any case), including a missing preference, disables
		// notification, so the method returns before the notifier map is touched.
		Boolean isDeliveryServiceEnabled = "Y".equalsIgnoreCase(Preferences
				.getPreference("ADAPTIVE_MEDIA", "CONFIG",
						"ADAPTIVE_MEDIA_ENABLED"));

		// Nothing to do when the delivery service is disabled.
		if (!isDeliveryServiceEnabled) {
			return;
		}

		// Built on first use, so a disabled service never queries the notifiers.
		if (channelToEventMap == null) {
			initializeChannelToEventMap();
		}

		String originalAssetId = null;
		NameValue[] data = event.getData();
		if (data != null) {
			// If several entries are named LOGICAL_UOI_ID, the last one wins; without one, the
			// event is ignored.
			for (NameValue nameValue : data) {
				if ("LOGICAL_UOI_ID".equals(nameValue.getName()))
					originalAssetId = nameValue.getValue();
			}
		}

		if (originalAssetId != null) {

			List<TeamsIdentifier> assetIdList = new ArrayList<TeamsIdentifier>();
			assetIdList.add(new TeamsIdentifier(originalAssetId));

			RetrieveEventNotifierAssetsTask task = new RetrieveEventNotifierAssetsTask(
					assetIdList);
			TaskRequest request = new TaskRequest();
			TaskResult<List<EventNotifierAssetMapping>> taskResult = task
					.execute(request, null);
			List<EventNotifierAssetMapping> assetChannelMappings = taskResult
					.getResultObject();
			int status = -1;

			// A mapping whose notifier id is absent from the cached map is skipped without any
			// message.
			if (assetChannelMappings != null && assetChannelMappings.size() > 0) {
				for (EventNotifierAssetMapping astChnlMapping : assetChannelMappings) {
					AssetEventNotifier chnlToNotify = channelToEventMap
							.get(astChnlMapping.getNotifierID());
					if (chnlToNotify != null) {

						// All failures are wrapped in the same
						// DELIVERY_SERVICE_NOTIFICATION_FAILED exception, then logged and
						// rethrown; this includes URI and decryption errors, which the last clause
						// catches. The throw ends the loop, so later notifiers of this asset are
						// not called.
						try {
							status = notifyChannel(chnlToNotify, event);
						} catch (HttpException e) {
							BaseTeamsException bte = new BaseTeamsException(
									MessageKeyCatalog.DELIVERY_SERVICE_NOTIFICATION_FAILED,
									"Unable to send notification to delivery service",
									e);
							LogUtils.logException(bte);
							throw bte;
						} catch (IOException e) {
							BaseTeamsException bte = new BaseTeamsException(
									MessageKeyCatalog.DELIVERY_SERVICE_NOTIFICATION_FAILED,
									"Unable to send notification to delivery service",
									e);
							LogUtils.logException(bte);
							throw bte;
						} catch (Exception e) {
							BaseTeamsException bte = new BaseTeamsException(
									MessageKeyCatalog.DELIVERY_SERVICE_NOTIFICATION_FAILED,
									"Unable to send notification to delivery service",
									e);
							LogUtils.logException(bte);
							throw bte;
						}

						// notifyChannel also returns 200 when a notifier has no URL or does not
						// list this event, so the asset lookup below runs for skipped notifiers
						// too.
						if (status == 200) {
							log.debug("Notification sent successfully to delivery service");
							AssetEntity[] assetEntities = AssetEntityStorageManager
									.getInstance()
									.getAllVersionsByOriginalIdForAssets(
											new AssetIdentifier[] { new AssetIdentifier(
													originalAssetId) },
											request.getStorageContext(),
											null);
							log.debug("Checking if the asset exists in the system.");
							// When no version is found for the original id, the asset's notifier
							// associations are deleted, so later lookups for this id find no
							// mappings.
							if (assetEntities == null
									|| assetEntities.length == 0) {
								log.debug("Asset does not exists in the system. Deleting the asset to notifier association");
								List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
								assetIdsList.add(new AssetIdentifier(
										originalAssetId));
								AssetEventNotifierStorageManager.Instance
										.deletNotifierAssetsMapping(
												assetIdsList,
												request.getStorageContext());
								log.debug("Deleted the asset to notifier association");
							}
						} else {
							log.warn("Notification to delivery service failed. Http Status Code: "
									+ status);
							// A non-200 status ends the loop in the same way as an exception.
							throw new BaseTeamsException(
									MessageKeyCatalog.DELIVERY_SERVICE_NOTIFICATION_FAILED,
									"Unable to send notification to delivery service");
						}
					}
				}
			}
		}
		log.trace("<<notify()");
	}

	/**
	 * Make a http call to the URL.
	 * 
	 * @param channel
	 * @param event
	 * @return HTTP status code.
	 * @throws HttpException
	 * @throws IOException
	 * @throws URISyntaxException 
	 * @throws EncryptionException 
	 */
	private int notifyChannel(AssetEventNotifier channel, Event event)
			throws HttpException, IOException, URISyntaxException, EncryptionException {
		String notificationUrl = channel.getNotificationUrl();
		String notificationParams = channel.getNotificationUrlParams();
		String notificationPath = "";
		String assetId = event.getObjectId();

		// A notifier with no URL counts as delivered, and no request is made.
		if (notificationUrl == null)
			return 200;

		boolean notifyEventPresent = false;
		// If several notifier events match the event id, the URL params of the last match are
		// used.
		for (NotifierEvents events : channel.getNotifierEvents()) {
			if (events.getNotifierEvents().getEventId()
					.equals(event.getEventId())) {
				notificationPath = events.getUrlParams();
				notifyEventPresent = true;
			}
		}
		if (!notifyEventPresent) {
			return 200;
		}

		// Removing the URL's trailing "/", the path's leading "&" and the params' leading "?" lets
		// the pieces be joined as url + "?" + params + "&" + path without doubled separators. For
		// example, params "?a=${X}" and path "&b=1" become "a=${X}" and "b=1".
		notificationUrl = (notificationUrl.endsWith("/")) ? notificationUrl
				.substring(0, notificationUrl.length() - 1) : notificationUrl;

		notificationPath = (notificationPath.startsWith("&")) ? notificationPath
				.substring(1) : notificationPath;

		// A null params value is treated as empty.
		if (notificationParams == null)
			notificationParams = "";
		notificationParams = (notificationParams.startsWith("?")) ? notificationParams
				.substring(1) : notificationParams;

		// Each "${NAME}" token is replaced with the value of the event data entry NAME, so with
		// data X=7, "a=${X}" becomes "a=7". A token with no matching entry stays as written.
		notificationUrl = replaceTokens(notificationUrl, event);
		notificationParams = replaceTokens(notificationParams, event);
		// Purge events also carry the event's object id as vid. It is appended after the params
		// are token-replaced, so its value is not itself substituted.
		if(WorkflowEvents.PURGE_ASSET_WF.equals(event.getEventId())){
			notificationParams = notificationParams + "&vid=" + assetId;
		}
		notificationPath = replaceTokens(notificationPath, event);

		HttpClient client = new HttpClient();

		// Set Connection Timeout
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000); // 5 seconds

		// Set Credentials.
		String notifierUserName = channel.getUserName() != null ? channel.getUserName().trim() : channel.getUserName();
		// The stored password is trimmed, decrypted and trimmed again; a null username or password
		// passes through as null. AuthScope.ANY offers these credentials to whatever host the URL
		// names.
		String notifierPassword =  channel.getPassword() != null ?  EncryptDecrypt.decryptString(channel.getPassword().trim()).trim() : channel.getPassword();
		Credentials defaultcreds = new UsernamePasswordCredentials(notifierUserName, notifierPassword);
		client.getState().setCredentials(AuthScope.ANY, defaultcreds);

		// The query of the joined string is decoded as UTF-8 into name/value pairs, and each pair
		// is sent as a form parameter in the POST body to notificationUrl. For the query "a=7&b=1"
		// that gives two parameters.
		PostMethod filePost = new PostMethod(notificationUrl);
		List<NameValuePair> postParams = URLEncodedUtils
				.parse(new URI(notificationUrl + "?" + notificationParams
						+ "&" + notificationPath), "UTF-8");
		for (NameValuePair nameValue : postParams) {
			filePost.addParameter(nameValue.getName(), nameValue.getValue());
		}
		// Returns the raw HTTP status; the caller treats only 200 as success.
		return client.executeMethod(filePost);
	}

	/**
	 * Replace url tokens with real values
	 * 
	 * @param input
	 * @param event
	 * @return
	 */
	private String replaceTokens(String input, Event event) {
		// Entries are applied in data order, so a value that contains a later entry's token is
		// replaced again by that entry.
		for (NameValue entry : event.getData()) {
			if (input.contains("${" + entry.getName() + "}")) {
				input = input.replaceAll("\\$\\{" + entry.getName() + "\\}",
						entry.getValue());
			}
		}
		return input;
	}

	/**
	 * Loads all notifiers into the notifier id to notifier map.
	 * 
	 * @throws BaseTeamsException
	 */
	private void initializeChannelToEventMap() throws BaseTeamsException {
		// Every notifier the task returns is keyed by its notifier id, and a later notifier with
		// the same id replaces the earlier one. A null result leaves the map empty but non-null,
		// so it is not loaded again.
		RetrieveEventNotifiersTask task = new RetrieveEventNotifiersTask(true,
				true, null);
		TaskRequest request = new TaskRequest();
		TaskResult<List<AssetEventNotifier>> result = task
				.execute(request, null);
		channelToEventMap = new HashMap<TeamsIdentifier, AssetEventNotifier>();
		if (result.getResultObject() != null) {
			for (AssetEventNotifier channel : result.getResultObject()) {
				channelToEventMap.put(channel.getNotifierId(), channel);
			}
		}
	}

	/**
	 * Load the delivery service username and password from the
	 * AMD_SEC_Srv.cfg file.
	 * 
	 * @throws BaseTeamsException
	 * 
	 */
	@SuppressWarnings("unused")
	private static void loadDeliveryServiceConfiguration()
			throws BaseTeamsException {
		log.trace(">>loadDeliveryServiceConfiguration()");

		// Loads only while the map is empty; a load that fails leaves the map empty, so the next
		// call tries again.
		if (DeliveryServiceNotification.deliveryServiceConfigMap.size() == 0) {
			try {
				File dbFile = new File(SystemProperty.getTeamsHome()
						+ "/servers/AMD_SEC_Srv.cfg");

				BufferedReader br = new BufferedReader(
						new InputStreamReader(new FileInputStream(dbFile)));
				String fileData = null;
				try {
					// Only the first line of the file is read, and it holds the encrypted
					// credentials. If reading fails, the error is only logged and fileData stays
					// null.
					fileData = br.readLine();
				} catch (IOException e) {
					log.error("Error reading file: " + dbFile, e);
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						log.error("Unable to close stream.", e);
					}
				}

				String loginData = EncryptDecrypt.decryptString(fileData);
				// Literal backslash-n sequences in the decrypted text become real line breaks, but
				// only when the first one sits past index 0.
				if (loginData.indexOf("\\n") > 0) {
					loginData = loginData.replace("\\n", "\n");
				}

				StringTokenizer tokens = new StringTokenizer(loginData, "\n");
				// The first line is the username and the second the password. With fewer than two
				// lines, nextToken throws NoSuchElementException out of this method.
				String username = tokens.nextToken().trim();
				String password = tokens.nextToken().trim();

				DeliveryServiceNotification.deliveryServiceConfigMap.put(
						"USERNAME", username);
				DeliveryServiceNotification.deliveryServiceConfigMap.put(
						"PASSWORD", password);
			} catch (FileNotFoundException e) {
				throw new BaseTeamsException(
						MessageKeyCatalog.DELEIVERY_SERVICE_CONFIG_FILE_NOT_FOUND,
						"Could not find delivery service configuration file.",
						e);
			} catch (EncryptionException e) {
				throw new BaseTeamsException(
						MessageKeyCatalog.DELEIVERY_SERVICE_CONFIG_FILE_PROCESSING_FAILED,
						"An error occured while processing delivery service configuration file.",
						e);
			}
		}
		log.trace("<<loadDeliveryServiceConfiguration()");
	}
}
