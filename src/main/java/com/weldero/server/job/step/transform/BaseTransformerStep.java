/*
 * Provides the shared setup and helpers for asset transformation steps. executeBaseStep copies the
 * asset id, job instance id, transformation element, its root content directory and the otmmJobId
 * parameter into fields, then hands control to the subclass's execute. createTransformationChain
 * reads those fields, so it must run only after executeBaseStep has filled them. It turns the mime
 * type's import transformers of one type into an ordered list of TransformationJobData, clearing
 * the continue flag on an earlier entry when the next one must start a new run. Other helpers load
 * an asset with content info and previews, and move files with non-ASCII names to generated ASCII
 * names.
 */
package com.weldero.server.job.step.transform;

import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.MimeType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.transformer.TransformationUtil;
import com.eldanex.transformer.AssetTransformationElement;
import com.eldanex.transformer.TransformationJobData;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BaseTransformerStep is the Asset Transformation BaseStep.
 */
public abstract class BaseTransformerStep extends AbstractBaseStep
{
	/** The Constant log. */
	private static final Log log = LogFactory.getLog(BaseTransformerStep.class);
	
	/** Holds the asset id. */
	protected String assetId;
	
	/** The working directory. */
	protected File workingDir;
	
	/** Holds the Asset Transformation Element. */
	protected AssetTransformationElement assetTransformationElement;
	
	/** Holds the jobInstanceId. */
	protected Long jobInstanceId;
	
	/** Holds the otmmJobId. */
	private Long otmmJobId;
	
	/** Encoder used to check whether a file name is plain ASCII. */
	CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
	
	/**
	 * Loads the transformation data from the job context and delegates to {@link #execute}.
	 * 
	 * @see com.weldero.server.job.step.AbstractBaseStep#executeBaseStep(com.weldero.server.job.step.JobData, com.weldero.job.JobContext, com.eldanex.security.SecuritySession)
	 */
	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException
	{
		log.trace(">>executeBaseStep()");

		// The casts throw ClassCastException if the context holds a value of another type under
		// these keys.
		this.assetId = (String) getDataFromContext("{assetId}", jobContext);
		this.jobInstanceId = jobData.getJobInstanceId();
		this.assetTransformationElement = (AssetTransformationElement) getDataFromContext(
				"{assetTransElement}", jobContext);

		// When the element is absent, workingDir is not reassigned and keeps its earlier value, or
		// null.
		if (this.assetTransformationElement != null)
		{
			this.workingDir = new File(this.assetTransformationElement.getRootContentDirectory());
		}

		// May be null when the parameter is absent; it is copied into every TransformationJobData
		// built by createTransformationChain.
		this.otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");

		// All fields are set before this call because subclasses and createTransformationChain
		// read them rather than the context.
		StepStatus stepStatus = execute(jobData, jobContext, securitySession);

		log.trace("<<executeBaseStep()");

		return stepStatus;
	}

