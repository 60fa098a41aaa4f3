package com.eldanex.reports;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Date;

/**
 * A registered report: its name, where its design file lies, its type, whether it is published, its place in the report list and when it was added and last changed.
 */
public class Report implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String reportName;
	private String reportLocation;
	private ReportType reportType;
	private String status;
	private int displayOrder;
	private Date createDate;
	private Date updateDate;

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public String getReportName()
	{
		return reportName;
	}

	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	public String getReportLocation()
	{
		return reportLocation;
	}

	public void setReportLocation(String reportLocation)
	{
		this.reportLocation = reportLocation;
	}

	public ReportType getReportType()
	{
		return reportType;
	}

	public void setReportType(ReportType reportType)
	{
		this.reportType = reportType;
	}

	/**
	 * @return the {@link ReportStatus} value of the report
	 */
	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public int getDisplayOrder()
	{
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}
}
