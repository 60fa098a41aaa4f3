package com.eldanex.server.utils.xmp;

import com.eldanex.common.io.FileUtils;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.xpath.XPath;

/**
 * Class for handling the extraction of XMP Metadata into the
 * appropriate collection. Meant to interact with the XMPReader class.
 *
 * Extracts XMP Metadata and makes it available via a single API.
 *
 * This class doesn't know much about security, checking these details should
 * be left up to classes calling this class.
 */
public class XMPMetadata
{

    /**
     * Stays null until a successful extraction and is set back to null whenever a file has no XMP
     * packet, so hasData() can tell "extracted" from "nothing found".
     */
    private Hashtable data = null;
    public static String DATE_FORMAT;
    private static SimpleDateFormat teamsDateFormat = null;
    /**
     * Only the date prefix is parsed; SimpleDateFormat.parse ignores trailing text, so
     * "2020-05-01T10:00:00Z" still parses as a date.
     */
    private static SimpleDateFormat xmpDateFormat = new SimpleDateFormat(
        "yyyy-MM-dd");
    private List<Namespace> _namespaces = null;
    private List<XMPField> _fields = null;

    private static final Logger _logger = Logger.getLogger(XMPMetadata.class.getName());

    public XMPMetadata(
        List<Namespace> namespaces,
        List<XMPField> fields)
    {
        _namespaces = namespaces;
        _fields = fields;
        try
        {
            // DATE_FORMAT and teamsDateFormat are static, so every new instance overwrites them
            // for all instances; if the preference lookup fails, the previous values are kept, or
            // stay null when no instance has ever succeeded.
            DATE_FORMAT = (new TPrefJApi()).TPrefGetString("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT");
            teamsDateFormat = new SimpleDateFormat(DATE_FORMAT);

        }
        catch (PreferenceException pe)
        {
            _logger.error("Error retrieving date format from Tresource: " + pe.getMessage());
            _logger.debug(pe.getMessage(), pe);

        }

    }

    /**
     * Extracts the XMP information for a particular file, using the
     * namespaces and fields given to the constructor.
     *
     * @param absolutePath The file to extract data from (physical path)
     *
     */
    public void extractXmpInfo(String absolutePath)
        throws IOException, XMPReaderException
    {
        //namespace initialization
        _logger.info("XMPMetadata: extractXmpInfo");
        Iterator<XMPField> fieldIt = _fields.iterator();
        Namespace[] ns = null;
        // An empty namespace list is rejected before any file is opened, because XPath expressions
        // with prefixes could not be resolved without them.
        if (_namespaces.size() > 0)
        {
            ns = new Namespace[_namespaces.size()];
            _namespaces.toArray(ns);

            // Clears results from an earlier call first, so a failing extraction never leaves
            // values from the previous file behind.
            reset();
            data = new Hashtable();

            File sourceFile = new File(
                FileUtils.verifyFilePathForDataTraversal(absolutePath));

            //grab XMP data from file
            XMPReader reader = XMPReader.getInstance();
            reader.openFile(sourceFile);
            // A file without an XMP packet is not an error; data is left null and hasData()
            // reports false.
            if (reader.getXMPData() == null)
            {
                reset();
                return;
            }

            try
            {
                //build a list of all the elements using an XPath engine
                XMPDocument xmpdoc = XMPDocument.getInstance(reader);
                Document xmldoc = xmpdoc.getXMPDocument();

                // We build a String-Buffer, as there can be more than one XMP
                // element
                // which can be mapped to a field. This is the case for
                // dc subject or keywords, but it can happen on other fields.
                for (; fieldIt.hasNext();)
                {
                    // A fresh buffer per field, so values never leak from one field into the next.
                    StringBuffer strbuf = new StringBuffer();

                    XMPField field = fieldIt.next();

                    String path = field.getXMPXpath();
                    _logger.debug("Processing path " + path);

                    if (path != null)
                    {
                        try
                        {
                            XPath xp = XPath.newInstance(
                                field.getXMPXpath());
                            // Every namespace is registered on every expression, because any
                            // field's XPath may use any configured prefix.
                            for (int j = 0; j < ns.length; j++)
                            {
                                xp.addNamespace(ns[j]);
                                _logger.debug(
                                    "Adding namespace: " + ns[j]);
                            }
                            List results = xp.selectNodes(xmldoc);

                            Object[] resarr = results.toArray();
                            _logger.debug(":" + path + ": - " + resarr.length);
                            for (int j = 0; j < resarr.length; j++)
                            {
                                if (resarr[j] instanceof Text)
                                {
                                    Text t = (Text) resarr[j];
                                    String s = t.getText();
                                    // Blank text nodes and attributes are skipped; kept values are
                                    // joined with a single trailing space, so "a" and "b" give "a
                                    // b ".
                                    if (s != null && s.trim().length() > 0)
                                    {
                                        strbuf.append(t.getText()).append(' ');
                                    }
                                }
                                else if (resarr[j] instanceof Attribute)
                                {
                                    Attribute a = (Attribute) resarr[j];
                                    String s = a.getValue();
                                    if (s != null && s.trim().length() > 0)
                                    {
                                        strbuf.append(s).append(' ');
                                    }
                                }
                            }
                        }
                        catch (JDOMException je)
                        {
                            _logger.error("Cannot parse XML");
                            // A malformed XPath aborts the whole extraction rather than just
                            // skipping that field; the outer catch rewraps it as
                            // XMPReaderException.
                            XMPDocumentException xde = new XMPDocumentException(
                                "XMP failure (" + je.getMessage() + ")");
                            xde.initCause(je);
                            throw xde;
                        }
                        // Fields sharing an XPath overwrite each other's entry, with the last one
                        // winning; a path that matches nothing stores "" rather than leaving the
                        // key out.
                        data.put(path, strbuf.toString());
                    }
                }
            }
            catch (XMPDocumentException xde)
            {
                _logger.error("Error processing document");
                XMPReaderException xre = new XMPReaderException(
                    "Erorr Processing document");
                xre.initCause(xde);
                throw xre;
            }

        }
        else
        {
            throw new XMPReaderException(
                "No namespaces defined for XMP extraction");
        }
    }

