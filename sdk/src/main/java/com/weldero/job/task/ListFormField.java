package com.weldero.job.task;

import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A multiple-choice list of a task form: the selected values, with the choices taken from a data source.
 */
public class ListFormField extends FormField {

	private static final long serialVersionUID = 1L;

	private List<Object> value;
	private DataSource dataSource;
	private String dataSourceValue;
	private Map<Object, String> inputValues;

	@Override
	public List<Object> getValue() {
		return value;
	}

	public void setValue(List<Object> value) {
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
