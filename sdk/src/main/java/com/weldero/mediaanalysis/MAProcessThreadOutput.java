package com.weldero.mediaanalysis;

import java.io.Serializable;

/**
 * MAProcessThreadOutput value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MAProcessThreadOutput implements Serializable {

	private static final long serialVersionUID = 1L;

	private Boolean status;
	private Object standardOutContents;

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public Object getStandardOutContents() {
		return standardOutContents;
	}

	public void setStandardOutContents(Object standardOutContents) {
		this.standardOutContents = standardOutContents;
	}


}
