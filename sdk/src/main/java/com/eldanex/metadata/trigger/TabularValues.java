package com.eldanex.metadata.trigger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table field as strings, in row order.
 */
public class TabularValues implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> _strings = new ArrayList<String>();

	public List<String> getStrings() {
		return _strings;
	}

	public void setStrings(List<String> strings) {
		_strings = strings;
	}
}
