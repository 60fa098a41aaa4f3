package com.weldero.mediamanager.sockets;

import com.eldanex.user.UserIdentifier;
import com.eldanex.security.SecuritySession;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The open web socket connections of the server, by user: the web socket endpoint registers and removes them, the
 * notification bean sends notifications through them. Each connection carries, in its user properties, the server
 * session of its user (WebSocketsConstants.OTMM_SESSION) and the count of notifications sent on it.
 */
public class WebSocketsCommunicationManager {

	private static final Log log = LogFactory.getLog(WebSocketsCommunicationManager.class);

	private static final WebSocketsCommunicationManager INSTANCE = new WebSocketsCommunicationManager();

	private final Map<UserIdentifier, Set<Session>> userWebSocketSessions = new ConcurrentHashMap<UserIdentifier, Set<Session>>();

	private final ObjectMapper objectMapper = new ObjectMapper();

	private WebSocketsCommunicationManager() {
	}

	public static WebSocketsCommunicationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the open connections by user (the live map)
	 */
	public Map<UserIdentifier, Set<Session>> getUserWebSocketSessions() {
		return userWebSocketSessions;
	}

	/**
	 * Registers an opened connection of a user, with the server session it was opened under.
	 */
	public void addWebSocketSession(UserIdentifier userId, SecuritySession otmmSession, Session webSocketSession) {
		webSocketSession.getUserProperties().put(String.valueOf(WebSocketsConstants.OTMM_SESSION), otmmSession);
		webSocketSession.getUserProperties().put(WebSocketsConstants.TOTAL_NOTIFICATION_COUNT, Integer.valueOf(0));
		userWebSocketSessions.compute(userId, (k, sessions) -> {
			Set<Session> set = sessions != null ? sessions : new CopyOnWriteArraySet<Session>();
			set.add(webSocketSession);
			return set;
		});
	}

	/**
	 * Forgets a closed connection of a user.
	 */
	public void removeWebSocketSession(UserIdentifier userId, Session webSocketSession) {
		userWebSocketSessions.computeIfPresent(userId, (k, sessions) -> {
			sessions.remove(webSocketSession);
			return sessions.isEmpty() ? null : sessions;
		});
	}

	/**
	 * @return the server sessions under which the user's connections were opened (empty when none)
	 */
	public Set<SecuritySession> getOtmmUserSessions(UserIdentifier userId) {
		Set<Session> sessions = userWebSocketSessions.get(userId);
		if (sessions == null) {
			return Collections.emptySet();
		}
		Set<SecuritySession> otmmSessions = new HashSet<SecuritySession>();
		for (Session session : sessions) {
			SecuritySession otmmSession = getOtmmSession(session);
			if (otmmSession != null) {
				otmmSessions.add(otmmSession);
			}
		}
		return otmmSessions;
	}

	/**
	 * Closes the user's connections that were opened under the given server session (when that session has ended).
	 */
	public void closeConnectionsForOtmmUserSession(UserIdentifier userId, int otmmSessionId) {
		Set<Session> sessions = userWebSocketSessions.get(userId);
		if (sessions == null) {
			return;
		}
		for (Session session : sessions) {
			SecuritySession otmmSession = getOtmmSession(session);
			if (otmmSession != null && otmmSession.getId() == otmmSessionId) {
				removeWebSocketSession(userId, session);
				try {
					session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "The session has ended."));
				} catch (IOException e) {
					log.warn("Could not close the web socket connection of user " + userId + ": " + e);
				}
			}
		}
	}

	/**
	 * Sends the notification, as JSON, on every open connection of each of the users.
	 */
	public void handleEventNotification(Notification notification, Set<UserIdentifier> userIds) {
		if (notification == null || userIds == null || userIds.isEmpty()) {
			return;
		}
		String text;
		try {
			text = objectMapper.writeValueAsString(notification);
		} catch (JsonProcessingException e) {
			log.error("Could not convert the notification to JSON: " + e, e);
			return;
		}
		for (UserIdentifier userId : userIds) {
			Set<Session> sessions = userWebSocketSessions.get(userId);
			if (sessions == null) {
				continue;
			}
			for (Session session : sessions) {
				if (!session.isOpen()) {
					removeWebSocketSession(userId, session);
					continue;
				}
				try {
					session.getBasicRemote().sendText(text);
					Object count = session.getUserProperties().get(WebSocketsConstants.TOTAL_NOTIFICATION_COUNT);
					int sent = count instanceof Integer ? ((Integer) count).intValue() : 0;
					session.getUserProperties().put(WebSocketsConstants.TOTAL_NOTIFICATION_COUNT, Integer.valueOf(sent + 1));
				} catch (IOException e) {
					log.warn("Could not send a notification to user " + userId + ": " + e);
				}
			}
		}
	}

	private static SecuritySession getOtmmSession(Session session) {
		Object value = session.getUserProperties().get(String.valueOf(WebSocketsConstants.OTMM_SESSION));
		return value instanceof SecuritySession ? (SecuritySession) value : null;
	}
}
