package com.weldero.reports.wrapper;

import java.io.Serializable;

/**
 * MagellanFileListResponse value type of the reports.wrapper area, carried between the server and its clients.
 */
public class MagellanFileListResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalCount;

	/**
	 * @return how many files the listing holds
	 */
	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
