/*
 * Serializable holder that keeps together everything an export run needs: the job data, the export
 * request, the export list and the requesting user's identifier. It is filled either through the
 * four-argument constructor or by the no-argument constructor followed by the setters.
 */
package com.eldanex.server.export;

import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;

/**
 * Because it implements Serializable, each field's type must also be serializable for an instance
 * to be written out; no serialVersionUID is declared, so the runtime computes one from the class
 * shape.
 */
public class ExportTimerData implements Serializable
{
    private ExportJobData _exportJobData;
    private ExportRequest _exportRequest;
    private ExportList _exportList;
    private UserIdentifier _userId;

    /**
     * All four fields start null and must be set through the setters.
     */
    public ExportTimerData()
    {
    }

    /**
     * The parameter named exportTaskData is stored as the export job data.
     */
    public ExportTimerData(ExportJobData exportTaskData, ExportRequest exportRequest, ExportList exportList, UserIdentifier userId)
    {
        this._exportJobData = exportTaskData;
        this._exportRequest = exportRequest;
        this._exportList = exportList;
        this._userId = userId;
    }

    public ExportList getExportList()
    {
        return _exportList;
    }

    public void setExportList(ExportList exportList)
    {
        this._exportList = exportList;
    }

    public ExportRequest getExportRequest()
    {
        return _exportRequest;
    }

    public void setExportRequest(ExportRequest exportRequest)
    {
        this._exportRequest = exportRequest;
    }

    /**
     * @return the exportJobData
     */
    public ExportJobData getExportJobData()
    {
        return _exportJobData;
    }

    /**
     * @param exportTaskData the exportJobData to set
     */
    public void setExportJobData(ExportJobData exportTaskData)
    {
        this._exportJobData = exportTaskData;
    }

    /**
     * @return the userId
     */
    public UserIdentifier getUserId()
    {
        return _userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(UserIdentifier userId)
    {
        this._userId = userId;
    }

}
