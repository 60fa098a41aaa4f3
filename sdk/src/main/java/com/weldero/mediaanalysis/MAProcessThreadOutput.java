package com.weldero.mediaanalysis;

import java.io.Serializable;

/**
 * MAProcessThreadOutput value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MAProcessThreadOutput implements Serializable {

	private static final long serialVersionUID = 1L;

	private Boolean status;
	private String standardOutContents;

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getStandardOutContents() {
		return standardOutContents;
	}

	public void setStandardOutContents(String standardOutContents) {
		this.standardOutContents = standardOutContents;
	}


}
