package com.weldero.reports.wrapper;

import java.io.Serializable;

/**
 * MagellanFile value type of the reports.wrapper area, carried between the server and its clients.
 */
public class MagellanFile implements Serializable {

	private static final long serialVersionUID = 1L;
}
