package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A comparison operator offered for fields of one data type, with its SQL form.
 */
public class SearchRelationalOperator implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String datatype;
	private String sqlExpression;
	private int displaySequence;
	private int expectedValueCount;

	/** Returns the id. */
	public TeamsIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the datatype. */
	public String getDatatype() {
		return datatype;
	}

	/** Sets the datatype. */
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	/** Returns the sqlExpression. */
	public String getSqlExpression() {
		return sqlExpression;
	}

	/** Sets the sqlExpression. */
	public void setSqlExpression(String sqlExpression) {
		this.sqlExpression = sqlExpression;
	}

	/** Returns the displaySequence. */
	public int getDisplaySequence() {
		return displaySequence;
	}

	/** Sets the displaySequence. */
	public void setDisplaySequence(int displaySequence) {
		this.displaySequence = displaySequence;
	}

	/** Returns the expectedValueCount. */
	public int getExpectedValueCount() {
		return expectedValueCount;
	}

	/** Sets the expectedValueCount. */
	public void setExpectedValueCount(int expectedValueCount) {
		this.expectedValueCount = expectedValueCount;
	}

}
