/*
 * Builds a 360-degree spin description for one asset: it loads the asset with its content info
 * through a criteria-based retrieval task, takes the asset's supporting content items and works
 * out the grid of rows and columns those frames form. The items are sorted by the digits near the
 * end of their base names, then matched against a configurable row/column filename pattern, and
 * the distinct row and column labels give the grid size. If the first sorted name does not match,
 * the trailing number of the last sorted file's base name becomes the column count; failing that,
 * all files form one row.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.Spin360ContentInfo;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetSpin360ContentTask extends TeamsTask<Spin360ContentInfo> {

	private AssetIdentifier assetId;
	private static final Log log = LogFactory.getLog(RetrieveAssetSpin360ContentTask.class);

	/**
	 * Constructor takes the id of the asset whose spin 360 content is
	 * retrieved
	 * 
	 * @param assetId
	 */
	public RetrieveAssetSpin360ContentTask(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Rejects a null id here, because executeTask dereferences it when building the criteria
		// and when stamping the result.
		super.assertParameterNotNull("Asset Id", assetId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		TaskResult<Spin360ContentInfo> taskResult = new TaskResult<Spin360ContentInfo>();
		Asset[] assetArray = null;

		// Setup asset data load request
		AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
		assetDataLoadRequest.setLoadAssetContentInfo(true);

		// Setup the Retrieve Assets criteria
		RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
		criteria.setAssetIds(this.assetId.asAssetIdArray());

		// Construct the task to retrieve the Assets
		RetrieveAssetsAndDataFromCriteriaTask retrieveAssetsAndDataFromCriteriaTask = new RetrieveAssetsAndDataFromCriteriaTask(criteria,
				assetDataLoadRequest);

		// Execute the task
		assetArray = retrieveAssetsAndDataFromCriteriaTask.execute(request, session).getResultObject();
		// Only the first returned asset is read, since the criteria name a single id.
		Asset asset = assetArray[0];

		ContentInfo[] supportingContentInfoObjects = asset.getSupportingContentInfo();

		Spin360ContentInfo spin360ContentInfo = new Spin360ContentInfo();

		// With no supporting content, the result carries only the asset id and no row or column
		// values.
		if (supportingContentInfoObjects != null && supportingContentInfoObjects.length > 0) {
			// Arrays.asList gives a list backed by the array, so the sort below reorders the list
			// already stored on the result.
			List<ContentInfo> contentInfoList = Arrays.asList(supportingContentInfoObjects);
			spin360ContentInfo.setContentList(contentInfoList);
			spin360ContentInfo = getSpin360Coordinates(spin360ContentInfo, contentInfoList);

		}
		spin360ContentInfo.setAssetId(this.assetId);
		taskResult.setResultObject(spin360ContentInfo);
		return taskResult;
	}

	private Spin360ContentInfo getSpin360Coordinates(Spin360ContentInfo spin360ContentInfo, List<ContentInfo> contentList) {
		String spin360FileSeperator = "[-_]";
		Collections.sort(contentList, new Comparator<ContentInfo>() {
			public int compare(ContentInfo o1, ContentInfo o2) {
				// Sorts by the numeric value of the last two name tokens; for example,
				// "img_R01_C02.jpg" becomes "R01C02", then 102.
				return (int) Math.round(extractDouble(extractSpin360Coordinates(o1.getName()))
						- extractDouble(extractSpin360Coordinates(o2.getName())));
			}

			private String extractSpin360Coordinates(String fileName) {
				fileName = FilenameUtils.getBaseName(fileName);
				String[] farray = fileName.split(spin360FileSeperator);
				String result;
				// With at least one separator the last two tokens are joined so both row and
				// column digits count; a name without separators is used whole.
				if (farray.length > 1)
					result = farray[farray.length - 2] + farray[farray.length - 1];
				else
					result = farray[farray.length - 1];
				return result;
			}

			/**
			 * extracts the number formed by the digits of the given string
			 *
			 * @param s
			 * @return
			 */
			double extractDouble(String s) {
				// A string with no digits sorts as 0; "R01C02" yields "0102", parsed as 102.0.
				String num = s.replaceAll("\\D", ""); // removes all
														// non-digits
				return num.isEmpty() ? 0 : Double.parseDouble(num);
			}
		});

		// The default pattern matches a separator, optional letters, two digits, a separator,
		// optional letters and two digits, such as "_R01_C02".
		String spin360FileContentRegex = SystemSettingTaskHelper.getStringSystemSetting("IMPORT", "SERVER",
				"SPIN360_IDENTIFY_ROW_COLUMN_IN_FILENAME", "[_|-][R-r]*\\d{2}[_|-][C-c]*\\d{2}");
		log.debug("Setting Regex Pattern Row & Column ----> " + spin360FileContentRegex);
		Pattern pattern = Pattern.compile(spin360FileContentRegex);
		Matcher matcher = null;
		String[] rowColumn = null;
		String patternStr = null;
		String column, row;
		HashSet<String> rowsCount = new HashSet<>();
		HashSet<String> columnsCount = new HashSet<>();
		for (ContentInfo contentInfo : contentList) {
			matcher = pattern.matcher(contentInfo.getName());

			// The loop stops at the first name that does not match, so later files are not
			// counted; if the first name fails, both sets stay empty.
			if (!matcher.find())
				break;

			// Drops the leading separator, so "_R01_C02" becomes "R01_C02", which has no hyphen
			// and is then split on underscore into "R01" and "C02".
			patternStr = matcher.group(0).substring(1, matcher.group(0).length());// remove
																					// seperator
			rowColumn = patternStr.split("-");
			if (rowColumn.length == 1) {
				rowColumn = patternStr.split("_");
			}
			row = "0";
			column = "0";
			// A single part is taken as the column, and the row stays "0".
			if (rowColumn.length == 2) {
				row = rowColumn[0];
				column = rowColumn[1];
			} else
				column = rowColumn[0];
			// The sets count distinct labels, so 72 files named R01 and R02 by C01 to C36 give 2
			// rows and 36 columns.
			rowsCount.add(row);
			columnsCount.add(column);
		}
		// Both sets gain an entry on each matched file, so this only checks whether any file
		// matched.
		if (rowsCount.size() > 0 && columnsCount.size() > 0) {
			spin360ContentInfo.setRows(String.valueOf(rowsCount.size()));
			spin360ContentInfo.setColumns(String.valueOf(columnsCount.size()));
			log.info("Configured Pattern, Row: " + rowsCount.size() + ", Column: " + columnsCount.size());
			// A mismatch is only logged; the counted rows and columns are still kept.
			if(contentList.size()!=rowsCount.size() * columnsCount.size())
			log.warn("Total 360Spin zip files didn't match with row & columns: "+rowsCount.size()+", "+columnsCount.size());
		} else {
			// The last item in sorted order carries the largest key; with 36 files ending in "36",
			// columns is 36 and rows is 1, and with "12", rows is 3.
			ContentInfo contentInfo = contentList.get(contentList.size() - 1);
			String fileName = contentInfo.getName();
			String regex = "([0-9]+$)";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(FilenameUtils.getBaseName(fileName));
			int totalFiles = contentList.size();
			if (matcher.find()) {
				int columns = Integer.parseInt(matcher.group());
				// A trailing number larger than the file count is clamped, so 72 with 36 files
				// gives 36 columns.
				if (totalFiles < columns)
					columns = totalFiles;
				int rows = totalFiles / columns;
				spin360ContentInfo.setRows(String.valueOf(rows));
				spin360ContentInfo.setColumns(String.valueOf(columns));
				log.info("In default Pattern, Row: " + rows + ", Column: " + columns);
			} else {
				log.info("No rows & columsn detected, considering all files in zip content as single row");
				spin360ContentInfo.setRows(String.valueOf(1));
				spin360ContentInfo.setColumns(String.valueOf(contentList.size()));
			}
		}

		// Returns the same object it was given, now holding rows and columns.
		return spin360ContentInfo;
	}

}
