/*
 * Builds a ContainerPropertyTemplate for one container. It combines the default property template
 * id, read from the container loaded through GetContainersByIdTask, with the exceptions returned
 * by GetPropertyTemplateExceptsByIdTask. If no container is found the task throws. If the
 * container has neither a default id nor an exception list, the task returns a null TaskResult
 * rather than an empty one.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerPropertyTemplate;
import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the Container PropertyTemplates.
 * 
 * 
 */
public class RetrieveAllContainerPropertyTemplatesTask extends
         TeamsTask<ContainerPropertyTemplate>
{
   // the container whose property templates are retrieved
   private TeamsIdentifier     _containerId;

   private static final Log	_log = LogFactory.getLog(RetrieveAllContainerPropertyTemplatesTask.class);

   public RetrieveAllContainerPropertyTemplatesTask(TeamsIdentifier containerId)
   {
      this._containerId = containerId;
   }

   @Override
   protected TaskResult<ContainerPropertyTemplate> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
   {
      _log.trace(">>RetrieveAllContainerPropertyTemplatesTask ");
      // Stays null unless a template is built, so callers must handle a null TaskResult.
      TaskResult<ContainerPropertyTemplate> result = null;
      ContainerPropertyTemplate containerPropertyTemplate = null;

      Container container = this
               .getDefaultTemplateExceptsForContainerId(_containerId, request, session);
      TeamsIdentifier defaultTemplateId = null;
      
      if (container != null)
      {
    	  defaultTemplateId = container.getDefaultPropertyTemplateId();
    	  
	      // Exceptions are looked up by the container id itself, independently of the default
	      // template id.
	      GetPropertyTemplateExceptsByIdTask idTask = new GetPropertyTemplateExceptsByIdTask(_containerId);
	     
	      List<PropertyTemplateExcept> templateExcepts = idTask.execute(request, session).getResultObject();
	            
	      // Either piece is enough. For example, a default id with null exceptions still yields a
	      // template whose exception list is null.
	      if ((defaultTemplateId != null) || (templateExcepts != null)) 
	      {
	    	  containerPropertyTemplate = new ContainerPropertyTemplate();
	         containerPropertyTemplate.setId(_containerId);        
	         containerPropertyTemplate.setDefaultPropertyTemplateId(defaultTemplateId);
	         containerPropertyTemplate.setContentTypePropertyTemplateList(templateExcepts); 	     
	         result = new TaskResult<ContainerPropertyTemplate>();
	         result.setResultObject(containerPropertyTemplate);
	      }
	      _log.trace(" <<RetrieveAllContainerPropertyTemplatesTask >>");      
	      return result;
      }
      else
      {
         // Reached when the lookup returns no container, which also covers an id that matches
         // nothing.
         throw new BaseTeamsException("message.error.container.unable-to-get-containers",
                  "Unable to get containers");
      }

   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com
    * .eldanex.server.common.task.TaskRequest,
    * com.eldanex.security.SecuritySession)
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
   {
      assertParameterNotNull("Container Id", _containerId);
   }

   /**
    * A convenience method that loads the container for the given id by running
    * GetContainersByIdTask, the result of which is a fully populated container object.
    * 
    * @param containerId
    * @param request
    * @param session
    * @return the container, or <code>null</code> if none was found
    * @throws BaseTeamsException
    */
   private Container getDefaultTemplateExceptsForContainerId(TeamsIdentifier containerId,
            TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      List<AssetIdentifier> list = new ArrayList<AssetIdentifier>();
      // Wrapped as an AssetIdentifier through its string form because GetContainersByIdTask takes
      // asset ids.
      list.add(new AssetIdentifier(containerId.asString()));

      GetContainersByIdTask task = new GetContainersByIdTask(list, new AssetDataLoadRequest());
      // Calls executeTask directly, whereas the other nested tasks in this file go through
      // execute.
      List<Container> containers = task.executeTask(request, session)
               .getResultObject();
      // Only the first container is used; a null or empty list gives null, which executeTask turns
      // into an exception.
      return (containers != null && containers.size() > 0) ? containers.get(0) : null;
   }
}
