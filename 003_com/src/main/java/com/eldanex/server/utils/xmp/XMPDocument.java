package com.eldanex.server.utils.xmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Holds the XMP metadata of an asset.
 */
public class XMPDocument {

	private static final String XMP_PACKET_START = "<?xpacket ";

	private XMPReader reader = null;
	private Document xmpdoc = null;

	private static final Logger _logger = Logger.getLogger(XMPDocument.class.getName());

	/**
	 * Constructor
	 */
	protected XMPDocument(XMPReader reader, Document xmpdoc) {

		this.reader = reader;
		this.xmpdoc = xmpdoc;
	}

	/**
	 * Load the XMP data from the specified reader if they exist
	 */
	public static XMPDocument getInstance(XMPReader reader) throws XMPDocumentException {
		try {

			// Absent XMP data yields an empty document instead of an error.
			String xmldata = reader.getXMPData();
			Document doc = null;

			if (xmldata == null) {
				// XMP data has not been found
				// create a basic doc

				doc = createBasicStructure();

			} else {
				// build document from XMP data
				SAXBuilder builder = createBuilder();

				// getBytes uses the platform default charset, so non-ASCII data depends on the JVM
				// encoding.
				doc = builder.build(new ByteArrayInputStream(xmldata.getBytes()));
			}

			return new XMPDocument(reader, doc);

		} catch (JDOMException je) {
			je.printStackTrace();
			throw new XMPDocumentException(je.getMessage());

		} catch (XMPReaderException we) {
			we.printStackTrace();
			throw new XMPDocumentException(we.getMessage());

		} catch (IOException ie) {
			ie.printStackTrace();
			throw new XMPDocumentException(ie.getMessage());
		}
	}

	/**
	 * Returns the XMP document
	 */
	public Document getXMPDocument() {
		return xmpdoc;
	}

	/**
	 * Set the xmp document
	 */
	public void setXMPDocument(Document xmpdoc) {
		this.xmpdoc = xmpdoc;
	}

	/**
	 * Load a new document
	 */
	public void loadNewDocument(String xmldata) throws XMPDocumentException {

		try {

			SAXBuilder builder = createBuilder();

			// A null xmldata throws NullPointerException instead of XMPDocumentException.
			Document doc = builder.build(new ByteArrayInputStream(xmldata.getBytes()));

			this.xmpdoc = doc;

		} catch (JDOMException je) {
			throw new XMPDocumentException("Cannot parse new xml data (" + je.getMessage() + ")");

		} catch (IOException io) {
			throw new XMPDocumentException("Cannot parse new xml data (" + io.getMessage() + ")");
		}

	}

	/**
	 * Creates a parser that does not resolve external entities or DTDs.
	 */
	private static SAXBuilder createBuilder() {
		// External entities and external DTDs are disabled so parsing never fetches outside
		// resources.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	private static Document createBasicStructure() {
		Document doc = new Document();

		return doc;
	}

	/**
	 * Serializes the document to XML data starting at the XMP packet.
	 */
	private String getXmlData() {

		XMLOutputter outp = new XMLOutputter();
		String s = outp.outputString(xmpdoc);
		// strip header because XMP data must not be prefixed by an XML
		// declaration
		int i = s.indexOf(XMP_PACKET_START);
		s = s.substring(i);
		return s;

	}

}
