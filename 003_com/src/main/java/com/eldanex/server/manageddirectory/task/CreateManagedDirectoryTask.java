package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryUtils;
import com.eldanex.server.storage.StorageContext;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task manages creating a new ManagedDirectory object and a previously unused directory location
 * in the import area.
 * 
 * The input parameters that the client needs to consider are as follows:
 * 
 * namedLocation		- Specifies the name of the directory location.
 * 
 * 						  Example: 'IMPORT_WORKING_AREA'
 * 
 * pathRelativeToNamedLocation	- Specifies the path to the location relative to the namedLocation.
 * 						  This string should specify only the path relative to the namedLocation, and
 * 						  should NOT include a trailing FILE_SEPARATOR.
 * 						  
 * 						  Example: 'marketing\importUser1'
 * 
 * directoryName		- The name of the directory that you wish to be the "leaf" name of the directory
 * 						  that will be created for you. In other words, providing a directoryName of 'myDir'
 * 						  with the namedLocation of 'IMPORT_WORKING_AREA' and the pathRelativeToNamedLocation of   
 * 						  marketing\pictures
 * 						  will cause a directory called 'c:\Teams_import\marketing\pictures\myDir' to be created on the server.
 * 
 * 						  The directoryName is optional; if it is not given, the managed directory id is used as its name.
 * 
 * processInstanceId	- the processInstanceId of the BPM Process instance related to this managed directory
 *
 */

public class CreateManagedDirectoryTask extends TeamsTask<ManagedDirectory>
{
	private static final String IMPORT_WORKING_AREA = "IMPORT_WORKING_AREA";

	/** A logging construct. */
	private static final Log log = LogFactory.getLog(CreateManagedDirectoryTask.class);
	
	/* Input fields */
	private String _namedLocation;
	private String _pathRelativeToNamedLocation;
	private String _directoryName;
	private TeamsIdentifier _managedDirectoryId;
	private ManagedDirectoryTaskDelegate _directoryFactory;
	private ProcessInstanceId _processInstanceId;
	private Map<String, String> _areaMap;
	private Calendar _expiry;

	public CreateManagedDirectoryTask()
	{
		super();
	}
	
	
	public CreateManagedDirectoryTask(String namedLocation)
	{
		this();
		this._namedLocation = namedLocation;
	}
	
	
	public CreateManagedDirectoryTask(String namedLocation, String pathRelativeToNamedLocation)
	{
		this(namedLocation);
		this._pathRelativeToNamedLocation = pathRelativeToNamedLocation;
	}
	
	public CreateManagedDirectoryTask(String namedLocation, String pathRelativeToNamedLocation, String directoryName)
	{
		this(namedLocation, pathRelativeToNamedLocation);
		this._directoryName = directoryName;
	}

	/**
	 * The processInstanceId argument is not stored by this constructor; setProcessInstanceId must
	 * be used to link the BPM process.
	 */
	public CreateManagedDirectoryTask(String namedLocation, String pathRelativeToNamedLocation, String directoryName, String processInstanceId)
	{
		this(namedLocation, pathRelativeToNamedLocation);
		this._directoryName = directoryName;
	}

	
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		/*
		 * get the area map, which will be used in creating the fully qualified
		 * path
		 */
		Map<String, String> areaMap = getAreaMap(request, session);

		// Runs after validation has already checked _namedLocation against the area map, so this
		// default only takes effect in the execution step.
		if (_namedLocation == null)
		{
			/*
			 * If no area name is provided with a request for a new managed
			 * directory, fall back to the import working area configured in
			 * the conf file (IMPORT_WORKING_AREA entry under section
			 * CONTENT.CONFIG).
			 */
			_namedLocation = IMPORT_WORKING_AREA;
		}

        ManagedDirectory managedDirectory = new ManagedDirectory(_namedLocation, _pathRelativeToNamedLocation, _directoryName);

        // Set the process instance, the "process id"
		managedDirectory.setProcessInstanceId(_processInstanceId);

