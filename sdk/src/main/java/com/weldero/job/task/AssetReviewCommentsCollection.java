package com.weldero.job.task;

import java.io.Serializable;

/**
 * AssetReviewCommentsCollection value type of the job.task area, carried between the server and its clients.
 */
public class AssetReviewCommentsCollection implements Serializable {

	private static final long serialVersionUID = 1L;


}
