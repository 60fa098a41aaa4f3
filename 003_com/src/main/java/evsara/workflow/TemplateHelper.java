/*
 * Reads the workflow template catalogue, an XML file whose location comes from preferences under
 * the Teams home directory. Its root must be named TEMPLATEDIR, compared without case, and its
 * direct ENTRY children carry NAME and LOCATION attributes. The two public methods each read the
 * whole file into a string and hand it to a private parser. getTemplateNames gives just the names
 * and throws when the XML is unusable. getTemplateList maps each name to a TemplateEntry and
 * returns null in those cases instead. Both are static synchronized, so reads of the file never
 * overlap.
 */
package evsara.workflow;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.ibm.xml.parser.Parser;
import com.ibm.xml.parser.TXDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import evsara.xmlds.data.TemplateEntry;

public class TemplateHelper {
	
	private static final Log log = LogFactory.getLog(TemplateHelper.class);
	
	/**
	 * Resolved once at class load; the preference value is taken relative to the home directory,
	 * so the default is data/template under it.
	 */
	public static final File TEMPLATE_DIR = new File(TeamsConstants.TEAMS_HOME_DIR, 
			Preferences.getPreference("WORKFLOW", "SERVER", "WORKFLOW_TEMPLATE_DIR", "data/template"));
	
	public static final File TEMPLATE_XML_FILE;
	
	static {
		// A missing directory or file only logs a warning, so class loading still succeeds; the
		// failure surfaces later as an IOException when a method opens the file.
		if (!TEMPLATE_DIR.exists()) {
			log.warn("Unable to find workflow template directory: "
					+ TEMPLATE_DIR.getAbsolutePath());
		}
		String xmlName = Preferences.getPreference("WORKFLOW", "SERVER",
				"WORKFLOW_TEMPLATE_DIR_FILE", "templates.xml");
		TEMPLATE_XML_FILE = new File(TEMPLATE_DIR, xmlName);
		if (!TEMPLATE_XML_FILE.exists()) {
			log.warn("Unable to find template XML file: "
					+ TEMPLATE_XML_FILE.getAbsolutePath());
		}
	}
	
	/**
	 * Returns template names in document order, keeping duplicates and a null for an ENTRY without
	 * NAME.
	 */
	public static synchronized String[] getTemplateNames() throws BaseTeamsException {
		String [] templateNames = null;
		byte[] buf = null;
		
		try {
			long fileSize = TEMPLATE_XML_FILE.length();
			if (log.isDebugEnabled()) {
				log.debug(TEMPLATE_XML_FILE.getAbsolutePath() + " size= " + fileSize + " bytes");
			}
			// The buffer is sized from File.length(), which is 0 for a missing file; in that case
			// the FileInputStream constructor then throws FileNotFoundException, which the catch
			// below wraps.
			buf = new byte[(int)fileSize];
			FileInputStream fr = new FileInputStream(TEMPLATE_XML_FILE);
			try {
				fr.read(buf, 0, buf.length);
				templateNames = parseTemplateNames(new String(buf));
			} finally {
				IOUtils.closeQuietly(fr);
			}
			return templateNames;
		} catch (IOException exp) {
			throw new BaseTeamsException("message.error.workflow.retrieve-template-info-failed",
					"Errors reading " + TEMPLATE_XML_FILE.getAbsolutePath() + ": " + exp, exp);
		}
	}

	/**
	 * Same read path as getTemplateNames, but returns a name-to-entry map, or null when
	 * parseTemplateList rejects the content.
	 */
	public static synchronized Map<String, TemplateEntry> getTemplateList() throws BaseTeamsException {
		byte[] buf = null;
		Map<String, TemplateEntry> templates = null;

		try {

			long fileSize = TEMPLATE_XML_FILE.length();
			if (log.isDebugEnabled()) {
				log.debug(TEMPLATE_XML_FILE.getAbsolutePath() + " size= "
						+ fileSize + " bytes");
			}
			buf = new byte[(int) fileSize];
			FileInputStream fr = new FileInputStream(TEMPLATE_XML_FILE);
			try {
				fr.read(buf, 0, buf.length);
				templates = parseTemplateList(new String(buf));
			} finally {
				IOUtils.closeQuietly(fr);
			}
			return templates;
		} catch (IOException exp) {
			throw new BaseTeamsException("message.error.workflow.retrieve-template-info-failed",
					"Errors reading " + TEMPLATE_XML_FILE.getAbsolutePath() + ": " + exp, exp);
		}

	}
	
