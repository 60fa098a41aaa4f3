package com.weldero.creativereview.viki;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.eldanex.asset.Asset;
import com.eldanex.content.ContentInfo;

/**
 * An asset as it is handed to a Viki review session: its id, name, version, MIME type, the content
 * (content manager and path) the viewer shows, and the metadata strings shown as its description.
 */
public class AssetObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String assetId;
	private String name;
	private int version;
	private String mimeType;
	private String contentManagerId;
	private String contentPath;
	private List<String> metaDataFields = new ArrayList<String>();

	public AssetObject() {
	}

	/**
	 * Takes id, name, version and MIME type from the asset, and the content manager id and path of
	 * its master content when it has one.
	 */
	public AssetObject(Asset asset) {
		this.assetId = asset.getAssetId() == null ? null : asset.getAssetId().asString();
		this.name = asset.getName();
		this.version = asset.getVersion();
		this.mimeType = asset.getMimeType();
		ContentInfo master = asset.getAssetContentInfo() == null ? null : asset.getAssetContentInfo().getMasterContent();
		if (master != null) {
			this.contentManagerId = master.getContentManagerId() == null ? null : master.getContentManagerId().getId();
			this.contentPath = master.getContentPath();
		}
	}

	public String getAssetId() {
		return assetId;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getContentManagerId() {
		return contentManagerId;
	}

	public void setContentManagerId(String contentManagerId) {
		this.contentManagerId = contentManagerId;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public List<String> getMetaDataFields() {
		return metaDataFields;
	}

	public void setMetaDataFields(List<String> metaDataFields) {
		this.metaDataFields = metaDataFields;
	}
}
