package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportList;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.entity.ExportListEntity;
import com.eldanex.server.export.entity.ExportListStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for saving an Export List.
 * 
 */
public class SaveExportListTask extends BaseExportListTask
{

  private static final Log log = LogFactory.getLog(SaveExportListTask.class);

  private ExportList _list = null;

  /**
   * Constructor accepting an ExportList to be saved.
   * 
   * @param list ExportList
   */
  public SaveExportListTask(ExportList list)
  {
    _list = list;
  }

  /**
   * This method should be overridden by the derived class to provide validation for the request. This method should
   * throw appropriate security checks
   * 
   * @param request TaskRequest
   * @param session SecuritySession
   * 
   * @throws BaseTeamsException If validation fails
   */
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>ValidateRequestAndParameters");
    
    if(_list == null)
    {
      throw new BaseTeamsException("message.error.exportlist.invalid.parameter", "ExportList parameter cannot be null.");
    }
    // An empty name is rejected here, before any asset lookup runs.
    if((_list.getName() == null) || (_list.getName().length() == 0))
    {
      throw new BaseTeamsException("message.error.export.exportlist-name-required", "Name cannot be null or empty");
    }
        
    // Validate the list.  This will check that no asset in the list has been deleted
    validateExportListBeforeSave(_list, request, session);
    
    log.trace("<<<ValidateRequestAndParameters");
  }

  /**
   * Execute method. Called to do the actual work of the task
   * 
   * @param request TaskRequest
   * @param session SecuritySession
   * 
   * @return TaskResult
   * 
   * @throws BaseTeamsException
   */
  @SuppressWarnings("unchecked")
  protected TaskResult<TeamsNumberIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>Execute");
    
    ExportListStorageManager elStoreMgr = ExportListStorageManager.getInstance();
    StorageContext context = request.getStorageContext();

    // The create date is reset on every save, including updates, so it records the last save
    // rather than first creation.
    _list.setCreateDate(new Date());
    // The owner is always taken from the session, so the name lookup below searches the caller's
    // lists, not those of any owner the client supplied.
    _list.setOwnerUserId(session.getUserId());
    _list.setState("NORMAL");

    // Looked up before the owner-less create or update so that a duplicate name is rejected
    // without writing anything.
    ExportListEntity dbList = elStoreMgr.retrieveExportListByName(_list.getName(), _list.isPublic(), _list.getOwnerUserId(), context);
    TeamsNumberIdentifier id = _list.getId();

    // A match is a conflict unless it is this same list being updated; a new list (null id)
    // conflicts with any existing one of that name, public flag and owner.
    if (dbList != null && (id == null || !StringUtils.equals(dbList.getId().toString(), _list.getId().toString())))
    {
      // List names should be unique
      throw new BaseTeamsException("message.error.exportlist.name.not.unique", "ExportList name must be unique.");
    }
    
    // A null id means the list has never been stored; only then is a new id generated and
    // returned.
    if(id == null)
    {
      id = elStoreMgr.createExportList(_list, context, session);
    }
    else
    {
      elStoreMgr.updateExportList(_list, context, session);
    }
    
    log.trace("<<<Execute");
    
    //return the list id.
    TaskResult<TeamsNumberIdentifier> result = new TaskResult<TeamsNumberIdentifier>();
    result.setResultObject(id);

    return result;
  }

  /**
   * Throws if any asset element refers to an asset whose content state is DELETED; non-asset
   * elements are not checked, and a null or empty element list passes.
   */
  private void validateExportListBeforeSave(ExportList exportList, TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>ValidateExportListBeforeSave");
    
    List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
    List<ExportElement> elements = exportList.getElementList();
    
    AssetEntity[] assets;
    
    if(elements != null && !elements.isEmpty())
    {
      for (ExportElement element : elements)
      {
        // Make sure no assets in the list have been deleted
        if (element instanceof AssetExportElement)
          assetIdList.add(((AssetExportElement)element).getAssetId());
      }
      
      // Get the assets and check their status
      RetrieveAssetsTask getAssetsTask = new RetrieveAssetsTask(assetIdList);      
      // All asset ids are fetched in one task call, reusing the caller's request and session.
      TaskResult<AssetEntity[]> taskResult = getAssetsTask.execute(request, session);
      assets = taskResult.getResultObject();
      
      for(int i=0; i<assets.length; i++)
      {
        AssetEntity assetEntity = assets[i];
        String contentState = assetEntity.getAsset().getContentState();
        
        if("DELETED".equals(contentState))
        {
          throw new BaseTeamsException("message.error.export.asset-deleted",
              "Cannot store export list with a deleted asset list element.");
        }
      }
      
      log.trace("<<<ValidateExportListBeforeSave");
    }
    else
    {
      // Reached for both a null and an empty element list.
      log.trace("<<<ValidateExportListBeforeSave. No Export list elements to check.");
    }    
  }

  
}
