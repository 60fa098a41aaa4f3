/*
 * Reads database login data from a given file, encrypts the password again and writes the user
 * name and encrypted password into matching Resource entries of conf/tomee.xml under a given home
 * directory. main obtains the credentials through getDatabaseLoginCredentials, then
 * parseTomEEXmlFile walks every Resource element and, for each whose id is in a fixed list, calls
 * replaceContent, which edits the element text and rewrites the whole XML file. The parsed
 * Document is shared across those calls, so each rewrite carries the edits made so far.
 */
package com.eldanex.common.encryption.encryption;

import java.io.File;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the main class required to update the externalized DB configuration file.
 * This file contains the mapping of all the encrypted DB login credentials to JNDI names.
 * 
 *
 */
public class EncryptDatabaseLoginCredentials {
	private static final Log log = LogFactory
			.getLog(EncryptDatabaseLoginCredentials.class);

	/**
	 * @param args the login data file location and the TomEE home directory
	 */
	public static void main(String[] args) {
		log.debug("<<main.Start");
		try {
			// Missing arguments raise ArrayIndexOutOfBoundsException, which the catch below turns
			// into an error message and exit status 1.
			String fileLocation = args[0];
			String tomeeHome = args[1];

			// A blank home directory or an absent conf/tomee.xml ends the run with status 0 and
			// nothing changed; the login file is not read in that case.
			if (StringUtils.isNotBlank(tomeeHome)) {
				File tomeeXml = new File(tomeeHome, "conf/tomee.xml");
				if (tomeeXml.exists()) {

					DatabaseLoginCredentials dbLoginCredentials = getDatabaseLoginCredentials(fileLocation);
					parseTomEEXmlFile(tomeeXml.getAbsolutePath(),
							dbLoginCredentials);
				}
			}		

		} catch (Exception e) {
			System.out.println("Error occured during encryption " + e.getMessage());
			System.exit(1);
		}
		 log.debug(">>main.end");
	}

	public static void parseTomEEXmlFile(String filePath,
			DatabaseLoginCredentials dbLoginCredentials) throws Exception {
		
		 log.debug("<<DocumentParser.Start");
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// do not resolve external entities or DTDs
		documentBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();

		// Parse tomee.xml file
		Document document = documentBuilder.parse(filePath);

		// Resource elements are being fetched
		NodeList resourceList = document.getElementsByTagName("Resource");

		for (int i = 0; i < resourceList.getLength(); i++) {
			Node resource = resourceList.item(i);
			NamedNodeMap attribute = resource.getAttributes();
			Node nodeAttr = attribute.getNamedItem("id");

			// condition is checked to find the resource with given id from the externalized DB configuration file
			// if found then it tries to replace its contents with given encrypted password
			 if (nodeAttr.getTextContent().equals("jdbc/artesiadb-no-tx")) {
				// All seven branches make the same call; only the id strings differ.
				replaceContent(filePath, document, resource,
						dbLoginCredentials);
			} else if (nodeAttr.getTextContent().equals("jdbc/job-db-no-tx")) {
				replaceContent(filePath, document, resource,
						dbLoginCredentials);
			} else if (nodeAttr.getTextContent().equals("jdbc/schedulerDS")) {
				replaceContent(filePath, document, resource,
						dbLoginCredentials);
			} else if (nodeAttr.getTextContent().equals(
					"jdbc/scheduler-db-no-tx")) {
				replaceContent(filePath, document, resource,
						dbLoginCredentials);
			} else if (nodeAttr.getTextContent().equals("jdbc/teamsdb")) {
				replaceContent(filePath, document, resource,
						dbLoginCredentials);
			} else if (nodeAttr.getTextContent().equals("jdbc/CommonDS")) {
				replaceContent(filePath, document, resource,
						dbLoginCredentials);
			} else if (nodeAttr.getTextContent().equals("jdbc/HASingletonDS")) {
				replaceContent(filePath, document, resource,
						dbLoginCredentials);
			}
		}
		 log.debug(">>DocumentParser.end");
	}

	private static DatabaseLoginCredentials getDatabaseLoginCredentials(
			String filePath) throws Exception {
		 log.debug("<<getDatabaseLoginCredentials.start");
		DatabaseLoginDataReader databaseLoginDataReader = new DatabaseLoginDataReader();
		DatabaseLoginCredentials databaseLoginCredentials = databaseLoginDataReader
				.getDatabaseLoginData(filePath);
		// DatabaseLoginDataReader returns the login data already decrypted, so the password is
		// encrypted again here and the user name is kept as plain text.
		String encryptedPassword = EncryptDecrypt
				.encryptString(databaseLoginCredentials.getPassword());
		 log.debug(">>getDatabaseLoginCredentials.end");
		return new DatabaseLoginCredentials(databaseLoginCredentials.getUser(),
				encryptedPassword);
	}

	private static void replaceContent(String filePath, Document document,
			Node resource, DatabaseLoginCredentials dbLoginCredentials)
			throws Exception {
		
		 log.debug("<<replaceContent.start");
		// getTextContent gathers all text under the Resource, so after setTextContent the
		// element's children are replaced by this single text node.
		String content = resource.getTextContent();
		// modifying the content using regular expression
		content = content.replaceAll("UserName [^\n]*", Matcher.quoteReplacement("UserName "
				+ dbLoginCredentials.getUser()));
		content = content.replaceAll("Password [^\n]*", "Password "
				+ dbLoginCredentials.getPassword());
		resource.setTextContent(content);
		// for output to file
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource domSource = new DOMSource(document);
		// The file is overwritten in full on every call, so with three matching resources it is
		// written three times, the last write holding all edits.
		StreamResult streamResult = new StreamResult(new File(filePath));
		// write to file
		transformer.transform(domSource, streamResult);
		 log.debug(">>replaceContent.end");
	}

}
