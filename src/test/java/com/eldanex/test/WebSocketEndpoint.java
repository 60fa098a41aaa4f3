package com.eldanex.test;

import com.eldanex.security.SecuritySession;

import java.util.List;

/**
 * Remote face of {@link WebSocketEndpointBean}: the tests' stand-in for the web layer's web socket endpoint.
 */
public interface WebSocketEndpoint
{
	/** Opens a connection for the session's user, as the endpoint registers it; forgets the texts of earlier ones. */
	void open(SecuritySession session);

	/** The texts sent on the open connection so far. */
	List<String> sent();
}