    /**
     * Check if there is any XMP Metadata available
     *
     * @return If there is any XMP Data available
     */
    public boolean hasData()
    {
        return data != null;
    }

    /**
     * Retrieve XMP information from the data structure for a specific XPath
     * statement.
     *
     * @param xPath XPath from the metadata structure of which you want the
     *        data
     *
     * @return Value located at that search, if available
     * */
    private String getValue(
        String xPath)
    {

        String value = null;
        if (data != null && xPath != null)
        {
            value = (String) data.get(xPath);

            try
            {

                // Any stored value that starts like yyyy-MM-dd is reformatted to the display
                // format; anything else is returned unchanged. A missing key gives a null value
                // here, which is returned as is without parsing.
                Date d = (value == null) ? null : xmpDateFormat.parse(value);

                if (d != null)
                {
                    value = teamsDateFormat.format(d);
                }
            }
            catch (ParseException e)
            {
                // not a date, keep the raw value
            }
        }
        return value;

    }

    /**
     * Retrieve XMP information from the data structure for a specific XMP Field
     *
     * @param xmpField XMP field whose XPath identifies the wanted data
     *
     * @return Value located at that search, if available
     * */
    public String getValue(
        XMPField xmpField)
    {
        return getValue(xmpField.getXMPXpath());
    }


    /**
     * Retrieve Image data from the data structure extracted from a file
     * 
     * @return First non-empty value among the configured fields, if available
     * */
    public String getImageData()
    {
        Iterator<XMPField> fieldIt = _fields.iterator();
        for (; fieldIt.hasNext();)
        {
            XMPField field = fieldIt.next();
            String xPath = field.getXMPXpath();
            // Fields are tried in configured order, and the first non-empty value wins; the lookup
            // is repeated up to three times, so date conversion runs again on each call.
            if ((getValue(xPath) != null) && ( ! getValue(xPath).isEmpty()))
            {
                return getValue(xPath);
            }
        }
        return null;
    }
    
    
    /**
     * Clear the data structure so that this class can be reused
     * */
    private void reset()
    {
        data = null;
    }
}
