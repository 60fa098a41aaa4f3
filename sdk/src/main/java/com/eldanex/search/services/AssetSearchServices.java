/*
 * Client-side entry point to the remote asset search service. Callers get the one shared instance
 * from getInstance. Each public method calls getService afresh and passes its arguments straight
 * through to the remote interface, returning whatever it answers. Only the singleton reference is
 * kept between calls.
 */
package com.eldanex.search.services;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchFilter;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchRelationalOperator;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchScope;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.interfaces.AssetSearchService;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Client facade of the asset search service: looks the bean up through JNDI and calls it.
 */
public class AssetSearchServices {

	/**
	 * Created lazily on the first getInstance call and never replaced after that.
	 */
	private static AssetSearchServices instance;

	private AssetSearchServices() {
	}

	/** Returns the facade. */
	public static synchronized AssetSearchServices getInstance() {
		// The method is synchronized, so two threads calling it at the same time cannot each
		// create an instance.
		if (instance == null)
			instance = new AssetSearchServices();
		return instance;
	}

	private AssetSearchService getService() throws BaseTeamsException {
		// The bean is looked up by name on every call, so no remote reference is held in this
		// object.
		return EjbJndiUtil.lookupRemote("AssetSearchBean", AssetSearchService.class);
	}

	/** Calls runAssetSearch on the server. */
	public SearchResultSummary runAssetSearch( Search search, Integer maxHits, boolean applySecurityFilterForAdmin, SecuritySession securitySession) throws BaseTeamsException {
		return getService().runAssetSearch(search, maxHits, applySecurityFilterForAdmin, securitySession);
	}

	/** Calls runAssetSearch on the server, with the security filter for administrators left off. */
	public SearchResultSummary runAssetSearch(Search search, int maxHits, SecuritySession securitySession) throws BaseTeamsException {
		// The int is boxed into an Integer, and applySecurityFilterForAdmin is fixed to false.
		return getService().runAssetSearch(search, Integer.valueOf(maxHits), false, securitySession);
	}

	/** Calls runPagedAssetSearch on the server. */
	public SearchPagedResult runPagedAssetSearch( Search search, Long offset, Long pageSize, boolean applySecurityFilterForAdmin, SecuritySession securitySession) throws BaseTeamsException {
		// offset and pageSize are forwarded as given, null included. How they are read is up to
		// the remote service.
		return getService().runPagedAssetSearch(search, offset, pageSize, applySecurityFilterForAdmin, securitySession);
	}

	/** Calls retrieveSavedSearch on the server. */
	public Search retrieveSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveSavedSearch(searchId, session);
	}

}
