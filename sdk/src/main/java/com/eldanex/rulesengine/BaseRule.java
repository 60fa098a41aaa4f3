package com.eldanex.rulesengine;

import java.io.Serializable;

/**
 * Base of the facts handed to the rule engine: each has an id and a name.
 */
public abstract class BaseRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _name;

	protected BaseRule() {
	}

	protected BaseRule(String id, String name) {
		_id = id;
		_name = name;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _id + ", " + _name + "]";
	}
}
