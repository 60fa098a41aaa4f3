/*
 * Checks the sub job that ImportMDSubJobDecider builds for one asset of an import. The parent
 * context holds two transformation elements, the renamed-files map and a job name. The test
 * expects the job name extractMetadata and a fresh context holding exactly three entries: the
 * element whose id is a2, that id, and the same renamed-files map. The parent's jobName is left
 * out.
 */
package com.weldero.server.job.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.transformer.AssetTransformationElement;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.subjob.SubJobData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The metadata extraction sub-job that the import starts for each asset: its name and its own context.
 */
public class ImportMDSubJobDeciderTest {

	/**
	 * Builds an element that carries only the given asset id; every other field keeps its default.
	 */
	private static AssetTransformationElement element(String assetId) {
		AssetTransformationElement element = new AssetTransformationElement();
		element.setAssetId(new AssetIdentifier(assetId));
		return element;
	}

	@Test
	public void subJobGetsTheAssetsElementAndTheRenamesInAContextOfItsOwn() {
		AssetTransformationElement second = element("a2");
		Map<String, String> renamed = new HashMap<String, String>();
		renamed.put("x.jpg", "x_1.jpg");
		JobContext parent = new JobContext();
		// The two elements sit in a ListContextWrapper under assetTransformationElementList, and
		// the one for a2 is second.
		parent.getData().put("assetTransformationElementList", new ListContextWrapper<AssetTransformationElement>(Arrays.asList(element("a1"), second)));
		parent.getData().put("originalToRenamedFiles", renamed);
		parent.getData().put("jobName", "import");

		// The asset id is a separate AssetIdentifier object, so the decider has to match it
		// against each element's id rather than rely on object identity.
		SubJobData subJob = new ImportMDSubJobDecider().getSubJobData(new AssetIdentifier("a2"), parent);

		assertEquals("extractMetadata", subJob.getJobName());
		Map<String, Object> data = subJob.getJobContext().getData();
		// assertSame requires the very element for a2, not the first element in the list or a
		// copy.
		assertSame(second, data.get("assetTransElement"));
		assertEquals("a2", data.get("assetId"));
		assertSame(renamed, data.get("originalToRenamedFiles"));
		assertEquals("nothing else of the parent is passed on", 3, data.size());
	}
}
