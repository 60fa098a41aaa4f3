/*
 * Tests BusinessProcessRuleManager.parse, which reads rules XML from a stream into a map from
 * process name to its list of rules, making each Rule element's object from its class name. The
 * tests check grouping per process in file order, a process without rules, and two refusals
 * reported as SAXException: a class that is not a BusinessProcessRule, and a Rule outside any
 * Process.
 */
package com.eldanex.server.bpm.process.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.xml.sax.SAXException;

import com.eldanex.bpm.ProcessInstanceContext;

/**
 * Reading the business process rules that decide which processes may run on a context.
 */
public class BusinessProcessRuleManagerTest
{
	private static Map<String, List<BusinessProcessRule>> parse(String xml) throws Exception
	{
		// The XML is turned into UTF-8 bytes so the parser reads it as a plain byte stream.
		return BusinessProcessRuleManager.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void rulesAreReadPerProcessInFileOrder() throws Exception
	{
		// Export lists the allow rule, then the deny rule; Import has no Rule elements and still
		// gets an entry holding an empty list.
		Map<String, List<BusinessProcessRule>> rules = parse("<BusinessProcessRules>"
			+ "<Process name='Export'><Rule class='" + AllwaysAllowAccessRule.class.getName() + "'/>"
			+ "<Rule class='" + AllwaysDenyAccessRule.class.getName() + "'/></Process>"
			+ "<Process name='Import'/></BusinessProcessRules>");
		assertEquals(2, rules.get("Export").size());
		assertTrue(rules.get("Export").get(1) instanceof AllwaysDenyAccessRule);
		assertTrue(rules.get("Import").isEmpty());
		ProcessInstanceContext context = new ProcessInstanceContext();
		// The second rule of Export, the deny rule, gives NO_ACCESS for an empty context, with
		// null passed for the other two arguments.
		assertEquals(BusinessProcessFilterResultType.NO_ACCESS,
			rules.get("Export").get(1).filterProcessInstanceContext(context, null, null).getResult());
	}

	@Test
	public void ruleClassThatIsNoRuleIsRefused() throws Exception
	{
		try
		{
			parse("<BusinessProcessRules><Process name='Export'><Rule class='java.lang.String'/></Process></BusinessProcessRules>");
			fail("a class that does not implement BusinessProcessRule must be refused");
		}
		catch (SAXException e)
		{
			// The error message must name the class that was refused.
			assertTrue(e.getMessage().contains("java.lang.String"));
		}
	}

	@Test(expected = SAXException.class)
	public void ruleOutsideAProcessIsRefused() throws Exception
	{
		parse("<BusinessProcessRules><Rule class='" + AllwaysAllowAccessRule.class.getName() + "'/></BusinessProcessRules>");
	}
}
