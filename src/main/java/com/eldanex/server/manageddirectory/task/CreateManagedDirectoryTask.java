package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Create a directory for any given named location and path.
 * If the directory already exists on disk, it is reused.
 *
 */
public class CreateManagedDirectoryTask extends TeamsTask<ManagedDirectory> {
	
    /**
     * Default named location, and the key the default delegate requires in every area map.
     */
    private static final String IMPORT_WORKING_AREA = "IMPORT_WORKING_AREA";
    private static final Log log = LogFactory.getLog(CreateManagedDirectoryTask.class);

	
	private String _namedLocation;
	private String _pathRelativeToNamedLocation;
	private String _directoryName;
	private TeamsIdentifier _managedDirectoryId;
	private ManagedDirectoryTaskDelegate _directoryFactory;
	private Map<String,String> _areaMap;
	private Calendar _expiry;
	private Long _jobId;
	private String transferScheme;
	private boolean _public;

	
	public CreateManagedDirectoryTask() {}
	
	/**
	 * create a Managed Directory in the given named location
	 * 
	 * @param namedLocation
	 */
	public CreateManagedDirectoryTask(String namedLocation) {
		this._namedLocation = namedLocation;
	}
	
	/**
	 * create a Managed Directory in the given named location and path
	 * 
	 * @param namedLocation
	 * @param pathRelativeToNamedLocation
	 */
	public CreateManagedDirectoryTask(String namedLocation, String pathRelativeToNamedLocation) {
		this(namedLocation);
		this._pathRelativeToNamedLocation = pathRelativeToNamedLocation;
	}
	
	/**
	 * create a Managed Directory with named location, path and name
	 * 
	 * @param namedLocation
	 * @param pathRelativeToNamedLocation
	 * @param directoryName
	 */
	public CreateManagedDirectoryTask(String namedLocation, String pathRelativeToNamedLocation, String directoryName) {
		this(namedLocation, pathRelativeToNamedLocation);
		this._directoryName = directoryName;
	}
	
	/**
	 * Create a Managed directory with named location, path and name. The processInstanceId is not used.
	 * 
	 * @param namedLocation
	 * @param pathRelativeToNamedLocation
	 * @param directoryName
	 * @param processInstanceId 
	 */
	public CreateManagedDirectoryTask(String namedLocation, String pathRelativeToNamedLocation, String directoryName, String processInstanceId) {
		this(namedLocation, pathRelativeToNamedLocation);
		this._directoryName = directoryName;
	}
	
	/**
	 * Create a Managed directory with named location, path and name, associated with the given job.
	 * 
	 * @param namedLocation
	 * @param pathRelativeToNamedLocation
	 * @param directoryName
	 * @param jobId
	 */
	public CreateManagedDirectoryTask(String namedLocation, String pathRelativeToNamedLocation, String directoryName, Long jobId) {
		this(namedLocation, pathRelativeToNamedLocation);
		this._directoryName = directoryName;
		this._jobId = jobId;
	}
	

	/**
	 * Order matters: the record is saved first to obtain the id, the path is built from that id,
	 * the directory is created on disk, and only then is the event sent.
	 */
	@Override
	protected TaskResult<ManagedDirectory> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		//Get the area map- if not already set
		Map<String,String> areaMap = getAreaMap(request, session);
		
		// This default is applied after validateRequestAndParameters has already checked
		// _namedLocation against the area map.
		if (_namedLocation == null) {
			// use IMPORT_WORKING_AREA as default
			_namedLocation = IMPORT_WORKING_AREA;
		}

		ManagedDirectory managedDirectory = new ManagedDirectory(_namedLocation, _pathRelativeToNamedLocation, _directoryName);
		managedDirectory.setJobId(_jobId);
		managedDirectory.setTransferScheme(getTransferScheme());
		managedDirectory.setUserId(session.getUserId());
		
