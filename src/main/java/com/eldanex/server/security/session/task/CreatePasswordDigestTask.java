/*
 * Turns a login id, session id and SSO token into a digest string. getDigestInputString joins the
 * three values, and Digest.makeStringDigest hashes the result, which is returned with result code
 * 0. A TeamsDigestException is rethrown as a BaseTeamsException with the internal error message id
 * and the original exception as its cause.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CreatePasswordDigestTask class is used to create a digest from the login id, session id and SSO token.
 */
public class CreatePasswordDigestTask extends TeamsTask<String> {
	
	private static final Log log = LogFactory.getLog(CreatePasswordDigestTask.class);
	protected String _loginId;
	protected String _password;
	protected String _sessionId;
	protected String _ssoToken;

	@Deprecated
	public CreatePasswordDigestTask(String loginId, String password) {
		_loginId = loginId;
		_password = password;
	}

	public CreatePasswordDigestTask(String loginId, String sessionId, String ssoToken) {
		this._loginId = loginId;
		this._sessionId = sessionId;
		this._ssoToken = ssoToken;
	}


	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>CreatePasswordDigestTask");

		String digest = null;
		try {
			digest = Digest.makeStringDigest(getDigestInputString());
		} catch (TeamsDigestException e) {
			String debug = "CreatePasswordDigestTask: Couldn't create password digest";
			BaseTeamsException bte = new BaseTeamsException("message.error.security.internal.error", debug);
			bte.initCause(e);
			throw bte;
		}

		TaskResult<String> taskResult = new TaskResult<String>();
		taskResult.setResultObject(digest);
		taskResult.getResultDetails().setResultCode(0);
		log.trace("<<CreatePasswordDigestTask");
		return taskResult;
	}

	/**
	 * Protected so subclasses can supply different input. The login id is lower-cased so its case
	 * does not change the digest; for example "Alice", "42" and "tok" give "alice42tok". String
	 * concatenation joins any null field as the text "null".
	 */
	protected String getDigestInputString() {
		String loginId = null;
		if (_loginId != null) {
			loginId = _loginId.toLowerCase();
		}

		return loginId + _sessionId + _ssoToken;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

	/**
	 * Returns null without any check, and the parameter check above is empty as well.
	 */
	protected Object validateUserCanExecuteTask(SecuritySession session) {
		return null;
	}
}
