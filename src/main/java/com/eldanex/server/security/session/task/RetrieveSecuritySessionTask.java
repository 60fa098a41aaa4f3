package com.eldanex.server.security.session.task;

import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;
import com.eldanex.server.user.entity.ClientSessionEntity;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.security.TSecCtx;

/**
 * Rebuilds a SecuritySession from the stored client session for the given session id. Unless user
 * validation is ignored, the caller's user id and message digest must both match what the stored
 * session yields.
 */
public class RetrieveSecuritySessionTask extends TeamsTask<SecuritySession>
{
	private static final Log log = LogFactory.getLog(RetrieveSecuritySessionTask.class);
	
	private Long _sessionId;
	private String _messageDigest;
	private UserIdentifier _userId;
	private String _clientHost;
	/**
	 * When true, the digest and user id may be null and the user id is taken from the stored
	 * client session instead.
	 */
	private boolean _ignoreUserValidation = false;
	
	public RetrieveSecuritySessionTask(Long sessionId, String messageDigest, UserIdentifier userId, String clientHost)
	{
		_sessionId = sessionId;
		_messageDigest = messageDigest;
		_userId = userId;
		_clientHost = clientHost;
	}
	
	public RetrieveSecuritySessionTask(Long sessionId, String messageDigest, UserIdentifier userId, String clientHost, boolean ignoreUserValidation)
	{
		_sessionId = sessionId;
		_messageDigest = messageDigest;
		_userId = userId;
		_clientHost = clientHost;
		_ignoreUserValidation = ignoreUserValidation;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Only the session id is always required. The digest and user id are checked only when
		// validation applies, because the ignore path reads the user from storage.
		super.assertParameterNotNull("sessionId", _sessionId);
		if (!_ignoreUserValidation)
		{
			super.assertParameterNotNull("messageDigest", _messageDigest);
			super.assertParameterNotNull("userId", _userId);
		}
	}

	@Override
	protected TaskResult<SecuritySession> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		if (log.isDebugEnabled())
			log.debug("Retrieving security policy for session " + _sessionId + " from host " + _clientHost + " for user " + _userId);
		
		// retrieve client session from db using keys from incoming request
		ClientSessionEntity sessionEntity = SecuritySessionStorageManager.getInstance().retrieveClientSessionEntity(request.getStorageContext(), _sessionId);
		
		// get userId from client session, because we will use this later to do a few lookups
		//  and we might not send a userId from the client if ignoreUserValidation is true
		if (!_ignoreUserValidation && !sessionEntity.getUserId().equals(_userId.asString()))
		{
			// if this userId doesn't match the userId in the client session,
			//  reject this request
			log.error("User id validation failed for session " + _sessionId);
			throw new BaseTeamsException("message.error.security.invalid.security.session", "Security session validation failed.");
		}
		// From here on _userId is never null. In the ignore path it comes from the stored session,
		// so the user lookup below always has a value.
		_userId = _ignoreUserValidation ? new UserIdentifier(sessionEntity.getUserId()) : _userId;
		
		if (!_ignoreUserValidation)
		{
			// always need to make sure that we recreate the message digest
			//  and validate it
			String reCreatedMessageDigest = retrieveMessageDigest(sessionEntity.getLoginName(),
					String.valueOf(sessionEntity.getSessionId()), sessionEntity.getSsoToken(), request, session);
			// The digest is rebuilt from the stored login name, session id and SSO token. A caller
			// holding only a session id cannot pass without it.
			if (!_messageDigest.equals(reCreatedMessageDigest))
			{
				// if the two message digests don't match,
				//  reject this request
				log.error("Message Digest validation failed for session " + _sessionId);
				throw new BaseTeamsException("message.error.security.invalid.security.session", "Security session validation failed.");
			}
		}
		
		// we now have two tickets (a session id and an sso token)
		//  to represent the user session
		
		// instead of saving the ClientSessionEntity in a SecuritySession/HttpSession,
		//  we now recreate a SecuritySession from the user data and validated OTMM ticket
		
		// get user for tSecCtx
		TeamsUser user = new RetrieveTeamsUsersTask(new UserIdentifier[]{_userId}).execute(request, session).getResultObject()[0];
		
		// The session id is narrowed to int. Ids above Integer.MAX_VALUE would wrap to a negative
		// value here.
		TSecCtx tSecCtx =
			new TSecCtx(
					(int) sessionEntity.getSessionId(),
					sessionEntity.getUserId(),
					user.getLoginName().toString(),
					user.getRoleId().getTeamsNumberId().intValue(),
					sessionEntity.getGroupName(),
					user.getName(), user.getsUserId(), user.getDomainName());
		
		SecuritySession securitySession = new SecuritySession(tSecCtx);
		
		// save the ssoToken in the SecuritySession so that
		//  when we hook the OTMM user session it doesn't have to be revalidated
		String otmmAccessToken = sessionEntity.getSsoToken();
		// Must be set before setValidationKey and the digest step, so the SecuritySession already
		// carries the validated ticket.
		securitySession.setOtdsValidatedOTMMTicket(otmmAccessToken);
		
		SecuritySessionValidationUtil.setValidationKey(securitySession);
		
		// use the supplied message digest, or build one from the
		//  login name, session id and sso token
		if (securitySession.getMessageDigest() == null)
		{
			// A caller-supplied digest is reused as is. It was either verified above or, when
			// validation was ignored, it is taken unchecked.
			if (_messageDigest != null)
			{
				securitySession.setMessageDigest(_messageDigest);
			}
			else
			{
				try
				{
					String name = null;
					if (securitySession.getLoginName() != null)
						name = securitySession.getLoginName().toLowerCase();
					// A null login name makes this string start with the literal "null". For
					// example, login "Bob", id 42 and token "t" give "bob42t".
					String digestString = name + String.valueOf(securitySession.getId()) + otmmAccessToken;
					securitySession.setMessageDigest(Digest.makeStringDigest(digestString));
				}
				catch (TeamsDigestException e)
				{
					// The digest failure is wrapped as an internal error, with the original kept
					// as the cause.
					String debug = "Couldn't create message digest";
					BaseTeamsException bte = new BaseTeamsException("message.error.security.internal.error", debug);
					bte.initCause(e);
					throw bte;
				}				
			}
		}
		
		TaskResult<SecuritySession> result = new TaskResult<SecuritySession>();
		result.setResultObject(securitySession);
		
		log.trace("<<executeTask()");
		
		return result;	
	}
	
	/**
	 * Protected method that allows extending classes to provide a different algorithm
	 * for generating the message digest.
	 * 
	 * @param loginName
	 * @param sessionId
	 * @param ssoToken
	 * @return the message digest
	 * @throws BaseTeamsException
	 */
	protected String retrieveMessageDigest(String loginName, String sessionId, String ssoToken, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// This default delegates to CreatePasswordDigestTask with login name, session id and SSO
		// token. Overrides must produce the same value the client sent, or every non-ignored
		// retrieval is rejected.
		TeamsTask<String> digestTask = new CreatePasswordDigestTask(loginName, sessionId, ssoToken);
		TaskResult<String> digestTaskResult = digestTask.execute(request, session);
		return digestTaskResult.getResultObject();
	}

}