        // With no explicit expiry, the directory expires a preference-driven number of minutes
        // from now, 120 by default; for example, created at 10:00 it expires at 12:00.
        if(_expiry == null)
        {
            int expiryTime = Preferences.getIntPreference("BPM", "SERVER", "DEFAULT_EXPIRY_TIME_CLEANUP", 120);
       		Calendar expiration = Calendar.getInstance();
    		expiration.add(Calendar.MINUTE,expiryTime );
            managedDirectory.setExpiration(expiration);
        }
        else
        {
            managedDirectory.setExpiration(_expiry);
        }

        // A caller-supplied id is set before saving so the stored record uses it; the id returned
        // by the save then replaces it either way.
        if (_managedDirectoryId != null)
        {
        	log.info("Predefined Id [" + _managedDirectoryId + "] being set on Managed Directory.");
        	managedDirectory.setManagedDirectoryId(_managedDirectoryId);
        }

        // The save must come first because the generated id may become the directory name and is
        // passed into the path.
        TeamsIdentifier managedDirectoryId = getManagedDirectoryTaskDelegate().saveManagedDirectory(managedDirectory,request.getStorageContext());
        managedDirectory.setManagedDirectoryId(managedDirectoryId);

		/*
		 * use the managed directory id as directory name if the client app
		 * did not provide one
		 */
        if(managedDirectory.getDirectoryName() == null)
        {
            // Only the entity name is defaulted here; _directoryName itself stays null, and
            // createFullyQualifiedPath receives both it and the id.
            managedDirectory.setDirectoryName(managedDirectoryId.asString());
        }

        String id = managedDirectoryId.getTeamsId();
        String fullyQualifiedPath = ManagedDirectoryUtils.createFullyQualifiedPath(areaMap, _namedLocation, _pathRelativeToNamedLocation, _directoryName, id);
        managedDirectory.setFullyQualifiedPath(fullyQualifiedPath);

        // The folder is created on disk only after the record is saved, so a mkdirs failure leaves
        // a saved record with no folder.
        getManagedDirectoryTaskDelegate().createDirectory(managedDirectory);

		TaskResult taskResult = new TaskResult();

        taskResult.setResultObject(managedDirectory);

		/*
		 * Send a Create Managed Directory Event to the BPM system, unless
		 * the request asks for event sending to be suppressed.
		 */
		if (!request.isEventSendingSuppressed()) {
			ManagedDirectoryEventUtil.sendCreateManagedDirectoryEvent(managedDirectory, session);
		}

