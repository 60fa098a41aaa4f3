/*
 * Temporarily gives content files ASCII names around transformations and later moves them back.
 * With toAscii set to "true", it walks either the import transformation elements or, when isExport
 * is also "true", the export assets. It moves each file whose name isRenameRequired accepts,
 * points the element at the new path, and records the original and renamed absolute paths in a
 * map. That map is published to the job context as originalToRenamedFiles, together with the
 * updated list. A later run of this step with toAscii not "true" reads the map back and moves
 * every recorded file to its original path.
 */
package com.weldero.server.job.step.imprt;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.FileUtils;
import com.eldanex.export.ExportAsset;
import com.eldanex.security.SecuritySession;
import com.eldanex.transformer.AssetTransformationElement;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.step.transform.BaseTransformerStep;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenameAssetContentsStep extends BaseTransformerStep {
	
	private static final Log log = LogFactory.getLog(RenameAssetContentsStep.class);

	/**
	 * Both flags are plain strings parsed with Boolean.valueOf, so only "true" in any letter case
	 * turns them on; null or any other text counts as false.
	 */
	private String toAscii;
	private String isExport;

	@Override
	public StepStatus execute(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeStep()");

		// Maps each original absolute path to its renamed absolute path. It lives for one execute
		// call, so a file referenced by several elements is moved only once within that call. The
		// restore run relies on the copy published to the context, not on this local map.
		Map<String, String> originalToRenamedNames = new HashMap<String, String>();
		// An unset toAscii parses to false, which selects the restore branch below rather than
		// doing nothing.
		boolean isRenameToAscii = Boolean.valueOf(toAscii);
		boolean isExportProcess = Boolean.valueOf(isExport);

		try {
			if (isRenameToAscii && !isExportProcess)
			{
				ListContextWrapper<AssetTransformationElement> assetTransformationElements =
						(ListContextWrapper<AssetTransformationElement>)getDataFromContext("{assetTransformationElementList}", jobContext);
				
				// A missing wrapper or list skips renaming and publishes nothing. An empty list
				// still publishes an empty map and writes the list back unchanged.
				if (assetTransformationElements != null && assetTransformationElements.getListData() != null)
				{
					List<AssetTransformationElement> assetTransformations = assetTransformationElements.getListData();

					for (AssetTransformationElement assetTransformation : assetTransformations)
					{
						String masterFilePath = assetTransformation.getMasterContentFilePath();
						String previewFilePath = assetTransformation.getPreviewContentFilePath();
						String thumbnailFilePath = assetTransformation.getThumbnailContentFilePath();
						
						File masterFile = null;
						File previewFile = null;
						File thumbnailFile = null;

						// Blank paths are skipped. Master, preview and thumbnail each go through
						// the same lookup-or-rename pattern on their own.
						if (StringUtils.isNotBlank(masterFilePath))
						{
							masterFile = new File(masterFilePath);
							String srcFile = masterFile.getName();
							if (isRenameRequired(srcFile))
							{
								// A hit means an earlier element in this list already moved the
								// same file. Only the element's path is updated here, because the
								// file is already gone from its original path.
								String renamedFileName = originalToRenamedNames.get(masterFile.getAbsolutePath());
								if (renamedFileName == null)
								{
									//Rename the file and update the element
									String newName = generateAsciiFileName(srcFile);
									File renamedFile = new File(masterFile.getParentFile(), newName);
									// The element is pointed at the new path before the move. If
									// moveFile throws, the catch at the end wraps the failure and
									// the step stops.
									assetTransformation.setMasterContentFilePath(renamedFile.getAbsolutePath());
									FileUtils.moveFile(masterFile, renamedFile, false);
									// Example: two elements share /work/a.tif. The first moves it
									// to /work/N and records /work/a.tif to /work/N. The second
									// finds that entry in the lookup and is only repointed to
									// /work/N.
									originalToRenamedNames.put(masterFile.getAbsolutePath(), renamedFile.getAbsolutePath());
								}
								else
								{
									assetTransformation.setMasterContentFilePath(renamedFileName);
								}
							}
						}
						if (StringUtils.isNotBlank(previewFilePath))
						{
							previewFile = new File(previewFilePath);
							String srcFile = previewFile.getName();
							if (isRenameRequired(srcFile))
							{
								String renamedFilePath = originalToRenamedNames.get(previewFile.getAbsolutePath());
								if (renamedFilePath == null)
								{
									//Rename the file and update the element
									String newName = generateAsciiFileName(srcFile);
									File renamedFile = new File(previewFile.getParentFile(), newName);
									assetTransformation.setPreviewContentFilePath(renamedFile.getAbsolutePath());
									FileUtils.moveFile(previewFile, renamedFile, false);
									originalToRenamedNames.put(previewFile.getAbsolutePath(), renamedFile.getAbsolutePath());
								}
								else
								{
									assetTransformation.setPreviewContentFilePath(renamedFilePath);
								}
							}
						}
						if (StringUtils.isNotBlank(thumbnailFilePath))
						{
							thumbnailFile = new File(thumbnailFilePath);
							String srcFile = thumbnailFile.getName();
							if (isRenameRequired(srcFile))
							{
								String renamedFilePath = originalToRenamedNames.get(thumbnailFile.getAbsolutePath());
								if (renamedFilePath == null)
								{
									//Rename the file and update the element
									String newName = generateAsciiFileName(srcFile);
									File renamedFile = new File(thumbnailFile.getParentFile(), newName);
									assetTransformation.setThumbnailContentFilePath(renamedFile.getAbsolutePath());
									FileUtils.moveFile(thumbnailFile, renamedFile, false);
									originalToRenamedNames.put(thumbnailFile.getAbsolutePath(), renamedFile.getAbsolutePath());
								}
								else
								{
									assetTransformation.setThumbnailContentFilePath(renamedFilePath);
								}
							}
						}
					}

					MapContextWrapper<String> mapWrapper = new MapContextWrapper<String>();
					mapWrapper.setMapData(originalToRenamedNames);
					// Publishing the map is what lets the restore run find the renamed files. The
					// modified list is written back so later steps see the new paths.
					setDataToContext("originalToRenamedFiles", mapWrapper, jobContext);
					setDataToContext("assetTransformationElementList", assetTransformationElements, jobContext);
				}
			}
			else if(isRenameToAscii && isExportProcess){
				ListContextWrapper<ExportAsset> exportAssetElements =
						(ListContextWrapper<ExportAsset>)getDataFromContext("{exportTransformAssets}", jobContext);
				
				// Unlike the import branch, an empty asset list here publishes nothing.
				if (exportAssetElements != null && (exportAssetElements.getListData() != null)&&!exportAssetElements.getListData().isEmpty())
				{
					List<ExportAsset> exportAssets = exportAssetElements.getListData();

					for(ExportAsset expAsset : exportAssets){
						//Getting the export asset files
						File masterFile = expAsset.getMasterFile();
						File previewFile = expAsset.getPreviewFile();
						File thumbnailFile = expAsset.getThumbnailFile();
						List<File> supportingFiles = expAsset.getSupportingFiles();
						
						//get the working area contents
						File oriAreaMasterFile = expAsset.getOriginalWorkingAreaMasterFile();
						File oriAreaPreviewFile = expAsset.getOriginalWorkingAreaPreviewFile();
						List<File> oriAreaSupportFiles = expAsset.getOriginalWorkingAreaSupportingFiles();
						
						if(masterFile!=null&&isRenameRequired(masterFile.getName()))
						{
							String renamedFilePath = originalToRenamedNames.get(masterFile.getAbsolutePath());
							if (renamedFilePath == null)
							{
								//Rename the file and update the element
								File renamedFile = renameFile(masterFile);
								expAsset.setMasterFile(renamedFile);
								originalToRenamedNames.put(masterFile.getAbsolutePath(), renamedFile.getAbsolutePath());
							}
							else
							{
								expAsset.setMasterFile(new File(renamedFilePath));
							}
						}
						if(previewFile!=null&&isRenameRequired(previewFile.getName()))
						{
							String renamedFilePath = originalToRenamedNames.get(previewFile.getAbsolutePath());
							if (renamedFilePath == null)
							{
								//Rename the file and update the element
								File renamedFile = renameFile(previewFile);
								expAsset.setPreviewFile(renamedFile);
								originalToRenamedNames.put(previewFile.getAbsolutePath(), renamedFile.getAbsolutePath());
							}
							else
							{
								expAsset.setPreviewFile(new File(renamedFilePath));
							}
						}
						if(thumbnailFile!=null&&isRenameRequired(thumbnailFile.getName()))
						{
							String renamedFilePath = originalToRenamedNames.get(thumbnailFile.getAbsolutePath());
							if (renamedFilePath == null)
							{
								//Rename the file and update the element
								File renamedFile = renameFile(thumbnailFile);
								expAsset.setThumbnailFile(renamedFile);
								originalToRenamedNames.put(thumbnailFile.getAbsolutePath(), renamedFile.getAbsolutePath());
							}
							else
							{
								expAsset.setThumbnailFile(new File(renamedFilePath));
							}
						}
						// Every supporting file goes to renameFile without an isRenameRequired
						// check. The list is rebuilt in the same order from new or already
						// recorded paths, then replaces the asset's list.
						if(supportingFiles!=null)
						{
							List<File> renamedFiles = new ArrayList<File>();
							for(File sFile:supportingFiles)
							{
								String renamedFilePath = originalToRenamedNames.get(sFile.getAbsolutePath());

								if (renamedFilePath == null)
								{
									//Rename the file and update the element
									File renamedFile = renameFile(sFile);
									renamedFiles.add(renamedFile);
									originalToRenamedNames.put(sFile.getAbsolutePath(), renamedFile.getAbsolutePath());
								}
								else
								{
									renamedFiles.add(new File(renamedFilePath));
								}
							}
							expAsset.setSupportingFiles(renamedFiles);
						}
						// Working-area copies share the same map, so a working-area file with the
						// same absolute path as an export file handled above is not moved a second
						// time.
						if(oriAreaMasterFile!=null&&isRenameRequired(oriAreaMasterFile.getName()))
						{
							String renamedFilePath = originalToRenamedNames.get(oriAreaMasterFile.getAbsolutePath());
							if (renamedFilePath == null)
							{
								//Rename the file and update the element
								File renamedFile = renameFile(oriAreaMasterFile);
								expAsset.setOriginalWorkingAreaMasterFile(renamedFile);
								originalToRenamedNames.put(oriAreaMasterFile.getAbsolutePath(), renamedFile.getAbsolutePath());
							}
							else
							{
								expAsset.setOriginalWorkingAreaMasterFile(new File(renamedFilePath));
							}
						}
						if(oriAreaPreviewFile!=null&&isRenameRequired(oriAreaPreviewFile.getName()))
						{
							String renamedFilePath = originalToRenamedNames.get(oriAreaPreviewFile.getAbsolutePath());
							if (renamedFilePath == null)
							{
								//Rename the file and update the element
								File renamedFile = renameFile(oriAreaPreviewFile);
								expAsset.setOriginalWorkingAreaPreviewFile(renamedFile);
								originalToRenamedNames.put(oriAreaPreviewFile.getAbsolutePath(), renamedFile.getAbsolutePath());
							}
							else
							{
								expAsset.setOriginalWorkingAreaPreviewFile(new File(renamedFilePath));
							}
						}
						if(oriAreaSupportFiles!=null)
						{
							List<File> renamedFiles = new ArrayList<File>();
							for(File sFile:oriAreaSupportFiles)
							{
								String renamedFilePath = originalToRenamedNames.get(sFile.getAbsolutePath());

								if (renamedFilePath == null)
								{
									//Rename the file and update the element
									File renamedFile = renameFile(sFile);
									renamedFiles.add(renamedFile);
									originalToRenamedNames.put(sFile.getAbsolutePath(), renamedFile.getAbsolutePath());
								}
								else
								{
									renamedFiles.add(new File(renamedFilePath));
								}
							}
							expAsset.setOriginalWorkingAreaSupportingFiles(renamedFiles);
						}						
					}

					MapContextWrapper<String> mapWrapper = new MapContextWrapper<String>();
					mapWrapper.setMapData(originalToRenamedNames);
					setDataToContext("originalToRenamedFiles", mapWrapper, jobContext);
					setDataToContext("exportTransformAssets", exportAssetElements, jobContext);
				}
			}
			else if (!isRenameToAscii)
			{
				//Fetch the map list and rename all the paths back
				MapContextWrapper<String> mapWrapper = (MapContextWrapper<String>)getDataFromContext("{originalToRenamedFiles}", jobContext);
				if (mapWrapper != null)
				{
					Map<String, String> originalToRenamedFiles = mapWrapper.getMapData();

					if (originalToRenamedFiles != null && !originalToRenamedFiles.isEmpty())
					{
						log.info("Renaming the files in working area to original names after transformations..");
						for (String originalFile : originalToRenamedFiles.keySet())
						{
							// Iteration is over the map's key set, so the order in which files are
							// moved back is not fixed.
							FileUtils.moveFile(new File(originalToRenamedFiles.get(originalFile)), new File(originalFile), false);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a BaseTeamsException from a helper, is rewrapped with
			// FILE_MOVE_FAILED. Files moved before the failure keep their new names, since nothing
			// here moves them back.
			throw new BaseTeamsException(ErrorCode.COMMON.FILE_MOVE_FAILED, "Unable to rename content files before/after transformations", e);
		}

		log.trace("<<executeStep()");
		return StepStatus.COMPLETED;
	}

	public String getToAscii() {
		return toAscii;
	}

	public void setToAscii(String toAscii) {
		this.toAscii = toAscii;
	}

	public String getIsExport() {
		return isExport;
	}

	public void setIsExport(String isExport) {
		this.isExport = isExport;
	}

}
