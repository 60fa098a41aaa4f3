package com.eldanex.server.export.util;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

/**
 * This class serves the utility methods needed for the PDF transformation.
 *
 */
public class FOPUtility {

	private static final Log log = LogFactory
			.getLog(FOPUtility.class);

    private static final String FOP_CONFIG_FILE_NAME = "fop.conf";

    /**
     * This method expects a file with XML content and a file with XSLT content,
     * and resolves the XSLT file against the xml file and writes the resultant
     * PDF to a pdf file
     *
     * @param xmlDoc
     * @param xsltDoc
     * @param pdf
     * @throws BaseTeamsException
     */
    public static void convertFO2PDF(File xmlDoc, File xsltDoc, File pdf) throws BaseTeamsException {
        // Declared outside the try so the finally block can close whatever stream was opened.
        OutputStream out = null;
        try {

            //Load the FOP configuration from the contact sheet data directory
            String confFileLocation = SystemProperty.getTeamsHome() +
                    File.separator + "data" + File.separator +"contactsheet" + File.separator + FOP_CONFIG_FILE_NAME;
            File configFile = new File(confFileLocation);

            // Configuration problems surface here as exceptions and are wrapped into
            // BaseTeamsException by the catch blocks below.
            FopFactory fopFactory = FopFactory.newInstance(configFile);
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            
            // The output file is opened, creating or truncating it, before the transform runs, so
            // a failed run can leave a partial or empty PDF behind.
            out = new FileOutputStream(pdf);
            // Reassigning out means the finally block closes the buffered wrapper, which flushes
            // buffered bytes and closes the underlying file stream.
            out = new BufferedOutputStream(out);
            Fop fop;

            // Step 3: Construct fop with desired output format
            fop = fopFactory.newFop("application/pdf", foUserAgent, out);

            // Step 4: Setup JAXP using the given stylesheet
            Source styleSheet = new StreamSource(xsltDoc);

            log.debug("Using xml " + xmlDoc + "and applying stylesheet " + xsltDoc + "and tranforming to pdf");
            // Step 5: Setup input and output for XSLT transformation
            // Setup input stream
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(styleSheet);
            Source src = new StreamSource(xmlDoc);
            // Resulting SAX events (the generated FO) must be piped through to
            // FOP
            Result res = new SAXResult(fop.getDefaultHandler());

            // Step 6: Start XSLT transformation and FOP processing
            transformer.transform(src, res);

            log.debug("Successfully created pdf");
            // The returned results are not used.
            fop.getResults();

        } catch (IOException ioe) {
            throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED,"IO Error occurred while trying to resolve and writing content to pdf",ioe);
        } catch (FOPException fe) {
            throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED,"FOP Error occurred while trying to resolve and writing content to pdf",fe);
        } catch (Exception e) {
            throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED,"Unknown Error occurred while exporting to pdf",e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    // An exception thrown here replaces any exception already being thrown from
                    // the try block, so a close failure can hide the original cause.
                    throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED,"IO Error occurred while closing the stream to pdf",ioe);
                }
            }

        }
    }
}
