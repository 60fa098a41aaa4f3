package com.eldanex.rulesengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder as the rule engine sees it: id, name and its assets by name.
 */
public class RuleContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _name;
	private Map<String, RuleAsset> _assets = new LinkedHashMap<String, RuleAsset>();

	public RuleContainer(String id, String name) {
		_id = id;
		_name = name;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	/** Adds an asset under its name (replacing an asset of the same name). */
	public void addRuleAsset(String assetName, RuleAsset asset) {
		_assets.put(assetName, asset);
	}

	public RuleAsset getRuleAsset(String assetName) {
		return _assets.get(assetName);
	}

	/** The assets, in the order they were added. */
	public List<RuleAsset> getAssets() {
		return new ArrayList<RuleAsset>(_assets.values());
	}

	/** Number of assets. */
	public int getAssetCount() {
		return _assets.size();
	}
}
