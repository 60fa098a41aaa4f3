package com.eldanex.test;

import com.eldanex.security.SecuritySession;
import com.weldero.mediamanager.sockets.WebSocketsCommunicationManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

/**
 * Deployed by {@link InServer} beside teams.jar (not part of the program): plays the web layer's web socket endpoint,
 * which registers a client's connection for its user (WebSocketsCommunicationManager.addWebSocketSession). The
 * connection is a javax.websocket.Session that records the texts sent on it; an earlier one reports itself closed.
 */
@Singleton
@Remote(WebSocketEndpoint.class)
public class WebSocketEndpointBean implements WebSocketEndpoint
{
	private final List<String> sent = new CopyOnWriteArrayList<String>();

	private volatile Object connection;

	@Override
	public void open(SecuritySession session)
	{
		Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
		sent.clear();
		connection = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class, RemoteEndpoint.Basic.class },
			(proxy, method, args) -> {
				switch (method.getName())
				{
				case "getUserProperties": return properties;
				case "getBasicRemote": return proxy;
				case "isOpen": return proxy == connection;
				case "sendText": sent.add((String) args[0]); return null;
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				default: return null;
				}
			});
		WebSocketsCommunicationManager.getInstance().addWebSocketSession(session.getUserId(), session, (Session) connection);
	}

	@Override
	public List<String> sent()
	{
		return new ArrayList<String>(sent);
	}
}
