package com.weldero.job.task;

import java.io.Serializable;

import java.util.Map;

/**
 * ComboFormField value type of the job.task area, carried between the server and its clients.
 */
public class ComboFormField extends FormField {

	private static final long serialVersionUID = 1L;

	private Object dataSource;
	private Object dataSourceValue;
	private Map<Object,String> inputValues;

	public Object getDataSource() {
		return dataSource;
	}

	public void setDataSource(Object dataSource) {
		this.dataSource = dataSource;
	}

	public Object getDataSourceValue() {
		return dataSourceValue;
	}

	public void setDataSourceValue(Object dataSourceValue) {
		this.dataSourceValue = dataSourceValue;
	}

	public Map<Object,String> getInputValues() {
		return inputValues;
	}

	public void setInputValues(Map<Object,String> inputValues) {
		this.inputValues = inputValues;
	}


}
