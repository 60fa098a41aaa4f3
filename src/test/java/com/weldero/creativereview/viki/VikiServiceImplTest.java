package com.weldero.creativereview.viki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ProofFile;

/**
 * The Viki client refuses an approval for no document before it contacts the service.
 */
public class VikiServiceImplTest
{
	@Test
	public void approvalWithoutDocumentIsRefused()
	{
		ProofFile noDocument = new ProofFile();
		noDocument.setRevision(2);
		try
		{
			VikiServiceImpl.SetDocumentApprovalStatus(noDocument, 10, "fine");
			fail("an approval without a document id was sent");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.creative.review.no-proof-file", e.getMessageId());
		}
	}
}
