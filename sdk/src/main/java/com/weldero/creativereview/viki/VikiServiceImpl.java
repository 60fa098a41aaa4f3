/*
 * Calls an external proofing service over HTTP with JSON. CreateProofSession builds a session
 * request from participant, job, task, role, asset documents and approval states, then reads back
 * a review URL. SetDocumentApprovalStatus sends one document's status and comment. Both go through
 * post, which reads the base URL setting on each call, opens a fresh default HTTP client, sends
 * the body and parses the reply. A missing URL, a non-2xx reply and any I/O or JSON failure all
 * surface as BaseTeamsException, and the class holds no state beyond a shared mapper and logger.
 */
package com.weldero.creativereview.viki;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Client of the Viki proofing service (setting CREATIVEREVIEW/VIKI/SERVICE_URL): opens review
 * sessions (proof sessions) on assets and stores approval states on the service's documents.
 */
public class VikiServiceImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(VikiServiceImpl.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Setting (component CREATIVEREVIEW, key VIKI) holding the base URL of the Viki service. */
	public static final String SERVICE_URL_SETTING = "SERVICE_URL";

	/**
	 * Opens a proof session on the assets for the participant and returns the session's review URL
	 * (none when the service answers without one).
	 */
	public static CreativeReviewLaunchObject CreateProofSession(ReviewJobParticipant participant, TeamsIdentifier reviewJobId,
			TeamsIdentifier taskId, Integer roleId, AssetObject[] assets, List<ReviewJobAssetApprovalState> approvalStates,
			boolean viewOnly, boolean openInCompareView, String languageCode, SecuritySession session) throws BaseTeamsException {
		ObjectNode body = MAPPER.createObjectNode();
		// The participant's user id wins and the session user is the fallback; when neither
		// exists, the userId field is left out entirely.
		if (participant != null && participant.getUserId() != null) {
			body.put("userId", participant.getUserId().asString());
		} else if (session != null && session.getUserId() != null) {
			body.put("userId", session.getUserId().asString());
		}
		if (participant != null) {
			body.put("fullName", participant.getFullName());
			body.put("email", participant.getUserEmailAddress());
		}
		// Absent ids are sent as explicit JSON nulls rather than omitted, whereas a null roleId is
		// omitted below.
		body.put("reviewJobId", reviewJobId == null ? null : reviewJobId.asString());
		body.put("taskId", taskId == null ? null : taskId.asString());
		if (roleId != null) {
			body.put("roleId", roleId.intValue());
		}
		body.put("viewOnly", viewOnly);
		body.put("compareView", openInCompareView);
		body.put("languageCode", languageCode);
		// The documents array is always present and is empty when assets is null; each element of
		// assets must be non-null, or the getter calls throw.
		ArrayNode documents = body.putArray("documents");
		if (assets != null) {
			for (AssetObject asset : assets) {
				ObjectNode doc = documents.addObject();
				doc.put("externalId", asset.getAssetId());
				doc.put("name", asset.getName());
				// The asset's int version goes out as the document revision.
				doc.put("revision", asset.getVersion());
				doc.put("mimeType", asset.getMimeType());
				doc.put("contentManagerId", asset.getContentManagerId());
				doc.put("contentPath", asset.getContentPath());
				// The metadata strings become the description array, which is empty when the list
				// is null.
				ArrayNode description = doc.putArray("description");
				if (asset.getMetaDataFields() != null) {
					for (String field : asset.getMetaDataFields()) {
						description.add(field);
					}
				}
			}
		}
		// Always present, and empty when approvalStates is null.
		ArrayNode states = body.putArray("approvalStates");
		if (approvalStates != null) {
			for (ReviewJobAssetApprovalState state : approvalStates) {
				ObjectNode s = states.addObject();
				s.put("id", state.getId());
				s.put("name", state.getName());
			}
		}
		// post has already thrown on any failure, so answer is null only when the reply body was
		// blank.
		JsonNode answer = post("/sessions", body);
		CreativeReviewLaunchObject launchObject = new CreativeReviewLaunchObject();
		// A launch object is returned even without a URL; a missing field or a JSON null reviewURL
		// leaves it unset.
		if (answer != null && answer.hasNonNull("reviewURL")) {
			launchObject.setReviewURL(answer.get("reviewURL").asText());
		}
		return launchObject;
	}

	/**
	 * Stores the approval state and comment on the revision of the service's document.
	 */
	public static void SetDocumentApprovalStatus(ProofFile proofFile, int approvalStatus, String comment) throws BaseTeamsException {
		// Rejects a missing or blank external id before any network call.
		if (proofFile == null || StringUtils.isBlank(proofFile.getExternalId())) {
			throw new BaseTeamsException("message.error.creative.review.no-proof-file", "No Viki document was given.");
		}
		ObjectNode body = MAPPER.createObjectNode();
		body.put("externalId", proofFile.getExternalId());
		body.put("revision", proofFile.getRevision());
		body.put("approvalStatus", approvalStatus);
		body.put("comment", comment);
		// The reply is discarded; only the failures that post throws reach the caller.
		post("/documents/approval", body);
	}

	/** Posts the JSON body to the path under the service URL and returns the JSON answer (null when empty). */
	private static JsonNode post(String path, JsonNode body) throws BaseTeamsException {
		// The empty default makes an unset setting fall into the blank check below.
		String serviceUrl = SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI", SERVICE_URL_SETTING, "");
		if (StringUtils.isBlank(serviceUrl)) {
			throw new BaseTeamsException("message.error.reviewjob.vproof-session", "No Viki service URL is configured (CREATIVEREVIEW/VIKI/SERVICE_URL).");
		}
		// A trailing slash is stripped before the path is appended, so a base ending in "/" plus
		// "/sessions" gives a single slash.
		String url = StringUtils.removeEnd(serviceUrl.trim(), "/") + path;
		// try-with-resources closes the client after every call; no connection is reused.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so that the error log can include it.
			String text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
			// Only 200 through 299 count as success; for example, a 204 with no body returns null.
			if (status < 200 || status >= 300) {
				log.error("Viki service " + url + " answered " + status + ": " + text);
				throw new BaseTeamsException("message.error.reviewjob.vproof-session", "The Viki service answered " + status + ".");
			}
			return StringUtils.isBlank(text) ? null : MAPPER.readTree(text);
		} catch (IOException e) {
			throw new BaseTeamsException("message.error.reviewjob.vproof-session", "The Viki service could not be reached.", e);
		}
	}
}
