/*
 * Mutable holder linking a process name to a collection of field-and-model pairs, both filled only
 * through setters.
 */
package com.eldanex.server.bpm.metadata.bean;

import java.util.Collection;

class ProcessToFields   {
	private String _processName;
	private Collection<FieldAndModel> _fieldAndModels;

	

	 String getProcessName() {
		return _processName;
	}

	 void setProcessName(String processName) {
		this._processName = processName;
	}

	 /**
	  * Returns the stored collection reference itself, and null until setFieldAndModels has been
	  * called.
	  */
	 Collection<FieldAndModel> getFieldAndModels() {
		return _fieldAndModels;
	}

	 void setFieldAndModels(Collection<FieldAndModel> fieldAndModels) {
		this._fieldAndModels = fieldAndModels;
	}
	 

}