	/**
	 * Parse root element with Template Dir
	 */
	private static Map<String, TemplateEntry> parseTemplateList(
			String listXMLString) {

		// Unlike parseTemplateNames, this parser reports every unusable input by returning null
		// rather than throwing, so callers of getTemplateList must check for null.
		if (listXMLString == null) {
			return null;
		}

		if (log.isDebugEnabled()) {
			log.debug("Template list string=" + listXMLString);
		}
		StringReader stringReader = new StringReader(listXMLString);
		Parser parser = new Parser("TemplateDir");
		TXDocument txdocument = parser.readStream(stringReader);
		stringReader.close();

		if (txdocument == null) {
			log.debug("Template list is null");
			return null;
		}

		Element root = txdocument.getDocumentElement();
		if (root == null) {
			return null;
		}

		String elemName = root.getNodeName();
		// Example: <TemplateDir><Entry NAME="a" LOCATION="x"/><Entry NAME="b"/></TemplateDir>
		// gives a map of a to (a, x) and b to (b, null).
		if (elemName != null && "TEMPLATEDIR".equalsIgnoreCase(elemName)) {
			String entryName = null;
			String entryLocation = null;
			NodeList nodeList = root.getChildNodes();
			Map<String, TemplateEntry> ht = new HashMap<String, TemplateEntry>();
			TemplateEntry tempEntry = null;

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();
				// Only direct children of the root are examined; text and whitespace nodes have
				// names like #text and are skipped.
				if (nodeName.equalsIgnoreCase("ENTRY")) {
					log.debug("Node is ENTRY");
					Node tempNode = node.getAttributes().getNamedItem("NAME");
					if (tempNode != null) {
						entryName = tempNode.getNodeValue();
					}else{
						entryName = null;
					}
					
					tempNode = node.getAttributes().getNamedItem("LOCATION");
					if (tempNode != null) {
						entryLocation = tempNode.getNodeValue();
					} else {
						entryLocation = null;
					}
					
					tempEntry = new TemplateEntry(entryName, entryLocation);
					if (log.isDebugEnabled()) {
						log.debug("One entry found, name=" + entryName
								+ " loc=" + entryLocation);
					}
					// Keyed by NAME, so a later entry with the same name replaces an earlier one,
					// and an entry without NAME is stored under a null key.
					ht.put(entryName, tempEntry);
				}
			}
			return ht;
		}
		log.debug("Not TEMPLATE Directory XML file. root=" + elemName);
		return null;
	}
	
	/**
	 * Same parsing steps as parseTemplateList, but each failure (no document, no root, wrong root
	 * name) throws BaseTeamsException with one shared message key.
	 */
	private static String[] parseTemplateNames(String listXMLString) throws BaseTeamsException {
		
		if (log.isDebugEnabled()) {
			log.debug("Template list string=" + listXMLString);
		}
		StringReader stringReader = new StringReader(listXMLString);
		Parser parser = new Parser("TemplateDir");
		TXDocument txdocument = parser.readStream(stringReader);
		stringReader.close();
		
		if (txdocument == null) {
			log.warn("Template list is null");
			throw new BaseTeamsException("message.error.workflow.retrieve-template-info-failed",
					"No templates found in XML file");
		}
		
		Element root = txdocument.getDocumentElement();
		if (root == null) {
			throw new BaseTeamsException("message.error.workflow.retrieve-template-info-failed",
					"No templates found in XML file");
		}
		
		String elemName = root.getNodeName();
		if (elemName != null && "TEMPLATEDIR".equalsIgnoreCase(elemName)) {
			String entryName = null;
			NodeList nodeList = root.getChildNodes();
			Vector templates = new Vector();
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				String nodeName = node.getNodeName();
				if (nodeName.equalsIgnoreCase("ENTRY")) {
					log.debug("Node is ENTRY");
					Node tempNode = node.getAttributes().getNamedItem("NAME");
					if (tempNode != null) {
						entryName = tempNode.getNodeValue();
					}else{
						entryName = null;
					}
					if (log.isDebugEnabled()) {
						log.debug("One templates found, name=" + entryName);
					}
					// Appended in document order, so the returned array matches the order of ENTRY
					// elements in the file.
					templates.addElement(entryName);
				}
			}
			String [] templateNames = new String[templates.size()];
			for (int i = 0; i < templates.size(); i++) {
				templateNames[i] = (String)templates.elementAt(i); 
			}
			return templateNames;
		}
		
		log.warn("Invalid TEMPLATE Directory XML file. root=" + elemName);
		throw new BaseTeamsException("message.error.workflow.retrieve-template-info-failed",
				"No templates found in XML file");
	}

}
