package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * One level of a cascading group: a column of the group's domain table, with its prompt, domain and sequence.
 */
public class CascadingElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private CascadingTableElementId _id;
	private String _prompt;
	private TeamsIdentifier _domainId;
	private int _seq;

	public CascadingElement() {
	}

	public CascadingTableElementId getId() {
		return _id;
	}

	public void setId(CascadingTableElementId id) {
		_id = id;
	}

	public String getPrompt() {
		return _prompt;
	}

	public void setPrompt(String prompt) {
		_prompt = prompt;
	}

	/** Domain giving the level's display values. */
	public TeamsIdentifier getDomainId() {
		return _domainId;
	}

	public void setDomainId(TeamsIdentifier domainId) {
		_domainId = domainId;
	}

	/** Level, from 1 (top). */
	public int getSeq() {
		return _seq;
	}

	public void setSeq(int seq) {
		_seq = seq;
	}

}
