package com.weldero.reports.wrapper;

import java.io.Serializable;

/**
 * MagellanFile value type of the reports.wrapper area, carried between the server and its clients.
 */
public class MagellanFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * @return the id of the file in the Magellan repository
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