		return taskResult;
	}

	
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The area map is cached in _areaMap, so the execution step reuses this lookup.
		Map<String, String> areaMap = getAreaMap(request, session);;
		// A null _namedLocation is checked as the import working area, the default that the
		// execution step applies.
		boolean containsNamedLocation = areaMap.containsKey(_namedLocation == null ? IMPORT_WORKING_AREA : _namedLocation);

		if (!containsNamedLocation)
		{
			throw new BaseTeamsException("message.error.import.create.manageddir.failed", "Invalid Named Location [" + _namedLocation + "]");
		}
	}

	/**
	 * Returns the named content area map, fetching it once through the delegate.
	 * 
	 * @param request
	 * @param session
	 * @return the named content area map
	 * @throws BaseTeamsException
	 */
	private Map<String, String> getAreaMap(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		if (_areaMap == null)
		{
			_areaMap = getManagedDirectoryTaskDelegate().getAreaMap(request, session);
		}
		return _areaMap;
	}

	public void setNamedLocation(String namedLocation)
	{
		this._namedLocation = namedLocation;
	}

	public void setPathRelativeToNamedLocation(String pathRelativeToNamedLocation)
	{
		this._pathRelativeToNamedLocation = pathRelativeToNamedLocation;
	}

	public void setDirectoryName(String directoryName)
	{
		this._directoryName = directoryName;
	}

	public void setManagedDirectoryId(TeamsIdentifier managedDirectoryId)
	{
		_managedDirectoryId = managedDirectoryId;
	}
	
	class DefaultManagedDirectoryTaskDelegate implements ManagedDirectoryTaskDelegate
	{
		/**
		 * Fails the whole request when the map is null or lacks IMPORT_WORKING_AREA, even if the
		 * caller named another valid location, because that area is the default.
		 */
		public Map<String, String> getAreaMap(TaskRequest request, SecuritySession session) throws BaseTeamsException
		{
			Map<String, String> areaMap = (Map<String, String>) new GetNamedContentAreasMapTask()
					.execute(request, session)
					.getResultObject();
			
			/*
			 * the import working area must be configured, since it is the
			 * default named location when the caller sets none
			 */
			
			if (areaMap != null)
			{
				if (areaMap.containsKey(IMPORT_WORKING_AREA))
					return areaMap;
			}
			throw new BaseTeamsException("message.error.common.invalid-configuration", "Invalid named content area configuration: no setting found for the import working directory. Please validate the CONTENT\\CONFIG section of Tresource");

		}


		public File createDirectory(ManagedDirectory managedDirectory) throws BaseTeamsException
		{
			// The path is checked for traversal before any file is touched.
			File workingDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath()));
			// An existing directory is reused as is, with no error.
			if (!workingDir.exists())
			{
				try
				{
					boolean dirCreated = workingDir.mkdirs();

					// mkdirs returns false both on failure and when a concurrent caller created
					// the folder first.
					if (!dirCreated)
					{
						throw new BaseTeamsException("message.error.import.create.manageddir.failed", "Could not create working directory - " + workingDir.getAbsolutePath());
					}
				}
				catch (SecurityException e)
				{
					throw new BaseTeamsException("message.error.import.create.manageddir.failed", "No permission to create directory - " + workingDir.getAbsolutePath(), e);
				}
			}
			return workingDir;
		}


		public TeamsIdentifier saveManagedDirectory(ManagedDirectory managedDirectory, StorageContext storageContext) throws BaseTeamsException
		{
	        TeamsIdentifier managedDirectoryId = ManagedDirectoryEntityStorageManager.getInstance().saveManagedDirectory(managedDirectory, storageContext);
			return managedDirectoryId;
		}
	}
	
	interface ManagedDirectoryTaskDelegate
	{
		File createDirectory(ManagedDirectory managedDirectory) throws BaseTeamsException;

		TeamsIdentifier saveManagedDirectory(ManagedDirectory managedDirectory, StorageContext storageContext) throws BaseTeamsException;

		Map<String, String> getAreaMap(TaskRequest request, SecuritySession session) throws BaseTeamsException;
	}
	
	/**
	 * Returns the delegate, creating the default one if none has been set.
	 * 
	 * @return the delegate
	 */
	private ManagedDirectoryTaskDelegate getManagedDirectoryTaskDelegate()
	{
		// Created lazily so that a delegate set by a subclass beforehand is kept.
		if (_directoryFactory == null)
		{
			_directoryFactory = new DefaultManagedDirectoryTaskDelegate();
		}
		return _directoryFactory;
	}

	/**
	 * Set the delegate for this CreateManagedDirectoryTask. This should ONLY be done when subclassing to setup mocking,
	 * or some newer handling for delegation.
	 */
	protected void setManagedDirectoryTaskDelegate(ManagedDirectoryTaskDelegate directoryFactory)
	{
		this._directoryFactory = directoryFactory;
	}
	
	/**
	 * @return the _processInstanceId
	 */
	public ProcessInstanceId getProcessInstanceId()
	{
		return _processInstanceId;
	}

	/**
	 * @param processInstanceId the _processInstanceId to set
	 */
	public void setProcessInstanceId(ProcessInstanceId processInstanceId)
	{
		this._processInstanceId = processInstanceId;
	}

    public Calendar getExpiry() {
        return _expiry;
    }

    public void setExpiry(Calendar _expiry) {
        this._expiry = _expiry;
    }
}