	/**
	 * @param jobData
	 * @param jobContext
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	protected abstract StepStatus execute(JobData jobData, JobContext jobContext,
			SecuritySession securitySession)
			throws BaseTeamsException;

	/**
	 * Creates the transformation chain.
	 * 
	 * @param transformContent
	 *            the transform content
	 * @param mimeType
	 *            the mime type
	 * @param isMaster
	 *            the is master
	 * @param workingDir the working dir
	 * @param transformationDataList
	 * @param transformerType
	 * @param jobContext 
	 * @return
	 */
	protected List<TransformationJobData> createTransformationChain(ContentData transformContent,
			MimeType mimeType, boolean isMaster, File workingDir, List<TransformationJobData> transformationDataList,
			String transformerType, JobContext jobContext)
	{
		log.trace(">>createTransformationChain()");

		// The order of this list decides the order of the chain entries appended below.
		List<TeamsIdentifier> transformerIds = mimeType.getImportTransformerIds();

		Map<String, String> transformerTypeMap = mimeType.getTransformerTypeMap();
		Map<String, String> contentPreProcessMap = mimeType.getContentPreProcessMap();
		Map<String, Integer> sequenceNumberMap = mimeType.getSequenceNumberMap();

		if (null != transformerIds)
		{
			ListIterator<TeamsIdentifier> listIterator = transformerIds.listIterator();
			while (listIterator.hasNext())
			{
				TeamsIdentifier transformerId = listIterator.next();

				// workingSubDir must be non-null for any matching transformer, since concat is
				// called on it below and would throw NullPointerException.
				String workingSubDir = (String) getDataFromContext(
						"{workingSubDir}", jobContext);

				String transformationFolderName = (String) getDataFromContext(
						"{transformationFolderName}", jobContext);

				// A transformer id missing from transformerTypeMap gives null, and
				// equalsIgnoreCase(null) is false, so that transformer is skipped.
				if (transformerType.equalsIgnoreCase(transformerTypeMap.get(transformerId.toString())))
				{

					TransformationJobData transformationData = new TransformationJobData();
					transformationData.setTransformerId(transformerId);
					transformationData.setMimeType(mimeType.getMimeTypeName());
					transformationData.setTransformContent(transformContent);
					transformationData.setWorkingDir(workingDir);

					transformationData.setJobInstanceId(this.jobInstanceId);
					transformationData.setOtmmJobId(this.otmmJobId);

					// The sub directory ends with the index the new entry will take, e.g.
					// workingSubDir "w", folder "t" and two entries already in the list give
					// "w/t/2" on Unix, so each entry gets its own folder.
					transformationData.setTransformationSubDirectory(workingSubDir.concat(File.separator)
							.concat(transformationFolderName).concat(File.separator)
							.concat(String.valueOf(transformationDataList.size())));

					// assetTransformationElement must be non-null here, even though
					// executeBaseStep tolerates a null one; otherwise this throws
					// NullPointerException.
					if (StringUtils.isNotBlank(this.assetTransformationElement.getPreviewContentFilePath()))
					{
						transformationData.setPreviewFile(new File(
								this.assetTransformationElement.getPreviewContentFilePath()));
					}

					if (StringUtils.isNotBlank(this.assetTransformationElement.getThumbnailContentFilePath()))
					{
						transformationData.setThumbnailFile(new File(
								this.assetTransformationElement.getThumbnailContentFilePath()));
					}

					// The flag changed is the previous entry's, not the new one's; the first entry
					// has nothing before it to compare with.
					if (!transformationDataList.isEmpty())
					{
						TransformationJobData oldTransformationJobData = transformationDataList
								.get(transformationDataList.size() - 1);

						// The previous entry stops the chain when the new transformer has a
						// content pre-process, when it has a higher sequence number than the
						// previous transformer, or when the content is not the master. For
						// example, sequence 1 then 2 stops after the first, while 2 then 1 keeps
						// going if the other two conditions are false. When the sequence map
						// exists, both ids must be in it, or intValue() throws
						// NullPointerException.
						if (((contentPreProcessMap != null) && (contentPreProcessMap.get(transformerId.toString()) != null))
								|| (((sequenceNumberMap != null)) && (sequenceNumberMap.get(transformerId.toString())
										.intValue() > 
										sequenceNumberMap.get(oldTransformationJobData.getTransformerId()
												.toString()).intValue()))
								|| (!isMaster))
						{
							oldTransformationJobData.setContinueTransformationChain(false);
						}
					}

					// The caller's list is changed in place and the same instance is returned.
					transformationDataList.add(transformationData);
				}

			}

		}

		log.trace("<<createTransformationChain()");

		return transformationDataList;

	}

	/**
	 * Retrieve an asset with the requested data loaded.
	 * 
	 * @param assetId
	 *            the asset id
	 * @param session
	 *            the session
	 * 
	 * @return the asset entity
	 * 
	 * @throws BaseTeamsException
	 *             the base teams exception
	 */
	public AssetEntity retrieveAsset(String assetId, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>retrieveAsset()");

		// The asset is loaded with content info and previews, as set by buildLoadRequest.
		AssetEntity assetEntity = TransformationUtil.retrieveAsset(assetId,
				buildLoadRequest(), getTaskRequest(), session);

		log.trace("<<retrieveAsset()");

		return assetEntity;
	}

	/**
	 * Builds the AssetDataLoadRequest.
	 * 
	 * @return the AssetDataLoadRequest
	 */
	private static AssetDataLoadRequest buildLoadRequest()
	{
		log.trace(">>buildLoadRequest()");

		// A fresh request is built on every call, so callers never share one.
		AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();

		// Load content info objects with data (like mimetype...)
		dataRequest.setLoadAssetContentInfo(true);

		// Load previews and thumbnails.
		dataRequest.setLoadPreviewAndSynopsis(true, false);

		log.trace("<<buildLoadRequest()");

		return dataRequest;
	}
	
	/**
	 * Moves the file to a generated ASCII-only name in the same directory.
	 */
	public File renameFile(File sourceFile) throws IOException {
		// Only a hash of the original base name survives in the new name.
		String renamedFileName = generateAsciiFileName(sourceFile.getName());
		File renamedFile = new File(sourceFile.getParentFile(), renamedFileName);
		FileUtils.moveFile(sourceFile, renamedFile, false);
		return renamedFile;
	}
	
	
	public boolean isRenameRequired(String fileName) {
		boolean renameRequired = false;
		// Returns true when any character falls outside ASCII, e.g. "résumé.pdf" needs a rename
		// and "report.pdf" does not.
		if (!encoder.canEncode(fileName)) {
			renameRequired = true;
		}
		return renameRequired;
	}
	
	public String generateAsciiFileName(String originalFileName){
		String originalName = FilenameUtils.getBaseName(originalFileName);
		String ext = FilenameUtils.getExtension(originalFileName);
		// For "photo.jpg" this gives "asset-" plus the hash of "photo", a dash, the current
		// milliseconds, then ".jpg". A name without an extension ends in a bare dot, and a
		// negative hash gives a double dash.
		StringBuilder builder = new StringBuilder("asset-")
		.append(originalName.hashCode())
		.append("-")
		.append(System.currentTimeMillis())
		.append(".")
		.append(ext);
		return builder.toString();
	}

}
