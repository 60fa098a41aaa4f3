package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Asks a search plug-in for completions of the input from one index.
 */
public class SearchSuggestionRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier pluginId;
	private String indexId;
	private String input;

	/** Returns the pluginId. */
	public TeamsIdentifier getPluginId() {
		return pluginId;
	}

	/** Sets the pluginId. */
	public void setPluginId(TeamsIdentifier pluginId) {
		this.pluginId = pluginId;
	}

	/** Returns the indexId. */
	public String getIndexId() {
		return indexId;
	}

	/** Sets the indexId. */
	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	/** Returns the input. */
	public String getInput() {
		return input;
	}

	/** Sets the input. */
	public void setInput(String input) {
		this.input = input;
	}

}
