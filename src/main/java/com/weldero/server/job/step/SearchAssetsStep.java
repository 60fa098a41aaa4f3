/*
 * Turns a search described in XML into a list of asset ids. The XML and the hit limit are resolved
 * through the job context, the XML is deserialized with JAXB into a Search, the search runs, and
 * its result set is read back by position. The collected ids are then saved against the job when
 * its parameters carry an otmmJobId. Every task shares the step's TaskRequest and security
 * session.
 */
package com.weldero.server.job.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetIdsFromResultSetTask;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.task.RunAssetSearchTask;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.task.SaveJobAssetsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an asset search and stores the ids of the found assets in the job
 * context under "assetIds". Can be used by defining a &lt;job-step&gt;
 * element in a &lt;job&gt; xml.
 */
public class SearchAssetsStep extends AbstractBaseStep {

	private static final Log log = LogFactory
			.getLog(SearchAssetsStep.class);

	private String searchXML;

	private int maxHits;

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		
		log.trace(">>executeBaseStep()");
		String searchXMLString = (String) getDataFromContext(searchXML,
				jobContext);

		// The int hit limit also goes through the context lookup. The result is cast to Integer
		// and handed to the search task as its maximum.
		Integer maxHitsValue = (Integer) getDataFromContext(maxHits,
				jobContext);
		
		log.debug("Search XML representation - " + searchXMLString);
		
		log.debug("Maximum hit - " +  maxHitsValue);

		JAXBSerializer jaxbSerializer = new JAXBSerializer();

		Search search = jaxbSerializer.deserializeBean(
				searchXMLString, Search.class);

		RunAssetSearchTask task = new RunAssetSearchTask(search, maxHitsValue,
				false);

		TaskResult<SearchResultSummary> taskResult = task.executeTask(this.getTaskRequest(),
				securitySession);

		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult
				.getResultDetails().getResultObject();

		long hitCount = searchResultSummary.getHitCount();
		
		log.debug("Search hit count - " + hitCount);

		if (hitCount > 0) {

			// Positions are 1-based and inclusive, so a hit count of 250 reads positions 1 through
			// 250 of the result set identified here.
			TeamsNumberIdentifier resultSetId = searchResultSummary
					.getId();

			int startPosition = 1;

			// The long count is narrowed to int for the retrieval task.
			int endPosition = (int) hitCount;

			RetrieveAssetIdsFromResultSetTask retrieveAssetIdsFromResultSetTask = new RetrieveAssetIdsFromResultSetTask(
					new Integer(resultSetId.getTeamsNumberId().intValue()).intValue(),
					new Integer(startPosition).intValue(), new Integer(
							endPosition).intValue());

			TaskResult<AssetIdentifier[]> result = retrieveAssetIdsFromResultSetTask
					.execute(this.getTaskRequest(), securitySession);

			AssetIdentifier[] assetIds = result
					.getResultObject();
			
			List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
			
			if(assetIds != null){
				for(AssetIdentifier assetIdentifier : assetIds){
					assetIdList.add(assetIdentifier);
				}
			}
			
			ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
			listContextWrapper.setListData(assetIdList);
			
			// The list is stored even when the retrieval returned no identifiers. With zero hits
			// this block is skipped, and any earlier assetIds value stays in the context. The key
			// matches, in braces, the default that ListDataDecider reads.
			setDataToContext("assetIds", listContextWrapper, jobContext);
			
			if(assetIdList != null && assetIdList.size() > 0){
				Map<String, Object> jobParameters = jobData.getJobParameters();				
				if(jobParameters != null){
					// The parameter must hold a Long for this cast; when it is absent, the ids are
					// kept only in the context.
					Long otmmJobId = (Long)jobParameters.get("otmmJobId");					
					if(otmmJobId != null){
						SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(otmmJobId, assetIdList);						
						saveJobAssetsTask.execute(this.getTaskRequest(), securitySession);
					}
				}				 
			}
		}

		log.trace("<<executeBaseStep()");
		return StepStatus.COMPLETED;
	}

	public String getSearchXML() {
		return searchXML;
	}

	public void setSearchXML(String searchXML) {
		this.searchXML = searchXML;
	}

	public int getMaxHits() {
		return maxHits;
	}

	public void setMaxHits(int maxHits) {
		this.maxHits = maxHits;
	}
}
