/*
 * Creates a cascading lookup table from an import only when no editable cascading table with the
 * same name exists. It first creates the database table, then the element definitions. If the
 * element step fails, it removes the table's inclusion record and drops the new table before
 * rethrowing. An existing table of that name is left untouched, and every BaseTeamsException is
 * logged with the table name and rethrown.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.task.CreateCascadingDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.CreateCascadingTableElementsTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableCascadingDomainTableTask;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportCreateCascadingLookupTableTask
						extends AdminImportBaseTask<Void>
{
	private static final Log  log = LogFactory.getLog(AdminImportCreateCascadingLookupTableTask.class);
	
	private CascadingLookupTable _table;
	
	public AdminImportCreateCascadingLookupTableTask(CascadingLookupTable table, boolean isOverwrite)
	{
		_table = table;
		this.isOverwrite = isOverwrite;
	}
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
            throws BaseTeamsException
	{
		assertParameterNotNull("table", _table);
	}
	
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession)
                throws BaseTeamsException
	{
		// The result carries no object; callers only learn of success through the absence of an
		// exception.
		TaskResult<Void> result = new TaskResult<Void>();
				//retrieve existing cascading tables
		try {
			RetrieveEditableCascadingDomainTableTask retrieveEditableCascadingDomainTableTask = new RetrieveEditableCascadingDomainTableTask();
			List<CascadingLookupTable> existingEditableCascadeTables = 
						retrieveEditableCascadingDomainTableTask.execute(request, securitySession).getResultObject();
                                                
			List<String> existingEditableTablesNames = new ArrayList<String>();
			
			for(CascadingLookupTable table : existingEditableCascadeTables) {
				existingEditableTablesNames.add(table.getTableName());
			}
			
			// List.contains compares names exactly and case-sensitively, so only an identical name
			// counts as an existing table.
			if(!existingEditableTablesNames.contains(_table.getTableName())) {
				//create the base table
				CreateCascadingDatabaseTableTask createCascadingDatabaseTableTask = new CreateCascadingDatabaseTableTask(_table);

				// The base table is created before the elements, so the element task finds it in
				// place; the cleanup below undoes this step if the elements fail.
				createCascadingDatabaseTableTask.execute(request, securitySession);
				log.info(String.format(IMPORT_INFO_NEW, "Cascading Lookup Table", _table.getTableName(), _table.getTableName()));

				try {
					//create the table definition
					List<CascadingElement> elements = new ArrayList();
					// The element map's values are copied into a list, in whatever order the map
					// iterates them.
					elements.addAll(_table.getElements().values());

					CreateCascadingTableElementsTask createCascadingTableElementsTask = 
								new CreateCascadingTableElementsTask(_table, elements);

					createCascadingTableElementsTask.execute(request, securitySession);
					log.info(String.format(IMPORT_INFO_NEW, "Cascading Mapping Table Defination", _table.getTableName(), _table.getTableName()));
				} catch(BaseTeamsException bte) {
					// Cleanup removes the inclusion record first and then drops the table; if
					// either step fails, the failure is only logged and the original exception is
					// still thrown.
					try {
						//TODO find a good way to wrap these in a system transaction
						MetadataAdminStorageManager.getInstance().removeCascadingInclusionRecord(_table.getTableName(), request.getStorageContext());
						DatabaseTableUtil.dropDatabaseTable(_table.getTableName());	
					} catch(BaseTeamsException bte2) {
						log.error("Unable to delete newly created table " + _table.getTableName() + " after exception creating the table elements", bte2);
					}
					
					// The outer catch also receives this exception and logs it again before
					// rethrowing.
					throw bte;
					
				}
			
				
			}
                       
		} catch(BaseTeamsException bte)
		{
			// The table name fills both the Id and the Name placeholders because a cascading table
			// is identified by name alone.
			log.error(String.format(IMPORT_ERROR, "Cascading Lookup Table", _table.getTableName(), _table.getTableName()) + bte.getMessage());

			throw bte;
		}

		return result;
	
	}
	
}
