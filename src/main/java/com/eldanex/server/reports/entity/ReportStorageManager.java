package com.eldanex.server.reports.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.reports.Report;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * The ReportStorageManager class manages all db storage related functions for Report objects
 *
 */
public final class ReportStorageManager {
    /** The log. */
    private static final Log log = LogFactory.getLog(ReportStorageManager.class);

    /** The Constant RETRIEVE_REPORT_INFO. */
    private static final String RETRIEVE_REPORT_INFO = ReportStorageManager.class.getName() + ".RETRIEVE_REPORTS";

    /** The Constant RETRIEVE_REPORT_INFO_BY_TYPE. */
    private static final String RETRIEVE_REPORT_INFO_BY_TYPE = ReportStorageManager.class.getName() + ".RETRIEVE_REPORTS_BY_TYPE";

    /** The Constant RETRIEVE_REPORT_DATA. */
    private static final String RETRIEVE_REPORT_DATA = ReportStorageManager.class.getName() + ".RETRIEVE_REPORT_DATA";

    /** The Constant UPDATE_REPORT_ORDER_BY_ID. */
    private static final String UPDATE_REPORT_ORDER_BY_ID = ReportStorageManager.class.getName() + ".UPDATE_REPORT_ORDER_BY_ID";

    /** The Constant UPDATE_REPORT_STATUS_BY_REPORT_TYPE. */
    private static final String UPDATE_REPORT_STATUS_BY_REPORT_TYPE = ReportStorageManager.class.getName() + ".UPDATE_REPORT_STATUS_BY_REPORT_TYPE";

    /** The Constant UPDATE_REPORT_CREATED_DATE_BY_REPORT_TYPE. */
    private static final String UPDATE_REPORT_CREATED_DATE_BY_REPORT_TYPE = ReportStorageManager.class.getName() + ".UPDATE_REPORT_CREATED_DATE_BY_REPORT_TYPE";
    
    /** The Constant RETRIEVE_REPORT_TYPES. */
    private static final String RETRIEVE_REPORT_TYPES = ReportStorageManager.class.getName() + ".RETRIEVE_REPORT_TYPES";

    /** The Constant _instance. */
    private static final ReportStorageManager _instance = new ReportStorageManager();

    /**
     * Instantiates a new reports storage manager.
     */
    private ReportStorageManager() {}

    /**
     * Gets the single instance of ReportStorageManager.
     * 
     * @return single instance of ReportStorageManager
     */
    public static final ReportStorageManager getInstance() {
        return _instance;
    }