		if (_expiry == null) {
			// Fallback of 120 minutes when the setting is absent; the expiry is counted from now,
			// so a 120 minute setting at 10:00 gives 12:00.
			int expiryTime = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "DEFAULT_EXPIRY_TIME_CLEANUP", 120); //minutes
			Calendar expiration = Calendar.getInstance();
			expiration.add(Calendar.MINUTE, expiryTime);
			managedDirectory.setExpiration(expiration);
		} else {
			managedDirectory.setExpiration(_expiry);
		}
		
		//use the predefined id, if one was set
		if (_managedDirectoryId != null) {
			// A preset id is passed to the save, but the id the save returns replaces it on the
			// line after the save.
			log.info("Predefined Id [" + _managedDirectoryId + "] being set on Managed Directory.");
			managedDirectory.setManagedDirectoryId(_managedDirectoryId);
		}
		
		//Persist managed directory -get back the real TeamsUUID
		TeamsIdentifier managedDirectoryId = getManagedDirectoryTaskDelegate().saveManagedDirectory(managedDirectory, request.getStorageContext());
		managedDirectory.setManagedDirectoryId(managedDirectoryId);
		// Without an explicit name, the directory record is named after its id string.
		if (managedDirectory.getDirectoryName() == null) {
			managedDirectory.setDirectoryName(managedDirectoryId.asString());
		}
		
		//create the real path on the disk, and save it back into the ManagedDirectory
		String id = managedDirectoryId.getTeamsId();
		// Built from the original _directoryName, which may be null, plus the id, not from the
		// name set on the record above.
		String fullyQualifiedPath = ManagedDirectoryUtils.createFullyQualifiedPath(areaMap, _namedLocation, _pathRelativeToNamedLocation, _directoryName, id);
		managedDirectory.setFullyQualifiedPath(fullyQualifiedPath);

		// call the delegate to create the managed directory on the file system
		getManagedDirectoryTaskDelegate().createDirectory(managedDirectory);
		
		
		//create result
		TaskResult<ManagedDirectory> result = new TaskResult<ManagedDirectory>();
		result.setResultObject(managedDirectory);
		// send the create managed directory event
		if(!request.isEventSendingSuppressed()) {
			ManagedDirectoryEventUtil.sendCreateManagedDirectoryEvent(managedDirectory, session);
		}
		return result;
	}

	
	/**
	 * The area map loaded here is cached, so executeTask uses the same map without a second
	 * lookup.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		Map<String,String> areaMap = getAreaMap(request, session);
        // A null _namedLocation is looked up as the default key here, matching the default
        // executeTask swaps in.
        boolean containsNamedLocation = areaMap.containsKey(_namedLocation == null ? IMPORT_WORKING_AREA : _namedLocation);
        if (!containsNamedLocation) {
            throw new BaseTeamsException("message.error.import.create.manageddir.failed", "Invalid Named Location [" + _namedLocation + "]");
        }
	}	
	

	
	/**
	 * Loads once per task instance; later calls return the cached map even if the configuration
	 * changes.
	 */
	private Map<String, String> getAreaMap(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (_areaMap == null) {
			_areaMap = this.getManagedDirectoryTaskDelegate().getAreaMap(request, session);
		}
		return _areaMap;
	}




	public void setNamedLocation(String namedLocation) {
		_namedLocation = namedLocation;
	}




	public void setPathRelativeToNamedLocation(String pathRelativeToNamedLocation) {
		_pathRelativeToNamedLocation = pathRelativeToNamedLocation;
	}




	public void setDirectoryName(String directoryName) {
		_directoryName = directoryName;
	}


	public void setManagedDirectoryId(TeamsIdentifier managedDirectoryId) {
		_managedDirectoryId = managedDirectoryId;
	}

	
	public Long getJobId() {
		return _jobId;
	}



	public void setJobId(Long jobId) {
		_jobId = jobId;
	}


	


	public String getTransferScheme() {
		return transferScheme;
	}



	public void setTransferScheme(String transferScheme) {
		this.transferScheme = transferScheme;
	}




	/**
	 * Default delegate: reads areas from configuration, stores records through the storage manager
	 * and creates folders on the local file system.
	 */
	class DefaultManagedDirectoryTaskDelegate implements ManagedDirectoryTaskDelegate {

		@Override
		public Map<String, String> getAreaMap(TaskRequest request, SecuritySession session) throws BaseTeamsException {
			Map<String,String> areaMap =  new GetNamedContentAreasMapTask().execute(request, session).getResultObject();
			// Fails early when the import working area is missing, since that area is the default
			// named location.
			if (areaMap == null || !areaMap.containsKey(IMPORT_WORKING_AREA)) {
				throw new BaseTeamsException("message.error.common.invalid-configuration", "Invalid named content area configuration: no setting found for the import working directory. " +
						"Please validate the CONTENT\\CONFIG section of Tresource");
			}
			
			return areaMap;
		}

		
		/**
		 * This method creates the actual directory based on the absolute path 'fullyQualifiedPath' specified on the managedDirectory Object.
		 */
		@Override
		public File createDirectory(ManagedDirectory managedDirectory) throws BaseTeamsException {
			
			//double-check that the directory isn't already around.
			File workingDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath()));
			// mkdirs also creates missing parent folders; it returns false on failure, which is
			// turned into an exception.
			if ( ! workingDir.exists() ) {
				try {
					boolean dirCreated = workingDir.mkdirs();
					if (!dirCreated) {
						throw new BaseTeamsException("message.error.import.create.manageddir.failed", "Could not create working directory - " + workingDir.getAbsolutePath());
					}
				} catch(SecurityException e) {
					throw new BaseTeamsException("message.error.import.create.manageddir.failed", "No permission to create directory - " + workingDir.getAbsolutePath(), e);
				}
			}
			
			return workingDir;
		}

		
		@Override
		public TeamsIdentifier saveManagedDirectory(ManagedDirectory managedDirectory, StorageContext storageContext) throws BaseTeamsException {
			return ManagedDirectoryEntityStorageManager.getInstance().saveManagedDirectory(managedDirectory, storageContext);
		}
	}
	
	
	
	/**
	 * Separates storage, file system and configuration access so another delegate can be set
	 * through setManagedDirectoryTaskDelegate.
	 */
	interface ManagedDirectoryTaskDelegate {
		File createDirectory(ManagedDirectory managedDirectory) throws BaseTeamsException;
		TeamsIdentifier saveManagedDirectory(ManagedDirectory managedDirectory, StorageContext storageContext) throws BaseTeamsException;
		Map<String,String> getAreaMap(TaskRequest request, SecuritySession session) throws BaseTeamsException;
	}
	
	/**
	 * Created lazily so a delegate set beforehand is kept.
	 */
	private ManagedDirectoryTaskDelegate getManagedDirectoryTaskDelegate() {

		if (_directoryFactory == null) {
			_directoryFactory = new DefaultManagedDirectoryTaskDelegate();
		}
		
		return _directoryFactory;
	}

	
	protected void setManagedDirectoryTaskDelegate(ManagedDirectoryTaskDelegate directoryFactory) {
		_directoryFactory = directoryFactory;
	}


	public void setPublic(boolean isPublic) {
		this._public = isPublic;
	}

	public Calendar getExpiry() {
		return _expiry;
	}


	public void setExpiry(Calendar _expiry) {
		this._expiry = _expiry;
	}


	

	
	
}
