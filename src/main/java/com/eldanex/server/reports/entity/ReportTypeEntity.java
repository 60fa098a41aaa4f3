package com.eldanex.server.reports.entity;

import com.eldanex.reports.ReportType;

/**
 * Hibernate-mapped holder that pairs a numeric id with a ReportType, and is read through
 * ReportEntity to supply each report's type.
 */
public class ReportTypeEntity {

    /** id */
    private int _id;

    /** reportType */
    private ReportType reportType;
    
    /**
     * The default constructor
     */
    public ReportTypeEntity() {

    }
    
    /**
     * Retrieves the id
     * @return The id
     */
    public int getId() {
        return _id;
    }

    /**
     * Sets the id column
     * @param id The id to set
     */
    public void setId(int id) {
       _id = id;
    }

    /**
     * Retrieves the report type
     * @return The report type
     */
    public ReportType getReportType() {
        return this.reportType;
    }
    
    /**
     * Sets the report type
     * @param reportType The report type
     */
    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }
}
