/*
 * Reads the workflow template catalogue, an XML file whose TEMPLATEDIR root holds ENTRY elements
 * with NAME and LOCATION attributes. Its directory and file name are resolved once at class load
 * from system settings, relative to TeamsConstants.TEAMS_HOME_DIR. getTemplateNames and
 * getTemplateList each read the whole file into a string and pass it to a private parser. The
 * names parser returns an array of NAME values and throws on unusable XML; the list parser returns
 * a map from NAME to TemplateEntry and returns null instead. Both parsers switch off external
 * entities and external DTD loading before parsing.
 */
package evsara.workflow;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import evsara.xmlds.data.TemplateEntry;

/**
 * Helper class providing utilities to locate workflow templates.
 * 
 * 
 */
public class TemplateHelper {

    private static final Log log = LogFactory.getLog(TemplateHelper.class);

    public static final File TEMPLATE_DIR;

    public static final File TEMPLATE_XML_FILE;

    static {

        // First we'll try to make the template dir location configurable.
        String templatePath = SystemSettingTaskHelper
                .getSystemSetting(
                        "WORKFLOW",
                        "SERVER",
                        "WORKFLOW_TEMPLATE_DIR",
                        "data/template");

        // This is the workflow template dir as defined by default. If
        // configurable above, this should reflect the configured location.
        TEMPLATE_DIR = new File(TeamsConstants.TEAMS_HOME_DIR, templatePath);
        // A missing directory only logs a warning and class loading still succeeds. Later reads
        // then fail with FileNotFoundException, which is reported as BaseTeamsException.
        if (!TEMPLATE_DIR.exists()) {
            log.warn("Unable to find workflow template directory: "
                    + TEMPLATE_DIR.getAbsolutePath());
        }

        // This is the name of the XML file containing the info we need
        String xmlName = SystemSettingTaskHelper
                .getSystemSetting(
                        "WORKFLOW",
                        "SERVER",
                        "WORKFLOW_TEMPLATE_DIR_FILE",
                        "templates.xml");
        // With neither setting configured this resolves to data/template/templates.xml under
        // TEAMS_HOME_DIR.
        TEMPLATE_XML_FILE = new File(TEMPLATE_DIR, xmlName);
        if (!TEMPLATE_XML_FILE.exists()) {
            log.warn("Unable to find template XML file: "
                    + TEMPLATE_XML_FILE.getAbsolutePath());
        }
    }

    /**
     * Retrieves the set of workflow template names.
     * 
     * @throws BaseTeamsException
     * @return
     */
    public static synchronized String[] getTemplateNames()
            throws BaseTeamsException {
        // Both public readers synchronize on the TemplateHelper class, so only one of them reads
        // the file at a time.
        String[] templateNames = null;
        byte[] buf = null;

        try {
            long fileSize = TEMPLATE_XML_FILE.length();
            if (log.isDebugEnabled()) {
                log.debug(TEMPLATE_XML_FILE.getAbsolutePath() + " size= "
                        + fileSize + " bytes");
            }
            // The whole file is read into one buffer sized from File.length.
            buf = new byte[(int) fileSize];

            FileInputStream fr = new FileInputStream(TEMPLATE_XML_FILE);
            try {
                fr.read(buf, 0, buf.length);
                // The bytes are decoded with the platform default charset, and the parser then
                // reads characters from that string.
                templateNames = parseTemplateNames(new String(buf));
            } finally {
                // closeQuietly ignores close errors, so they cannot replace the read result or the
                // original exception.
                IOUtils.closeQuietly( fr );
            }
        } catch (IOException exp) {
            // Any read failure, including a missing file, becomes a BaseTeamsException carrying
            // the message key and the file path.
            throw new BaseTeamsException(
                    "message.error.workflow.retrieve-template-info-failed",
                    "Errors reading " + TEMPLATE_XML_FILE.getAbsolutePath()
                            + ": " + exp, exp);
        }
        return templateNames;
    }

