package com.eldanex.rulesengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a validation run found: the rules report each failure (the object failing and why) here.
 */
public class RuleFailure implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> _failedObjects = new ArrayList<String>();
	private List<String> _messages = new ArrayList<String>();

	/** Records a failure of the named object (asset or folder). */
	public void addFailure(String objectName, String message) {
		_failedObjects.add(objectName);
		_messages.add(message);
	}

	/** The failure messages, in the order reported. */
	public List<String> getMessages() {
		return new ArrayList<String>(_messages);
	}

	/** The names of the failing objects, in the order reported (one per message). */
	public List<String> getFailedObjects() {
		return new ArrayList<String>(_failedObjects);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < _messages.size(); i++) {
			buf.append(_failedObjects.get(i)).append(": ").append(_messages.get(i)).append('\n');
		}
		return buf.toString();
	}
}
