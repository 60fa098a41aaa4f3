/*
 * Holds an XMP packet as a JDOM Document, together with the XMPReader it came from. getInstance
 * asks the reader for the XMP text and parses it, or starts with an empty Document when the reader
 * returns none. loadNewDocument later replaces the tree with newly parsed text. Both parse paths
 * turn off external entities and DTD loading before building, and read or parse failures reach
 * callers as XMPDocumentException.
 */
package com.eldanex.server.utils.xmp;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XMPDocument {
    private XMPReader reader = null;
    private Document xmpdoc = null;
    /**
     * Marker that getXmlData searches for to find where the packet starts in the serialized
     * output.
     */
    private static final String XMP_PACKET_START = "<?xpacket ";

    private static final org.apache.log4j.Logger _logger = Logger.getLogger(XMPDocument.class.getName());


    /**
     *
     * @param reader
     * @param xmpdoc
     */
    protected XMPDocument (XMPReader reader, Document xmpdoc) {
        this.reader = reader;
        this.xmpdoc = xmpdoc;
    }


    /**
     *
     * @param reader
     * @exception  XMPDocumentException
     * @return
     */
    public static XMPDocument getInstance (XMPReader reader) throws XMPDocumentException {
        try {
            String xmldata = reader.getXMPData();
            Document doc;

            // A null result from the reader means there is no XMP yet, so an empty Document is
            // used instead of failing.
            if (xmldata == null) {
                doc = createBasicStructure();
            } else {
                SAXBuilder builder = new SAXBuilder();
                // The features must be set before build so that they apply to this parse.
                disableExternalEntities(builder);
                // The text is parsed from a reader, so no byte encoding is involved.
                doc = builder.build(new StringReader(xmldata));
            }

            return new XMPDocument(reader, doc);

        } catch (JDOMException je) {
            _logger.error("JDOMException while reading XMP document as " + je.getMessage());
            // Each failure is logged and rethrown as XMPDocumentException, carrying only the
            // original message text.
            throw new XMPDocumentException(je.getMessage());

        } catch (XMPReaderException we) {
            _logger.error("XMPReaderException while reading XMP document as " + we.getMessage());
            throw new XMPDocumentException(we.getMessage());

        } catch (IOException ie) {
            _logger.error("IOException while reading XMP document as " + ie.getMessage());
            throw new XMPDocumentException(ie.getMessage());

        }
    }


    /**
     *
     * @return
     */
    public Document getXMPDocument() {
        return xmpdoc;
    }


    /**
     *
     * @param xmpdoc
     */
    public void setXMPDocument(Document xmpdoc) {
        this.xmpdoc = xmpdoc;
    }


    /**
     *
     * @param xmldata
     * @exception  XMPDocumentException
     */
    public void loadNewDocument(String xmldata) throws XMPDocumentException {
        try {
            SAXBuilder builder = new SAXBuilder();
            disableExternalEntities(builder);
            // The text is parsed into a local first; xmpdoc is assigned only on success, so a
            // failed parse keeps the previous document.
            Document doc = builder.build(new StringReader(xmldata));
            xmpdoc = doc;

        } catch (JDOMException je) {
            throw new XMPDocumentException("Cannot parse new xml data (" + je.getMessage() + ")");

        } catch (IOException io) {
            throw new XMPDocumentException("Cannot parse new xml data (" + io.getMessage() + ")");

        }
    }


    /**
     * Keeps the parser from resolving external entities and DTDs.
     * @param builder
     */
    private static void disableExternalEntities(SAXBuilder builder) {
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }


    /**
     *
     * @return
     */
    private static Document createBasicStructure() {
        // A JDOM Document created this way has no root element.
        return new Document();
    }


    /**
     *
     * @return
     */
    private String getXmlData() {
        XMLOutputter outp = new XMLOutputter();
        String xml = outp.outputString(xmpdoc);
        // Dropping everything before the marker removes the XML declaration that XMLOutputter
        // writes. If the marker is absent, indexOf returns -1 and substring(-1) throws
        // StringIndexOutOfBoundsException.
        int start = xml.indexOf(XMP_PACKET_START);
        xml = xml.substring(start);
        return xml;
    }
}
