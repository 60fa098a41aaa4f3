package com.weldero.job.task;

import java.util.Map;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Radio buttons of a task form: the selected value, with the choices taken from a data source.
 */
public class RadioButtonFormField extends FormField {

	private static final long serialVersionUID = 1L;

	private Object value;
	private DataSource dataSource;
	private String dataSourceValue;
	private Map<Object, String> inputValues;

	@Override
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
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

	/**
	 * The choices offered (value to display text), loaded from the data source when the form is shown; not part of the form XML.
	 */
	@XmlTransient
	public Map<Object, String> getInputValues() {
		return inputValues;
	}

	public void setInputValues(Map<Object, String> inputValues) {
		this.inputValues = inputValues;
	}
}
