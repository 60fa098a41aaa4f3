package com.eldanex.rulesengine;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An asset as the rule engine sees it: id, name, model and its metadata categories by name.
 */
public class RuleAsset extends BaseRule {

	private static final long serialVersionUID = 1L;

	private String _modelId;
	private Map<String, RuleCategory> _categories = new LinkedHashMap<String, RuleCategory>();

	public RuleAsset(String id, String name) {
		super(id, name);
	}

	public String getModelId() {
		return _modelId;
	}

	public void setModelId(String modelId) {
		_modelId = modelId;
	}

	public void addRuleCategory(String categoryName, RuleCategory category) {
		_categories.put(categoryName, category);
	}

	/** The category with the name; null when the asset has none. */
	public RuleCategory getRuleCategory(String categoryName) {
		return _categories.get(categoryName);
	}

	public Collection<RuleCategory> getRuleCategories() {
		return _categories.values();
	}
}
