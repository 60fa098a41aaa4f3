/*
 * Keeps, in insertion order, the objects linked to each security policy id. The inverting
 * constructor fills the map from an asset map, and the other methods read or write it directly.
 */
package com.eldanex.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * A map from security policy id to the list of objects (e.g. asset ids) associated with it.
 */
public class SecurityPolicyIdMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Policy ids stay in first-seen order, and the raw lists accept any object type.
	 */
	private final Map<TeamsNumberIdentifier, List> map = new LinkedHashMap<TeamsNumberIdentifier, List>();

	public SecurityPolicyIdMap()
	{
	}

	/**
	 * Inverts a map from asset id to the policies (ids or policies) of the asset into a map from
	 * policy id to the asset ids.
	 */
	@SuppressWarnings("unchecked")
	public SecurityPolicyIdMap(AssetIdMap assetMap)
	{
		// A null asset map leaves this map empty.
		if (assetMap == null)
		{
			return;
		}
		for (Object key : assetMap.getAssetIdSet())
		{
			AssetIdentifier assetId = (AssetIdentifier) key;
			Object value = assetMap.getAssociatedObjectForAssetId(assetId);
			// The asset's value may be a collection, an array or a single object, and each is
			// turned into a collection so one loop handles all three; a lone id 7 becomes [7].
			Collection<?> policies = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
			for (Object policy : policies)
			{
				TeamsNumberIdentifier policyId = toPolicyId(policy);
				// Null values and values that are no policy, identifier or number are skipped.
				if (policyId == null)
				{
					continue;
				}
				List list = map.get(policyId);
				if (list == null)
				{
					list = new ArrayList();
					map.put(policyId, list);
				}
				// If an asset's value names the same policy twice, its id is added twice.
				list.add(assetId);
			}
		}
	}

	private static TeamsNumberIdentifier toPolicyId(Object policy)
	{
		if (policy instanceof SecurityPolicy)
		{
			return ((SecurityPolicy) policy).getId();
		}
		if (policy instanceof TeamsNumberIdentifier)
		{
			return (TeamsNumberIdentifier) policy;
		}
		if (policy instanceof TeamsIdentifier)
		{
			return new TeamsNumberIdentifier(((TeamsIdentifier) policy).asString());
		}
		if (policy instanceof Number)
		{
			// Goes through longValue, so a fraction is cut off: 3.9 becomes 3.
			return new TeamsNumberIdentifier(((Number) policy).longValue());
		}
		return null;
	}

	public void putSecurityPolicyIdAndAssociatedObject(TeamsNumberIdentifier securityPolicyId, List associatedObject)
	{
		// Replaces any list already held for the id.
		map.put(securityPolicyId, associatedObject);
	}

	public List getAssociatedObjectForSecurityPolicyId(TeamsNumberIdentifier securityPolicyId)
	{
		return map.get(securityPolicyId);
	}

	public Set<TeamsNumberIdentifier> getSecurityPolicyIdSet()
	{
		// The returned set is backed by the map, so it reflects later puts.
		return map.keySet();
	}
}
