/*
 * Exposes embedded metadata configuration reads and writes as a stateless EJB, reachable through
 * both a local and a remote interface. Each public method rejects a null security session, builds
 * one task object from its own arguments, and passes it with the session to the inherited
 * executeTask. Read methods then take the task result's untyped result object, cast it to a typed
 * list, and turn a null list into a BaseTeamsException, while an empty list passes through
 * unchanged. Write methods ignore the task result and report failure only through exceptions. The
 * only state the class holds is the static logger.
 */
package com.eldanex.server.embedded.metadata.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EXIFCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.IPTCCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.XMPCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.interfaces.EmbeddedMetadataService;
import com.eldanex.embedded.metadata.interfaces.EmbeddedMetadataServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.embedded.metadata.task.CreateEmbeddedMetadataConfigGroupTask;
import com.eldanex.server.embedded.metadata.task.DeleteEmbeddedMetadataConfigGroupTask;
import com.eldanex.server.embedded.metadata.task.RetrieveEXIFCustomEmbeddedMetadataConfigsTask;
import com.eldanex.server.embedded.metadata.task.RetrieveEmbeddedMetadataConfigTask;
import com.eldanex.server.embedded.metadata.task.RetrieveEmbeddedMetadataConfigsFilteredTask;
import com.eldanex.server.embedded.metadata.task.RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask;
import com.eldanex.server.embedded.metadata.task.RetrieveIPTCCustomEmbeddedMetadataConfigsTask;
import com.eldanex.server.embedded.metadata.task.RetrieveXMPCustomEmbeddedMetadataConfigsTask;
import com.eldanex.server.embedded.metadata.task.UpdateCustomTagsTask;
import com.eldanex.server.embedded.metadata.task.UpdateEmbeddedMetadataConfigGroupTask;
import com.eldanex.server.embedded.metadata.task.UpdateFieldValueEmbeddedMetadataConfigsTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless
@Local(value = { EmbeddedMetadataServiceLocal.class })
@Remote(value = { EmbeddedMetadataService.class })
@Resources(value = {
		@Resource(name = "jdbc/teamsdb", type = javax.sql.DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = javax.jms.ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = javax.jms.Destination.class, lookup = "java:global/jms/TEAMS/events") })
public class EmbeddedMetadataBean extends TeamsSessionBean {

    // The logger is static, so every pooled bean instance shares it. Read methods log entry and
    // exit markers at trace level, and write methods log them at debug level.
    private static final Log log = LogFactory.getLog(EmbeddedMetadataBean.class);
	
    /**
     * Retrieves Embedded Metadata Configurations for the given tag mode
     * 
     * @param tagMode
     *            tag mode
     * @param securitySession
     * @return List<EmbeddedMetadataConfiguration>
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<EmbeddedMetadataConfiguration> retrieveEmbeddedMetadataConfigurations(String tagMode, SecuritySession securitySession)
            throws BaseTeamsException {
        // The exit marker further down is logged only on success, so an entry line with no
        // matching exit line in the trace log marks a call that threw.
        log.trace(">>retrieveEmbeddedMetadataConfigurations()");
        // The session check runs before the task is built, so a missing session fails fast with an
        // unchecked IllegalArgumentException instead of the declared BaseTeamsException. tagMode
        // is not checked and goes to the task exactly as given, including null.
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }

        // Execute the RetrieveEmbeddedMetadataConfigTask;
        RetrieveEmbeddedMetadataConfigTask task = new RetrieveEmbeddedMetadataConfigTask(tagMode);
        // The generic type on TaskResult is not enforced, because the value the method reads comes
        // from getResultObject, which needs the cast below.
        TaskResult<List<EmbeddedMetadataConfiguration>> taskResult = executeTask(task, securitySession);
        // The cast is unchecked and erased at runtime, so a result of the wrong element type does
        // not fail here. It fails later with a ClassCastException when a caller reads an element
        // as EmbeddedMetadataConfiguration.
        List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = (List<EmbeddedMetadataConfiguration>) taskResult
                .getResultDetails().getResultObject();

        // A null list is treated as a task failure and mapped to a message key plus a detail text.
        // An empty list means no configurations matched and is returned to the caller as is.
        if (embeddedMetadataConfigurations == null) {
            throw new BaseTeamsException("message.error.retrieving.embedded.metadata.configurations",
                    "task returned null list; empty array is ok, but null should never happen");
        }

        log.trace("<<retrieveEmbeddedMetadataConfigurations()");
        return embeddedMetadataConfigurations;
    }

    /**
     * Retrieves Embedded Metadata Configuration Mappings
     * 
     * @param groupName
     *            name of group
     * @param tagMode
     *            tag mode
     * @param securitySession
     * @return List<EmbeddedMetadataConfiguration>
     * @throws BaseTeamsException
     */

