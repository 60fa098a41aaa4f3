package com.weldero.creativereview.viki;

import java.io.Serializable;

/**
 * VikiServiceImpl value type of the creativereview.viki area, carried between the server and its clients.
 */
public class VikiServiceImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum SetDocumentApprovalStatus {
		
	}

	public enum CreateProofSession {
		
	}
}
