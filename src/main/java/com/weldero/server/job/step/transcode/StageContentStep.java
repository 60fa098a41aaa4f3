/*
 * Stages an asset's master content on disk for transcoding: it creates a per-job managed
 * directory, looks up the asset's content info and writes the master content file into that
 * directory. It then lists the files in the staging area folder for this job instance, gives any
 * file whose name is not plain ASCII an ASCII name, and stores the resulting paths in the context
 * as "filenames" for ExtractVideoMetadataStep.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveContentInfoAndDataTask;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.transcode.helper.TranscodeUtil;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageContentStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(StageContentStep.class);

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeBaseStep()");
		Long jobInstanceId = jobData.getJobInstanceId();
		String assetId = (String)getDataFromContext("{assetId}", jobContext);

		// The directory is named after the job instance id, so job 42 gets "42", which keeps each
		// job's files apart.
		CreateManagedDirectoryTask createManagedDirectoryTask = new CreateManagedDirectoryTask("VIDEO_FILE_STAGING_AREA", null, jobInstanceId+"", jobInstanceId+"");
		TaskResult<ManagedDirectory> taskResult = createManagedDirectoryTask.execute(getTaskRequest(), securitySession);
		ManagedDirectory managedDirectory = taskResult.getResultObject();
		// Permission checking is turned off on the task request before the content lookups and the
		// file write that follow.
		getTaskRequest().setPermissionsCheckingSuppressed(true);

		RetrieveAssetContentInfoTask task = new RetrieveAssetContentInfoTask(new AssetIdentifier[]{new AssetIdentifier(assetId)});
		TaskResult<AssetIdMap<AssetContentInfo>> result = task.execute(getTaskRequest(), securitySession);
		AssetIdMap<AssetContentInfo> map = result.getResultObject();
		AssetContentInfo assetContentInfo = map.getAssociatedObjectForAssetId(new AssetIdentifier(assetId));

		// Writes the master content to a file in the managed directory, named after the master
		// content's own name.
		RetrieveContentInfoAndDataTask retrieveContentInfoAndDataTask = new RetrieveContentInfoAndDataTask(assetContentInfo.getMasterContent().getId(),
				ContentData.ContentDataSource.FILE, new File(managedDirectory.getFullyQualifiedPath(),assetContentInfo.getMasterContent().getName()), new ContentDataRequest());

		retrieveContentInfoAndDataTask.execute(getTaskRequest(), securitySession);

		/*
		 * Read the files from job directory
		 */
		final String videoFilePath = ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting("CONTENT", "CONFIG", "VIDEO_FILE_STAGING_AREA"));

		// Builds the job folder from the staging area system setting plus the job instance id, as
		// in "<area>/42".
		File stagingDirectory = new File(videoFilePath + "/" + jobInstanceId);
		File[] listOfFiles = stagingDirectory.listFiles();

		List<String> filePaths = new ArrayList<String>();
		// If the folder is missing or empty, listFiles yields null or an empty array and no
		// "filenames" entry is set.
		if (listOfFiles != null && listOfFiles.length > 0) {

			String filename;
			String filePath;

			final Charset ascii = Charset.forName("ASCII");
			final CharsetEncoder encoder = ascii.newEncoder();

			for (File file : listOfFiles) {

				if (file != null) {
					filename = file.getName();
					filePath = file.getAbsolutePath();

					// Names the ASCII encoder cannot encode are renamed on disk through
					// TranscodeUtil with the asset id, and the returned path replaces the old one,
					// while ASCII names keep their path.
					if (filename != null && !encoder.canEncode(filename)) {
						filePath = TranscodeUtil.renameToAsciiFileName(assetId, filePath);
					}
					filePaths.add(filePath);
				}
			}

			setDataToContext("filenames", new ListContextWrapper<String>(filePaths), jobContext);
		}
		log.trace("<<executeBaseStep()");
		return StepStatus.COMPLETED;
	}

}