    /**
     * Retrieve all reports.
     * 
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @return the list
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    @SuppressWarnings("unchecked")
    public List<Report> retrieveAllReports(StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>retrieveAllReports");

        Session session = storageContext.getHibernateSession();
        List<ReportEntity> reportsEntityList = null;
        List<Report> reports = null;
        try {
            Query query = session.getNamedQuery(RETRIEVE_REPORT_INFO);
            reportsEntityList = query.list();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Executing query failed", e);
        }

        // A null or empty result from the query returns null rather than an empty list, so callers
        // must check for null.
        if (reportsEntityList != null && reportsEntityList.size() > 0) {
            reports = new ArrayList<Report>();
            for (Object object : reportsEntityList) {
                // Each row is converted through Jackson into a list, so the named query yields
                // rows whose first element is the report entity.
                List<Object> list = JacksonSerializationUtil.deserializeObjectByType(object, new TypeReference<List<Object>>() {});
                // Only the first element of each row is used, and an empty row would throw
                // IndexOutOfBoundsException here.
                Object report = list.get(0);
                ReportEntity reportEntity = JacksonSerializationUtil.deserializeObjectByType(report, new TypeReference<ReportEntity>() {});
                // The report type lives on the joined type entity, so it is copied onto the Report
                // before returning; a null type entity would throw here.
                reportEntity.getReport().setReportType(reportEntity.getReportTypeEntity().getReportType());
                reports.add(reportEntity.getReport());
            }
        } else {
            log.debug("No reports found.");
        }

        log.trace("<<retrieveAllReports");

        return reports;
    }

    /**
     * Retrieve reports by types.
     * 
     * @param reportType
     *            the report type
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @return the list
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    @SuppressWarnings("unchecked")
    public List<Report> retrieveReportsByType(String reportType, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>retrieveReportsByType");

        Session session = storageContext.getHibernateSession();
        List<ReportEntity> reportsEntityList = null;
        List<Report> reports = null;
        try {
            Query query = session.getNamedQuery(RETRIEVE_REPORT_INFO_BY_TYPE);
            query.setParameter("type", reportType);
            reportsEntityList = query.list();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Executing query failed", e);
        }
        // As in retrieveAllReports, no match returns null rather than an empty list.
        if (reportsEntityList != null && reportsEntityList.size() > 0) {
            reports = new ArrayList<Report>();
            for (Object object : reportsEntityList) {
                // Rows are converted the same way as in retrieveAllReports, so both named queries
                // must keep the entity as the first element of each row.
                List<Object> list = JacksonSerializationUtil.deserializeObjectByType(object, new TypeReference<List<Object>>() {});
                Object report = list.get(0);
                ReportEntity reportEntity = JacksonSerializationUtil.deserializeObjectByType(report, new TypeReference<ReportEntity>() {});
                reportEntity.getReport().setReportType(reportEntity.getReportTypeEntity().getReportType());
                reports.add(reportEntity.getReport());
            }
        } else {
            log.debug("No reports found.");
        }

        log.trace("<<retrieveReportsByType");

        return reports;
    }

    /**
     * Retrieve Report data given report id.
     * 
     * @param id
     *            the id
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @return the byte[]
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public byte[] retrieveReportDataById(TeamsIdentifier id, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>>retrieveReportDataById");

        Session session = storageContext.getHibernateSession();

        byte[] reportData = null;

        try {
            org.hibernate.query.Query hibernateQuery = storageContext.getHibernateSession().getNamedQuery(RETRIEVE_REPORT_DATA);
            hibernateQuery.setParameter("id", id);
            List dataList = hibernateQuery.list();
            // An empty result leaves the return value null, so a missing report yields null rather
            // than an exception; only the first row is used.
            if (!dataList.isEmpty()) {
                reportData = (byte[]) dataList.get(0);
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.default", "No  report exists or error while retrieve  report data", e);
        }

        log.trace("<<<retrieveReportDataById");

        return reportData;
    }

    /**
     * Retrieve reports by name.
     * 
     * @param reportName
     *            the report name
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @return the report
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public Report retrieveReportByName(String reportName, StorageContext storageContext) throws BaseTeamsException {

        log.trace(">>retrieveReportByName");

        Session hibernateSession = storageContext.getHibernateSession();

        Report report = null;

        try {
            Criteria criteria = hibernateSession.createCriteria(ReportEntity.class);
            criteria.add(Restrictions.eq("Report.reportName", reportName));
            // uniqueResult throws a HibernateException, wrapped below, if more than one report has
            // this name, and returns null if none does.
            ReportEntity reportEntity = (ReportEntity) criteria.uniqueResult();

            if (reportEntity != null) {
                report = reportEntity.getReport();
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
        }

        log.trace("<<retrieveReportByName");

        return report;
    }

    /**
     * Retrieve report by id.
     * 
     * @param id
     *            the id
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @return the report
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public Report retrieveReportById(TeamsIdentifier id, StorageContext storageContext) throws BaseTeamsException {

        log.trace(">>retrieveReportById");

        Session session = storageContext.getHibernateSession();

        Report report = null;
        try {
            // load may return a proxy without reading the row, so a missing id may only fail when
            // getReport is called; that failure is wrapped only if it is a HibernateException.
            ReportEntity reportEntity = session.load(ReportEntity.class, id);
            report = reportEntity.getReport();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
        }

        log.trace("<<retrieveReportById");

        return report;
    }

    /**
     * Adds the report.
     * 
     * @param report
     *            the report
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public void addReport(Report report, StorageContext storageContext) throws BaseTeamsException {

        log.trace(">>>addReport");

        ReportEntity reportEntity = new ReportEntity();

        // Generate an id
        String sequenceName = "SYS_SEQ";
        // The id comes from the shared SYS_SEQ sequence through the JDBC connection, so each call
        // consumes a sequence value even if the save later fails.
        long setIdLong = SequenceUtil.getNextValueInSequence(sequenceName, storageContext.getJDBCConnection());

        TeamsNumberIdentifier id = new TeamsNumberIdentifier(Long.valueOf(setIdLong));

        // Create and save the record
        reportEntity.setId(id);
        
        Session session = storageContext.getHibernateSession();
        // The new report is placed after the current highest display order, for example a maximum
        // of 4 gives the new report 5.
        Criteria criteria = session.createCriteria(ReportEntity.class).setProjection(Projections.max("Report.displayOrder"));

        // With no reports stored, max returns null and the display order passed in on the report
        // is kept unchanged.
        if (criteria.uniqueResult() != null) {
            // The projection runs a second time here, and its result must map to Integer or the
            // cast fails; concurrent adds can read the same maximum and get equal orders.
            int maxDisplayOrder = ((Integer) criteria.uniqueResult()).intValue();
            report.setDisplayOrder(maxDisplayOrder + 1);
        }       
        
        reportEntity.setReport(report);

        // Only save and flush are wrapped, so Hibernate errors from the sequence or the max query
        // above propagate unwrapped.
        try {
            session.save(reportEntity);
            session.flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
        }

        log.trace("<<<addReport");

    }

    /**
     * Update report.
     * 
     * @param report
     *            the report to update
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public void updateReport(Report report, StorageContext storageContext) throws BaseTeamsException {

        log.trace(">>>updateReport");

        // A new detached entity is built from the report's own id, so update writes every mapped
        // field from this report and fails if no row with that id exists.
        ReportEntity reportEntity = new ReportEntity();

        reportEntity.setReport(report);
        reportEntity.setId(report.getId());

        Session session = storageContext.getHibernateSession();
        try {
            session.update(reportEntity);
            session.flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
        }

        log.trace("<<<updateReport");
    }

    /**
     * Updates the display order of the report with the given id.
     * 
     * @param id
     *            the report id
     * @param order
     *            the display order value
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public void updateReportOrderById(String id, int order, StorageContext storageContext) throws BaseTeamsException {

        log.trace(">>updateReportOrderById");

        Session session = storageContext.getHibernateSession();

        try {
            // This bulk update bypasses the session cache, so report entities already loaded in
            // this session keep their old display order.
            org.hibernate.query.Query hibernateQuery = storageContext.getHibernateSession().getNamedQuery(UPDATE_REPORT_ORDER_BY_ID);
            hibernateQuery.setParameter("order", order);
            hibernateQuery.setParameter("id", id);
            hibernateQuery.executeUpdate();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.default", "Database Error", e);
        }

        log.trace("<<updateReportOrderById");

    }
    
    
    /**
     * Updates the created date and status of the reports matching each given report's type.
     * 
     * @param reportList
     *            the report List
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @return the result of the last executed update
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public int updateReportsStatusByReportType(List<Report> reportList, StorageContext storageContext) throws BaseTeamsException {

        log.trace(">>updateReportsStatusByReportType");
        
        // Only the row count of the last executed update is returned, and an empty list returns 0.
        int queryResult = 0;
        try {
            org.hibernate.query.Query hibernateQuery = null;
            // Every report runs two bulk updates, created date then status and update date,
            // matched by type name.
            for (Report report : reportList) {
                hibernateQuery = storageContext.getHibernateSession().getNamedQuery(UPDATE_REPORT_CREATED_DATE_BY_REPORT_TYPE);
                hibernateQuery.setTimestamp("CREATE_DT", report.getCreateDate());
                // The type name is wrapped in % wildcards, so every type whose name contains this
                // one is updated too, for example "Asset" also matches "AssetUsage".
                hibernateQuery.setString("reportTypeName", "%" + report.getReportType().getName() + "%");
                queryResult = hibernateQuery.executeUpdate();

                hibernateQuery = storageContext.getHibernateSession().getNamedQuery(UPDATE_REPORT_STATUS_BY_REPORT_TYPE);
                hibernateQuery.setString("status", report.getStatus());
                hibernateQuery.setTimestamp("UPDATE_DT", report.getUpdateDate());
                hibernateQuery.setString("reportTypeName", "%" + report.getReportType().getName() + "%");
                queryResult = hibernateQuery.executeUpdate();                
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Database Error", e);
        }

        log.trace("<<updateReportsStatusByReportType");
        return queryResult;
    }    
    

    /**
     * Removes the report given a report id.
     * 
     * @param ReportId
     *            the report id
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public void removeReport(TeamsIdentifier ReportId, StorageContext storageContext) throws BaseTeamsException {

        log.trace(">>>removeReport");

        Session session = storageContext.getHibernateSession();

        try {
            // load followed by delete needs the row to exist, and the flush makes a missing row
            // surface here as a HibernateException that is wrapped.
            ReportEntity reportEntity = session.load(ReportEntity.class, ReportId);
            session.delete(reportEntity);
            session.flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
        }

        log.trace("<<<removeReport");
    }

    /**
     * Retrieve report types.
     * 
     * @param storageContext
     *            the context spanning this invocation
     * 
     * @return the list
     * 
     * @throws BaseTeamsException
     *             the base teams exception
     */
    @SuppressWarnings("unchecked")
    public List<String> retrieveReportTypes(StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>retrieveReportTypes");

        Session session = storageContext.getHibernateSession();
        List<ReportTypeEntity> reportTypeEntityList = null;
        List<String> reportTypes = null;
        try {
            Query query = session.getNamedQuery(RETRIEVE_REPORT_TYPES);
            reportTypeEntityList = query.list();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Executing query failed", e);
        }

        // As in the report queries, no types returns null rather than an empty list.
        if (reportTypeEntityList != null && !reportTypeEntityList.isEmpty()) {
            reportTypes = new ArrayList<String>();
            for (ReportTypeEntity entity: reportTypeEntityList) {
                // Each entry is the type's value rather than its name, and a null report type
                // would throw here.
                reportTypes.add(entity.getReportType().getValue());
            }
        } else {
            log.debug("No report types found.");
        }

        log.trace("<<retrieveReportTypes");

        return reportTypes;
    }
}
