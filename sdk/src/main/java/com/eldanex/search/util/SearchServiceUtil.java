package com.eldanex.search.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchFilter;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.security.SecuritySession;

/**
 * Helpers of the search service: container filter ids, facet restriction merging and the search
 * filters defined for the site.
 */
public class SearchServiceUtil {

	/**
	 * Classpath resource defining the search filters, one per line:
	 * {@code id=fieldId|operatorId|value|mandatory}.
	 */
	public static final String SEARCH_FILTERS_RESOURCE = "search-filters.properties";

	private SearchServiceUtil() {
	}

	/**
	 * The identifier of a folder filter: the public tree or the session user's tree (tree id followed
	 * by "N" or "Y", any case) becomes a {@link RootIdentifier}, anything else an asset identifier.
	 */
	public static AssetIdentifier getContainerFilterIdentifier(SecuritySession session, String id) {
		String[] trees = { NestedTreeUtils.PUBLIC_TREE_ID.asString(), session.getUserId().asString() };
		for (String tree : trees) {
			if ((tree + "N").equalsIgnoreCase(id) || (tree + "Y").equalsIgnoreCase(id))
				return new RootIdentifier(new TeamsIdentifier(id));
		}
		return new AssetIdentifier(id);
	}

	/**
	 * Merges two facet restriction lists: a restriction of the second list replaces the one of the
	 * first list on the same field; the others are kept in order.
	 */
	public static List<FacetFieldRestriction> mergeFacetRestrictionLists(List<FacetFieldRestriction> base, List<FacetFieldRestriction> added) {
		Map<TeamsIdentifier, FacetFieldRestriction> byField = new LinkedHashMap<TeamsIdentifier, FacetFieldRestriction>();
		if (base != null) {
			for (FacetFieldRestriction r : base)
				byField.put(r.getFieldId(), r);
		}
		if (added != null) {
			for (FacetFieldRestriction r : added) {
				byField.remove(r.getFieldId());
				byField.put(r.getFieldId(), r);
			}
		}
		return new ArrayList<FacetFieldRestriction>(byField.values());
	}

	/** Returns the search filters of {@link #SEARCH_FILTERS_RESOURCE} by id; none when it is absent. */
	public static Map<String, SearchFilter> retrieveAllSearchFilters() throws BaseTeamsException {
		Map<String, SearchFilter> filters = new LinkedHashMap<String, SearchFilter>();
		InputStream in = SearchServiceUtil.class.getClassLoader().getResourceAsStream(SEARCH_FILTERS_RESOURCE);
		if (in == null)
			return filters;
		Properties p = new Properties();
		try {
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new BaseTeamsException("message.error.search.filters", "Search filters cannot be read", e);
		}
		for (String id : p.stringPropertyNames())
			filters.put(id, parseFilter(id, p.getProperty(id)));
		return filters;
	}

	/** Parses one filter definition: fieldId|operatorId|value|mandatory. */
	static SearchFilter parseFilter(String id, String definition) throws BaseTeamsException {
		String[] parts = definition.split("\\|", -1);
		if (parts.length != 4)
			throw new BaseTeamsException("message.error.search.filters", "Search filter " + id + " must read fieldId|operatorId|value|mandatory");
		SearchFilter f = new SearchFilter();
		f.setFieldId(parts[0].trim());
		f.setOperatorId(parts[1].trim());
		f.setValue(parts[2]);
		f.setMandatory(Boolean.parseBoolean(parts[3].trim()));
		return f;
	}
}
