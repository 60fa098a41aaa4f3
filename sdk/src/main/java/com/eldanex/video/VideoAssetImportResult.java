package com.eldanex.video;

import java.io.Serializable;

/**
 * TODO
 */
public class VideoAssetImportResult implements Serializable
{
	private static final long serialVersionUID = 1L;



	/*?CTOR AssetImportResult  // SubmitVideoImportJobTask.java:244*/
}
