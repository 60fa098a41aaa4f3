/*
 * Bundles export job data, an export request, an export list and a login name into one
 * Serializable holder. It can be filled through the four-argument constructor, or through the
 * no-argument constructor followed by the setters. Each getter returns the stored reference as
 * set, and any field stays null until assigned.
 */
package com.eldanex.server.export;

import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;

import java.io.Serializable;

/**
 * Serializing an instance also needs each non-null field's own type to be serializable, or writing
 * it fails.
 */
public class ExportTimerData implements Serializable
{
    private ExportJobData _exportJobData;
    private ExportRequest _exportRequest;
    private ExportList _exportList;
    private String _loginName;
    
    public ExportTimerData()
    {
    }
    
    /**
     * The exportTaskData argument is stored as the export job data.
     */
    public ExportTimerData(ExportJobData exportTaskData, ExportRequest exportRequest,
                        ExportList exportList, String loginName)
    {
        _exportJobData = exportTaskData;
        _exportRequest = exportRequest;
        _exportList = exportList;
        _loginName = loginName;
    }
    
    public ExportList getExportList() {
        return _exportList;
    }

    public void setExportList(ExportList exportList) {
        this._exportList = exportList;
    }

    public ExportRequest getExportRequest() {
        return _exportRequest;
    }

    public void setExportRequest(ExportRequest exportRequest) {
        this._exportRequest = exportRequest;
    }

    public ExportJobData getExportJobData() {
        return _exportJobData;
    }

    public void setExportJobData(ExportJobData exportTaskData) {
        this._exportJobData = exportTaskData;
    }
    
    /**
     * @return the loginName
     */
    public String getLoginName() {
        return _loginName;
    }

    /**
     * @param loginName the loginName to set
     */
    public void setLoginName(String loginName) {
        this._loginName = loginName;
    }
    
}
