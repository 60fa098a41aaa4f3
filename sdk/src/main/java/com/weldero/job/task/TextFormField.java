package com.weldero.job.task;

/**
 * A text input of a task form; its value may name job context entries as {key}.
 */
public class TextFormField extends FormField {

	private static final long serialVersionUID = 1L;

	private String value;
	private DataSource dataSource;
	private String dataSourceValue;

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getDataSourceValue() {
		return dataSourceValue;
	}

	public void setDataSourceValue(String dataSourceValue) {
		this.dataSourceValue = dataSourceValue;
	}
}
