package com.eldanex.server.reports.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reports.Report;

/**
 * A mutable holder for a report, its identifier and its type; none of the setters check for null,
 * so any field may be unset.
 */
public class ReportEntity {
	
	private TeamsIdentifier _id;
	private Report _report;
	/**
	 * This holds the type as a separate entity next to the report itself, and nothing here keeps
	 * the two consistent.
	 */
	private ReportTypeEntity _reportTypeEntity;
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public TeamsIdentifier getId() {
		return _id;
	}
	/**
	 * Sets the id.
	 *
	 * @param _id the new id
	 */
	public void setId(TeamsIdentifier _id) {
		this._id = _id;
	}
	/**
	 * Gets the report.
	 *
	 * @return the report
	 */
	public Report getReport() {
		return _report;
	}
	/**
	 * Sets the report.
	 *
	 * @param report the new report
	 */
	public void setReport(Report report) {
		this._report = report;
	}
	/**
	 * Gets the report type entity.
	 *
	 * @return the report type entity
	 */
	public ReportTypeEntity getReportTypeEntity() {
		return _reportTypeEntity;
	}
	/**
	 * Sets the report type entity.
	 *
	 * @param reportTypeEntity the new report type entity
	 */
	public void setReportTypeEntity(ReportTypeEntity reportTypeEntity) {
		this._reportTypeEntity = reportTypeEntity;
	}
}