    /**
     * Retrieves the set of template entries available for a workflow. The XML
     * is expected to resemble the following:
     * 
     * <pre>
     * &lt;TEMPLATEDIR&gt;
     * 	&lt;ENTRY LOCATION=&quot;Dx1.wff&quot; NAME=&quot;Demo Simple Workflow&quot;/&gt;
     *  &lt;ENTRY LOCATION=&quot;Dx2.wff&quot; NAME=&quot;Demo One-Step Workflow&quot;/&gt;
     *  &lt;ENTRY LOCATION=&quot;Dx3.wff&quot; NAME=&quot;Demo Personal Proofing Workflow&quot;/&gt;
     *  &lt;ENTRY LOCATION=&quot;Dx4.wff&quot; NAME=&quot;Demo TeamRound Workflow&quot;/&gt;
     * &lt;/TEMPLATEDIR&gt;
     * </pre>
     * 
     * @return
     * @throws BaseTeamsException
     */
    public static synchronized Map<String, TemplateEntry> getTemplateList()
            throws BaseTeamsException {
        // Follows the same read path as getTemplateNames, but parse problems come back as a null
        // map rather than an exception.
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
        } catch (IOException exp) {
            throw new BaseTeamsException(
                    "message.error.workflow.retrieve-template-info-failed",
                    "Errors reading " + TEMPLATE_XML_FILE.getAbsolutePath()
                            + ": " + exp, exp);
        }
        return templates;
    }

    /**
     * Parses the workflow template XML list.
     * 
     * @param listXMLString
     * @return
     */
    private static Map<String, TemplateEntry> parseTemplateList(
            String listXMLString) {
        // A null string yields null. The public caller always passes the string built from the
        // file buffer.
        if (listXMLString == null) {
            return (null);
        }

        if (log.isDebugEnabled()) {
            log.debug("Template list string=" + listXMLString);
        }

        Document document = null;
        StringReader stringReader = new StringReader(listXMLString);
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                .newInstance();
        // The features are set on the factory before the builder is created, so the parser neither
        // loads external DTDs nor includes external entities.
        try {
            // Do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = documentBuilderFactory
                    .newDocumentBuilder();
            document = builder.parse(new InputSource(stringReader));
        } catch (ParserConfigurationException pce) {
            // Parse errors are only logged. The document stays null and the method returns null
            // below.
            log.error(pce);
        } catch (SAXException sexp) {
            log.error(sexp);
        } catch (IOException ioe) {
            log.error(ioe);
        }
        stringReader.close();

        if (document == null) {
            log.debug("Template list is null");
            return (null);
        }

        Element root = document.getDocumentElement();
        if (root == null) {
            return (null);
        }

        // The root name is compared case-insensitively, so a lowercase templatedir is accepted
        // too. Any other root yields null.
        String elemName = root.getNodeName();
        if ((elemName != null)
                && ("TEMPLATEDIR".equalsIgnoreCase(elemName))) {
            String entryName = null;
            String entryLocation = null;
            NodeList nodeList = root.getChildNodes();
            Map<String, TemplateEntry> ht = new HashMap<String, TemplateEntry>();
            TemplateEntry tempEntry = null;
            // Only direct children of the root are scanned. Whitespace text nodes are named #text
            // and fail the case-insensitive ENTRY check.
            for (int i = 0; i < (nodeList.getLength()); i++) {
                Node node = nodeList.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equalsIgnoreCase("ENTRY")) {
                    log.debug("Node is ENTRY");
                    Node tempNode = node.getAttributes().getNamedItem("NAME");
                    // A missing NAME or LOCATION attribute becomes null in the TemplateEntry
                    // rather than causing the entry to be skipped.
                    if (tempNode != null) {
                        entryName = tempNode.getNodeValue();
                    } else {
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
                        log.debug("One entry found, name=" + entryName + " loc="
                                + entryLocation);
                    }
                    // Entries are keyed by NAME in a HashMap. A later entry with the same name
                    // replaces an earlier one, an entry without NAME is stored under the null key,
                    // and iteration order does not follow the file. For example, ENTRY NAME="A"
                    // LOCATION="a.wff" maps A to TemplateEntry(A, a.wff).
                    ht.put(entryName, tempEntry);
                }
            }

            // A TEMPLATEDIR with no ENTRY children yields an empty map, not null.
            return (ht);
        } else {
            log.debug("Not TEMPLATE Directory XML file. root=" + elemName);
        }

        return (null);

    }

    /**
     * Extracts the template names from the XML list.
     * 
     * @param listXMLString
     * @return
     * @throws BaseTeamsException
     */
    private static String[] parseTemplateNames(String listXMLString)
            throws BaseTeamsException {

        if (log.isDebugEnabled()) {
            log.debug("Template list string=" + listXMLString);
        }

        Document document = null;
        StringReader stringReader = new StringReader(listXMLString);
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                .newInstance();
        try {
            // Do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = documentBuilderFactory
                    .newDocumentBuilder();
            document = builder.parse(new InputSource(stringReader));
        } catch (ParserConfigurationException pce) {
            log.error(pce);
        } catch (SAXException sexp) {
            log.error(sexp);
        } catch (IOException ioe) {
            log.error(ioe);
        }
        stringReader.close();

        // Unlike parseTemplateList, an unparseable document, a missing root or a wrong root raises
        // BaseTeamsException with the same message key.
        if (document == null) {
            log.warn("Template list is null");
            throw new BaseTeamsException(
                    "message.error.workflow.retrieve-template-info-failed",
                    "No templates found in XML file");
        }

        Element root = document.getDocumentElement();
        if (root == null) {
            throw new BaseTeamsException(
                    "message.error.workflow.retrieve-template-info-failed",
                    "No templates found in XML file");
        }

        String elemName = root.getNodeName();
        if ((elemName != null)
                && ("TEMPLATEDIR".equalsIgnoreCase(elemName))) {
            String entryName = null;
            NodeList nodeList = root.getChildNodes();
            Vector templates = new Vector();
            for (int i = 0; i < (nodeList.getLength()); i++) {
                Node node = nodeList.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equalsIgnoreCase("ENTRY")) {
                    log.debug("Node is ENTRY");
                    Node tempNode = node.getAttributes().getNamedItem("NAME");
                    if (tempNode != null) {
                        entryName = tempNode.getNodeValue();
                    } else {
                        entryName = null;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("One templates found, name=" + entryName);
                    }
                    // Names keep document order. Duplicates are kept, and an entry without NAME
                    // adds a null element.
                    templates.addElement(entryName);
                }
            }

            // Copies the Vector into a String array; a TEMPLATEDIR with no ENTRY children yields a
            // zero-length array.
            String[] templateNames = new String[templates.size()];
            for (int i = 0; i < templates.size(); i++) {
                templateNames[i] = (String) templates.elementAt(i);
            }

            return (templateNames);
        } else {
            log.warn("Invalid TEMPLATE Directory XML file. root=" + elemName);
            throw new BaseTeamsException(
                    "message.error.workflow.retrieve-template-info-failed",
                    "No templates found in XML file");
        }

    }

}
