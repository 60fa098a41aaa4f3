package com.eldanex.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An export URL: the asset list behind a link sent out by mail, with the mail fields (to, cc, reply-to, subject, body) and when the link expires.
 */
public class ExportURL implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String body;
	private String ccAddress;
	private String replyTo;
	private String subject;
	private String toAddress;
	private List<ExportURLAssets> uRLAssetsList = new ArrayList<ExportURLAssets>();
	private Date urlExpiryTime;
	private Date createdDate;

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getCcAddress()
	{
		return ccAddress;
	}

	public void setCcAddress(String ccAddress)
	{
		this.ccAddress = ccAddress;
	}

	public String getReplyTo()
	{
		return replyTo;
	}

	public void setReplyTo(String replyTo)
	{
		this.replyTo = replyTo;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getToAddress()
	{
		return toAddress;
	}

	public void setToAddress(String toAddress)
	{
		this.toAddress = toAddress;
	}

	public List<ExportURLAssets> getURLAssetsList()
	{
		return uRLAssetsList;
	}

	public void setURLAssetsList(List<ExportURLAssets> uRLAssetsList)
	{
		this.uRLAssetsList = uRLAssetsList;
	}

	public Date getUrlExpiryTime()
	{
		return urlExpiryTime;
	}

	public void setUrlExpiryTime(Date urlExpiryTime)
	{
		this.urlExpiryTime = urlExpiryTime;
	}

	public void setCreatedDate(Date createdDate)
	{
		this.createdDate = createdDate;
	}

	/**
	 * Adds one asset to the URL's asset list.
	 */
	public void addElement(ExportURLAssets asset)
	{
		uRLAssetsList.add(asset);
	}
}
