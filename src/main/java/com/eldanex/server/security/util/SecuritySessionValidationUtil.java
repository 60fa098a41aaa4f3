/*
 * Derives an int validation key from four session fields: id, user role id, user id string and
 * login name. setValidationKey computes the key and stores it on the session, and
 * validateSecuritySessionWasNotAltered recomputes it and compares. A missing session or missing
 * TSecCtx gets a different error code from a key mismatch. Any later change to one of the four
 * fields makes the next validation throw, so setValidationKey must run after they hold their final
 * values.
 */
package com.eldanex.server.security.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.exception.InvalidSecuritySessionException;
import com.eldanex.security.SecuritySession;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class validates that the security session has not been modified
 * on the client.
 */
public final class SecuritySessionValidationUtil {
  private static final Log log = LogFactory.getLog(SecuritySessionValidationUtil.class);

  /**
   * @param session The session to validate.
   * @throws BaseTeamsException if the session is missing or has been modified.
   */
  public static void validateSecuritySessionWasNotAltered(SecuritySession session) throws BaseTeamsException {
    // The level guards avoid building log strings when the level is off.
    if (log.isTraceEnabled()) {
      log.trace(">>validateSecuritySessionWasNotAltered()");
    }
    if (log.isDebugEnabled()) {
      log.debug("Validating session " + session);
    }

    // Checked before the key, so generateValidationKey never receives a null session.
    if (session == null || session.getTSecCtx() == null) {
      if (log.isWarnEnabled()) {
        log.warn("Validation failed for session " + session);
      }
      InvalidSecuritySessionException invalidSecuritySessionException = new InvalidSecuritySessionException("ComponentMsg393219", "The security session is invalid.");
      invalidSecuritySessionException.setErrorCode(ErrorCode.SECURITY.INVALID_SECURITY_SESSION);
      throw invalidSecuritySessionException;

    }

    // Only the four hashed fields affect this comparison. Other session state, including TSecCtx,
    // can change without failing it.
    if (session.getValidationKey() != generateValidationKey(session)) {
      if (log.isWarnEnabled()) {
        log.warn("Validation failed for session " + session);
      }
      // The message carries the session id and user id, which distinguishes this failure from the
      // missing-session case above.
      InvalidSecuritySessionException invalidSecuritySessionException = new InvalidSecuritySessionException("ComponentMsg393219", "The security session with id " + session.getId() + " for user " + session.getUserId() + " is invalid.");
      invalidSecuritySessionException.setErrorCode(ErrorCode.SECURITY.INVALID_SECURITY_SESSION_KEY);
      throw invalidSecuritySessionException;
    }
    if (log.isTraceEnabled()) {
      log.trace("<<validateSecuritySessionWasNotAltered()");
    }
  }

  private static int generateValidationKey(SecuritySession session) {
    if (log.isDebugEnabled()) {
      log.debug("Generating key for " + session);
    }
    // Seed 113, multiplier 397 and the append order below must stay identical for setting and
    // validating. Changing any of them makes every existing key mismatch.
    HashCodeBuilder hashBuilder = new HashCodeBuilder(113,397);
    // A null user id is appended as null, which HashCodeBuilder accepts, so sessions without a
    // user still get a key.
    String userId = session.getUserId() == null ? null : session.getUserId().asString();
    int key = hashBuilder.append(session.getId()).append(session.getUserRoleId().asLong()).append(userId).append(session.getLoginName()).toHashCode();
    if (log.isDebugEnabled()) {
      log.debug("Generated key " + key);
    }
    return key;
  }

  /**
   * Overwrites any previous key, so calling it again after changing a hashed field makes the
   * session validate against the new values.
   */
  public static void setValidationKey(SecuritySession session) {
    session.setValidationKey(SecuritySessionValidationUtil.generateValidationKey(session));
  }


}
