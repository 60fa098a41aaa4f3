package com.eldanex.solr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.SolrParams;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * The connection to the Solr server(s). The URLs come from the setting named on connecting (a system
 * property); with several servers, each session stays on one of them (session affinity).
 */
public class SolrServerWrapper {

	private static final Log log = LogFactory.getLog(SolrServerWrapper.class);

	private static List<String> urls = new ArrayList<String>();
	private static List<SolrClient> clients = new ArrayList<SolrClient>();

	private SolrServerWrapper() {
	}

	/**
	 * Connects to the Solr servers named by the given setting: a system property holding one core
	 * URL or several, comma separated.
	 */
	public static synchronized void connectToServer(String setting) throws BaseTeamsException {
		String value = System.getProperty(setting);
		if (value == null || value.trim().isEmpty())
			throw new BaseTeamsException("message.error.search.server.not.configured", "No Solr server is configured (setting " + setting + ")");
		List<String> newUrls = new ArrayList<String>();
		List<SolrClient> newClients = new ArrayList<SolrClient>();
		for (String u : value.split(",")) {
			if (u.trim().isEmpty())
				continue;
			newUrls.add(u.trim());
			newClients.add(new HttpSolrClient.Builder(u.trim()).build());
		}
		close();
		urls = newUrls;
		clients = newClients;
		log.info("Solr servers: " + urls);
	}

	private static void close() {
		for (SolrClient c : clients) {
			try {
				c.close();
			} catch (IOException e) {
				log.warn("Closing a Solr client failed", e);
			}
		}
	}

	/** Returns the URL of the first Solr server. */
	public static synchronized String getSolrUrl() throws BaseTeamsException {
		if (urls.isEmpty())
			throw new BaseTeamsException("message.error.search.server.not.connected", "Not connected to a Solr server");
		return urls.get(0);
	}

	/** Returns the index of the server a session uses. */
	static int serverIndex(int sessionId, int serverCount) {
		return Math.floorMod(sessionId, serverCount);
	}

	/** Runs a query on the server of the given session. */
	public static QueryResponse queryWithAffinity(int sessionId, SolrParams params, SolrRequest.METHOD method)
			throws SolrServerException, IOException, BaseTeamsException {
		SolrClient client;
		synchronized (SolrServerWrapper.class) {
			if (clients.isEmpty())
				throw new BaseTeamsException("message.error.search.server.not.connected", "Not connected to a Solr server");
			client = clients.get(serverIndex(sessionId, clients.size()));
		}
		return client.query(params, method);
	}
}