    @SuppressWarnings("unchecked")
    public List<EmbeddedMetadataConfiguration> retrieveEmbeddedMetadataConfigurationsFiltered(String groupName, String tagMode,
            SecuritySession securitySession) throws BaseTeamsException {
        // Follows the same steps as retrieveEmbeddedMetadataConfigurations, except that the task
        // also receives groupName. Both strings go through without null or blank checks.
        log.trace(">>retrieveEmbeddedMetadataConfigurationsFiltered()");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }

        // Execute the RetrieveEmbeddedMetadataConfigsFilteredTask;
        RetrieveEmbeddedMetadataConfigsFilteredTask task = new RetrieveEmbeddedMetadataConfigsFilteredTask(groupName, tagMode);
        // executeTask runs the task under the caller's session. Any exception it throws propagates
        // unchanged, so the null check below applies only when the task finished without one.
        TaskResult<List<EmbeddedMetadataConfiguration>> taskResult = executeTask(task, securitySession);
        List<EmbeddedMetadataConfiguration> listOfMappings = (List<EmbeddedMetadataConfiguration>) taskResult.getResultDetails()
                .getResultObject();
        // The null check uses the same message key as the unfiltered read, so the error alone
        // cannot tell the two callers apart; the trace entry marker that precedes it can.
        if (listOfMappings == null) {
            throw new BaseTeamsException("message.error.retrieving.embedded.metadata.configurations",
                    "task returned null list; empty array is ok, but null should never happen");
        }
        log.trace("<<retrieveEmbeddedMetadataConfigurationsFiltered()");
        return listOfMappings;
    }

    /**
     * Deletes Embedded Metadata Configuration Group
     * 
     * @param groupName
     *            name of group
     * @param tagMode
     *            tag mode
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void deleteEmbeddedMetadataConfigurationGroup(String groupName, String tagMode, SecuritySession securitySession)
            throws BaseTeamsException {
        // Deletion returns nothing. Whether the group existed, and what a null groupName or
        // tagMode does, depends only on the task, because neither argument is checked here.
        log.debug(">>>deleteEmbeddedMetadataConfigurationGroup");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }
        DeleteEmbeddedMetadataConfigGroupTask task = new DeleteEmbeddedMetadataConfigGroupTask(groupName, tagMode);
        // The TaskResult is discarded. A failed delete reaches the caller only as an exception
        // thrown from executeTask.
        executeTask(task, securitySession);
        log.debug("<<<deleteEmbeddedMetadataConfigurationGroup");
    }
    
    /**
     * Updates Embedded Metadata Configurations
     * 
     * @param addedEmbeddedMetadataConfigurations
     *            embedded metadata configuration being inserted
     * @param removedEmbeddedMetadataConfigurations
     *            embedded metadata configuration being removed
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void updateEmbeddedMetadataConfigurationGroup(List<EmbeddedMetadataConfiguration> addedEmbeddedMetadataConfigurations,
    		List<EmbeddedMetadataConfiguration> removedEmbeddedMetadataConfigurations,
            SecuritySession securitySession) throws BaseTeamsException {
        // Adds and removals travel together in one task. Both lists go through as given, so null,
        // empty or overlapping lists are left to the task to handle.
        log.debug(">>>updateEmbeddedMetadataConfigurationGroup");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }
        UpdateEmbeddedMetadataConfigGroupTask task = new UpdateEmbeddedMetadataConfigGroupTask(addedEmbeddedMetadataConfigurations,
        		removedEmbeddedMetadataConfigurations);
        // One executeTask call carries both the additions and the removals, so the bean makes no
        // separate remove-then-add sequence of its own.
        executeTask(task, securitySession);
        log.debug("<<<updateEmbeddedMetadataConfigurationGroup");
    }
    
    /**
     * Creates an Embedded Metadata Configuration Group
     * 
     * @param addedEmbeddedMetadataConfigurations
     *            embedded metadata configuration being created
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void createEmbeddedMetadataConfigurationGroup(List<EmbeddedMetadataConfiguration> addedEmbeddedMetadataConfigurations,
    		SecuritySession securitySession) throws BaseTeamsException {
    	// Creation takes only a list of configurations and no group name, so any grouping must
    	// come from the entries in the list.
    	log.debug(">>>createEmbeddedMetadataConfigurationGroup");
    	if (securitySession == null) {
    		throw new IllegalArgumentException("security session argument cannot be null");
    	}
    	CreateEmbeddedMetadataConfigGroupTask task = new CreateEmbeddedMetadataConfigGroupTask(addedEmbeddedMetadataConfigurations);
    	// As with the other write methods, the result is ignored and success is signalled only by
    	// returning without an exception.
    	executeTask(task, securitySession);
    	log.debug("<<<createEmbeddedMetadataConfigurationGroup");
    }
    
    /**
     * Retrieves Embedded Metadata Field Value Configuration Mappings
     * 
     * @param fieldId
     *            Metadata Id of the field
     * @param securitySession
     * @return List<EmbeddedMetadataConfiguration>
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<EmbeddedMetadataConfiguration> retrieveFieldValueEmbeddedMetadataConfigurationsByFieldId(String fieldId,
            SecuritySession securitySession) throws BaseTeamsException {
        // The lookup key is the field's metadata id and no tag mode is taken. fieldId is passed to
        // the task without a null or format check.
        log.trace(">>retrieveFieldValueEmbeddedMetadataConfigurationsByFieldId()");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }

        // Execute the RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask;
        RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask task = new RetrieveFieldValueEmbeddedMetadataConfigsByFieldIdTask(
                fieldId);
        TaskResult<List<EmbeddedMetadataConfiguration>> taskResult = executeTask(task, securitySession);
        // The same unchecked cast applies here. The declared element type is
        // EmbeddedMetadataConfiguration, even though these are field value mappings.
        List<EmbeddedMetadataConfiguration> listOfMappings = (List<EmbeddedMetadataConfiguration>) taskResult.getResultDetails()
                .getResultObject();
        // A null list becomes a BaseTeamsException, while an empty list, meaning the field has no
        // mappings, is returned normally.
        if (listOfMappings == null) {
            throw new BaseTeamsException("message.error.retrieving.embedded.metadata.configurations",
                    "task returned null list; empty array is ok, but null should never happen");
        }
        log.trace("<<retrieveFieldValueEmbeddedMetadataConfigurationsByFieldId()");
        return listOfMappings;
    }
    
    /**
     * Updates Embedded Metadata Field Value Configurations
     * 
     * @param addedEmbeddedMetadataConfigurations
     *            embedded metadata configuration being inserted
     * @param removedEmbeddedMetadataConfigurations
     *            embedded metadata configuration being removed
     * @param securitySession
     * @throws BaseTeamsException
     */
    public void updateFieldValueEmbeddedMetadataConfigurations(List<EmbeddedMetadataConfiguration> addedEmbeddedMetadataConfigurations,
    		List<EmbeddedMetadataConfiguration> removedEmbeddedMetadataConfigurations,
            SecuritySession securitySession) throws BaseTeamsException {
        // This has the same shape as updateEmbeddedMetadataConfigurationGroup, but it builds the
        // field value update task, so the two lists must hold field value mappings for that task.
        log.debug(">>>updateFieldValueEmbeddedMetadataConfigurations");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }
        UpdateFieldValueEmbeddedMetadataConfigsTask task = new UpdateFieldValueEmbeddedMetadataConfigsTask(addedEmbeddedMetadataConfigurations,
        		removedEmbeddedMetadataConfigurations);
        // Added and removed mappings reach the task in one call, and the result is discarded.
        executeTask(task, securitySession);
        log.debug("<<<updateFieldValueEmbeddedMetadataConfigurations");
    }
    
    /**
     * Retrieves EXIF Custom Embedded Metadata Configurations
     * 
     * @param securitySession
     * @return List<EXIFCustomEmbeddedMetadataConfiguration>
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<EXIFCustomEmbeddedMetadataConfiguration> retrieveEXIFCustomEmbeddedMetadataConfigurations(SecuritySession securitySession)
            throws BaseTeamsException {
        // This read and the XMP and IPTC reads below take no filter arguments, only the session.
        // Each one builds an argument-free task and returns a list typed to its own configuration
        // class.
        log.trace(">>retrieveEXIFCustomEmbeddedMetadataConfigurations()");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }

        // Execute the RetrieveEXIFCustomEmbeddedMetadataConfigsTask;
        RetrieveEXIFCustomEmbeddedMetadataConfigsTask task = new RetrieveEXIFCustomEmbeddedMetadataConfigsTask();
        TaskResult<List<EXIFCustomEmbeddedMetadataConfiguration>> taskResult = executeTask(task, securitySession);
        // The cast target is the EXIF-specific subtype list. Because of erasure, an entry of
        // another configuration type would surface only when a caller reads it as
        // EXIFCustomEmbeddedMetadataConfiguration.
        List<EXIFCustomEmbeddedMetadataConfiguration> exifCustomEmbeddedMetadataConfigurations = (List<EXIFCustomEmbeddedMetadataConfiguration>) taskResult
                .getResultDetails().getResultObject();
        // Each of the three custom-tag reads reuses the shared retrieval error key, so the entry
        // trace marker is what identifies which tag family failed.
        if (exifCustomEmbeddedMetadataConfigurations == null) {
            throw new BaseTeamsException("message.error.retrieving.embedded.metadata.configurations",
                    "task returned null list; empty array is ok, but null should never happen");
        }

        log.trace("<<retrieveEXIFCustomEmbeddedMetadataConfigurations()");
        return exifCustomEmbeddedMetadataConfigurations;
    }
    
    /**
     * Retrieves XMP Custom Embedded Metadata Configurations
     * 
     * @param securitySession
     * @return List<XMPCustomEmbeddedMetadataConfiguration>
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<XMPCustomEmbeddedMetadataConfiguration> retrieveXMPCustomEmbeddedMetadataConfigurations(SecuritySession securitySession)
            throws BaseTeamsException {
        // This is the XMP counterpart of the EXIF read. Only the task class and the cast target
        // differ.
        log.trace(">>retrieveXMPCustomEmbeddedMetadataConfigurations()");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }

        // Execute the RetrieveXMPCustomEmbeddedMetadataConfigsTask;
        RetrieveXMPCustomEmbeddedMetadataConfigsTask task = new RetrieveXMPCustomEmbeddedMetadataConfigsTask();
        TaskResult<List<XMPCustomEmbeddedMetadataConfiguration>> taskResult = executeTask(task, securitySession);
        // The unchecked cast to the XMP subtype list behaves the same way: a mismatch shows up as
        // a ClassCastException at element access, not here.
        List<XMPCustomEmbeddedMetadataConfiguration> xmpCustomEmbeddedMetadataConfigurations = (List<XMPCustomEmbeddedMetadataConfiguration>) taskResult
                .getResultDetails().getResultObject();
        if (xmpCustomEmbeddedMetadataConfigurations == null) {
            throw new BaseTeamsException("message.error.retrieving.embedded.metadata.configurations",
                    "task returned null list; empty array is ok, but null should never happen");
        }

        log.trace("<<retrieveXMPCustomEmbeddedMetadataConfigurations()");
        return xmpCustomEmbeddedMetadataConfigurations;
    }
    
    /**
     * Retrieves IPTC Custom Embedded Metadata Configurations
     * 
     * @param securitySession
     * @return List<IPTCCustomEmbeddedMetadataConfiguration>
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<IPTCCustomEmbeddedMetadataConfiguration> retrieveIPTCCustomEmbeddedMetadataConfigurations(SecuritySession securitySession)
            throws BaseTeamsException {
        // This is the IPTC counterpart of the EXIF and XMP reads. The null session check again
        // comes before any task work.
        log.trace(">>retrieveIPTCCustomEmbeddedMetadataConfigurations()");
        if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }

        // Execute the RetrieveIPTCCustomEmbeddedMetadataConfigsTask;
        RetrieveIPTCCustomEmbeddedMetadataConfigsTask task = new RetrieveIPTCCustomEmbeddedMetadataConfigsTask();
        TaskResult<List<IPTCCustomEmbeddedMetadataConfiguration>> taskResult = executeTask(task, securitySession);
        // The same erasure caveat applies: the cast to the IPTC subtype list is not verified until
        // elements are read.
        List<IPTCCustomEmbeddedMetadataConfiguration> iptcCustomEmbeddedMetadataConfigurations = (List<IPTCCustomEmbeddedMetadataConfiguration>) taskResult
                .getResultDetails().getResultObject();
        if (iptcCustomEmbeddedMetadataConfigurations == null) {
            throw new BaseTeamsException("message.error.retrieving.embedded.metadata.configurations",
                    "task returned null list; empty array is ok, but null should never happen");
        }

        log.trace("<<retrieveIPTCCustomEmbeddedMetadataConfigurations()");
        return iptcCustomEmbeddedMetadataConfigurations;
    }
    
    // Unlike the configuration updates, this method takes a group name together with added and
    // removed tag lists typed as Object. Nothing here constrains their element types or checks any
    // of the three values against null, so a mismatch appears only inside the task.
    public void updateCustomTags(String groupName, List<Object> addedTags, List<Object> removedTags, SecuritySession securitySession) throws BaseTeamsException {
    	log.debug(">>>updateCustomTags");
    	if (securitySession == null) {
    		throw new IllegalArgumentException("security session argument cannot be null");
    	}

    	// groupName and both lists go into a single task, so the additions and removals for one
    	// group are submitted in one executeTask call.
    	UpdateCustomTagsTask task = new UpdateCustomTagsTask(groupName, addedTags, removedTags);
    	// As with the other writes, the task result is not inspected, and a failure propagates as
    	// the exception thrown by executeTask.
    	executeTask(task, securitySession);
    	log.debug("<<<updateCustomTags");
    }

}
