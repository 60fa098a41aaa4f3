package com.weldero.job.task;

import java.io.Serializable;

/**
 * TextFormField value type of the job.task area, carried between the server and its clients.
 */
public class TextFormField extends FormField {

	private static final long serialVersionUID = 1L;

	private Object dataSource;
	private Object dataSourceValue;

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


}
