package com.eldanex.server.bpm.process.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.eldanex.common.SystemProperty;

/**
 * The business process rules of each process, read once from the rules file:
 * <pre>
 * &lt;BusinessProcessRules&gt;
 *   &lt;Process name="Export"&gt;
 *     &lt;Rule class="com.eldanex.server.bpm.process.rules.AssetCountRule" MinAssets="1"/&gt;
 *   &lt;/Process&gt;
 * &lt;/BusinessProcessRules&gt;
 * </pre>
 * The file is the one the system property teams.bpm.rules.file names, else
 * TEAMS_HOME/config/bpm/business-process-rules.xml, else business-process-rules.xml on the
 * classpath; with none of them no process has rules.
 */
public class BusinessProcessRuleManager
{
	private static final Log log = LogFactory.getLog(BusinessProcessRuleManager.class);

	/** System property naming the rules file. */
	public static final String RULES_FILE_PROPERTY = "teams.bpm.rules.file";

	/** Name of the rules file (TEAMS_HOME/config/bpm, or the classpath). */
	public static final String RULES_FILE_NAME = "business-process-rules.xml";

	private static Map<String, List<BusinessProcessRule>> filters;

	private BusinessProcessRuleManager()
	{
	}

	/**
	 * @return the rules of this process, in file order; empty when it has none
	 */
	public static List<BusinessProcessRule> getFilters(String processName)
	{
		List<BusinessProcessRule> rules = getAllFilters().get(processName);
		return rules == null ? new ArrayList<BusinessProcessRule>() : rules;
	}

	/**
	 * @return the rules of every configured process, by process name
	 */
	public static synchronized Map<String, List<BusinessProcessRule>> getAllFilters()
	{
		if (filters == null)
		{
			filters = load();
		}
		return filters;
	}

	private static Map<String, List<BusinessProcessRule>> load()
	{
		InputStream in = null;
		try
		{
			in = openRulesFile();
			if (in == null)
			{
				log.info("No business process rules file found; no process has rules.");
				return Collections.emptyMap();
			}
			return parse(in);
		}
		catch (Exception e)
		{
			log.error("Unable to read the business process rules: " + e.getMessage(), e);
			return Collections.emptyMap();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					log.debug("Unable to close the rules file", e);
				}
			}
		}
	}

	private static InputStream openRulesFile() throws IOException
	{
		String name = System.getProperty(RULES_FILE_PROPERTY);
		if (name == null && SystemProperty.getTeamsHome() != null)
		{
			name = SystemProperty.getTeamsHome() + File.separator + "config" + File.separator + "bpm" + File.separator
				+ RULES_FILE_NAME;
		}
		if (name != null && new File(name).isFile())
		{
			return new FileInputStream(name);
		}
		return BusinessProcessRuleManager.class.getClassLoader().getResourceAsStream(RULES_FILE_NAME);
	}

	/**
	 * Reads rules from a rules document: each Rule element's class is created and initialised
	 * with the element's attributes.
	 * @throws SAXException when the document is not well formed, or a rule class cannot be used
	 */
	static Map<String, List<BusinessProcessRule>> parse(InputStream in) throws Exception
	{
		final Map<String, List<BusinessProcessRule>> result = new LinkedHashMap<String, List<BusinessProcessRule>>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		parser.parse(in, new DefaultHandler()
		{
			private List<BusinessProcessRule> current;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
			{
				if ("Process".equals(qName))
				{
					String name = attributes.getValue("name");
					if (name == null)
					{
						throw new SAXException("A Process element has no name");
					}
					current = result.get(name);
					if (current == null)
					{
						current = new ArrayList<BusinessProcessRule>();
						result.put(name, current);
					}
				}
				else if ("Rule".equals(qName))
				{
					if (current == null)
					{
						throw new SAXException("A Rule element stands outside a Process element");
					}
					current.add(createRule(attributes));
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
			{
				if ("Process".equals(qName))
				{
					current = null;
				}
			}
		});
		return result;
	}

	private static BusinessProcessRule createRule(Attributes attributes) throws SAXException
	{
		String className = attributes.getValue("class");
		try
		{
			Object rule = Class.forName(className).getDeclaredConstructor().newInstance();
			if (!(rule instanceof BusinessProcessRule))
			{
				throw new SAXException("Rule class " + className + " does not implement BusinessProcessRule");
			}
			((BusinessProcessRule) rule).initialize(attributes);
			return (BusinessProcessRule) rule;
		}
		catch (ReflectiveOperationException e)
		{
			throw new SAXException("Unable to create rule " + className + ": " + e, e);
		}
	}
}
