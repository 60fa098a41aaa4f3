package evsara.imprt.iptc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * class: IptcLoadFileGenerator
 *
 * This class is used to extract the IPTC information
 * from the image files found in the specified directory
 *
 */
public class IptcLoadFileGenerator {

   private MetaAndContentFile assetLoadFile = null;

   private MetadataLoadFile metaFile = null;
   private AttachContentFile attFile = null;
   private IptcMetadata iptcMeta = null;

   /**
    * Fixed once per run; combined with assetCounter it gives PO references such as
    * "1700000000000-0", "1700000000000-1".
    */
   private long startTime = System.currentTimeMillis();
   private int assetCounter = 0;

   private String poRef;

   private String tempFilename = "temp.meta";

   /**
    * Constructor
    *
    * @param fname
    */
   public IptcLoadFileGenerator(String fname, String metadataFile, String attchmntFile, String verStr) {
      // A non-numeric verStr throws NumberFormatException; any number other than 2 selects the
      // version 3 format.
      int ver = new Integer(verStr).intValue();
      switch (ver) {
      case 2:
         writeV2Xml(fname, metadataFile, attchmntFile);
         break;
      case 3:
      default:
         writeV3Xml(fname, metadataFile);
         break;
      }

      // Runs after the whole tree is written, so the counters are final.
      writeReportInfo();
   }

   private void writeV2Xml(String fname, String metadataFile,
         String attchmntFile) {
      // output report info
      System.out.println("START TIME: " + DateFormat.getDateTimeInstance().format(new Date()));

      // load in the xml and iptc metadata portions...
      // meta and att files
      try {
         // If opening fails metaFile stays null, and later use of it throws NullPointerException.
         metaFile = new MetadataLoadFile(metadataFile);
         metaFile.writeHeader();
      }
      catch (IOException excep) {
         System.out.println("Error opening the meta load file " + metadataFile);
         excep.printStackTrace();
      }

      try {
         attFile = new AttachContentFile(attchmntFile);
         attFile.writeHeader();
      }
      catch (IOException excep) {
         System.out.println("Error opening the attach content file " + attchmntFile);
         excep.printStackTrace();
      }

      iptcMeta = new IptcMetadata();
      try {
         File inputDir = new File(fname);
         processAsset(inputDir);

         // Footers are written only if the whole traversal succeeds; on an IOException the output
         // files are left unclosed.
         metaFile.writeFooter();
         attFile.writeFooter();
      }
      catch (IOException ex) {
          System.out.println("Error reading image file: \n");
         ex.printStackTrace();
      }
      catch (SecurityException ex){
         System.out.println("Permission denied ready a file");
         ex.printStackTrace();
      }
      System.out.println("END TIME: " + DateFormat.getDateTimeInstance().format(new Date()));
   }


   /**
    * @param fname
    * @param loadFile
    */
   private void writeV3Xml(String fname, String loadFile) {
      // for the header information for v3
      System.out.println("Outputing TEAMS 3.0 XML format");

      System.out.println("START TIME: " + DateFormat.getDateTimeInstance().format(new Date()));



      // meta and att files
      try {
         // Metadata goes to a temporary file first because the final file must carry all entity
         // declarations before the asset section.
         assetLoadFile = new MetaAndContentFile(tempFilename);
         assetLoadFile.writeHeader();
         assetLoadFile.writeStartAssets();

         // assetLoadFile functions as both the content and the metadata file
         // because of the way the file is structured
         metaFile = assetLoadFile;
      }
      catch (IOException excep) {
         System.out.println("Error opening the xml file " + tempFilename);
         excep.printStackTrace();
      }

      try {
         attFile = new AttachContentFile(loadFile);
         attFile.writeV3Header();
      }
      catch (IOException excep) {
         System.out.println("Error opening the attach content file " + loadFile);
         excep.printStackTrace();
      }


      iptcMeta = new IptcMetadata();
      try {
         File inputDir = new File(fname);
         processAssetV3(inputDir);

         // finish writing contents of asset entity
         assetLoadFile.writeEndAssets();
         assetLoadFile.writeFooter();

         // finish writing the contents of the ENTITY section
         attFile.writeV3Footer();


         System.out.println(">>> STARTING FILE CONCATENATION AT: " + DateFormat.getDateTimeInstance().format(new Date()));
         // Appends the temporary asset section after the closed DTD, making one combined file.
         BufferedReader tmpMeta = new BufferedReader(new FileReader(tempFilename));

         // final concatenation of the files into one
         while (tmpMeta.ready() ) {
            attFile.writeLine(tmpMeta.readLine());
         }
         tmpMeta.close();

         // delete the temp file
         new File(tempFilename).delete();

         // close the attach content (actually meta and content) file
         attFile.closeFile();
         System.out.println(">>> ENDING FILE CONCATENATION AT: " + DateFormat.getDateTimeInstance().format(new Date()));
      }
      catch (IOException ex) {
          System.out.println("Error reading image file: \n");
         ex.printStackTrace();
      }
      catch (SecurityException ex){
         System.out.println("Permission denied ready a file");
         ex.printStackTrace();
      }
      System.out.println("END TIME: " + DateFormat.getDateTimeInstance().format(new Date()));

   }


   /**
    * Recursive method to traverse the directory and process each file
    *
    * @param inputDir
    * @throws IOException
    */
   private void processAsset(File inputFile) throws IOException {
      System.out.println("processAsset: file is " + inputFile.getAbsolutePath());

      if (inputFile.isDirectory() ) {
         // list() returns null for an unreadable directory, which makes the loop throw
         // NullPointerException.
         String fileList[] = inputFile.list();
         for (int i=0;i<fileList.length;i++) {
            processAsset( new File (inputFile.getAbsolutePath() + File.separator + fileList[i]));
         }
      }
      else { // process asset
         // Post-increment makes the first asset number 0 and leaves assetCounter equal to the
         // number of assets.
         poRef = String.valueOf(startTime) + "-" + assetCounter++;

         metaFile.writeTableStart("UOIS");
         metaFile.writeColumnValue("NAME",inputFile.getName());
         metaFile.writeColumnValue("PO_REFERENCE",poRef);
         metaFile.writeTagClose();

         // Resets and refills the record data, so writeIptcInfo sees only this file's values.
         iptcMeta.extractIptcInfo(inputFile.getAbsolutePath());

         writeIptcInfo();

         metaFile.writeAssetEnd();

         // write content attach file entry for this asset
         attFile.writeAsset(AttachContentFile.PO_REF, poRef, inputFile.getAbsolutePath(), "");
      }
   }

   /**
    * Recursive method to traverse the directory and write each
    * file as an asset in the TEAMS 3.0 XML format
    *
    * @param inputDir
    * @throws IOException
    */
   private void processAssetV3(File inputFile) throws IOException
   {
      System.out.println("processAsset: file is " + inputFile.getAbsolutePath());

      if (inputFile.isDirectory() ) {
         String fileList[] = inputFile.list();
         for (int i=0;i<fileList.length;i++) {
            processAssetV3( new File (inputFile.getAbsolutePath() + File.separator + fileList[i]));
         }
      }
      else { // process asset
         // The reference must be set before the UOIS row so the same value goes into the metadata.
         poRef = String.valueOf(startTime) + "-" + assetCounter++;

         // start writing contents of asset entity
         assetLoadFile.writeAssetStart();
         assetLoadFile.writeMetaStart();
         assetLoadFile.writeTableStart("UOIS");
         assetLoadFile.writeColumnValue("NAME",inputFile.getName());
         assetLoadFile.writeColumnValue("PO_REFERENCE",poRef);
         assetLoadFile.writeTagClose();

         iptcMeta.extractIptcInfo(inputFile.getAbsolutePath());
         writeIptcInfo();
         assetLoadFile.writeTableEnd("UOIS");

         assetLoadFile.writeMetaEnd();

         // start writing contents of entity for this asset
         String entName = assetLoadFile.writeContentInfo(inputFile.getAbsolutePath());

         assetLoadFile.writeAssetEnd();

         // write the entity reference name for the asset
         attFile.writeEntityRef(entName, inputFile.getAbsolutePath());
      }

   }

   /**
    * Records without data are skipped entirely, so no empty table is written.
    */
   private void writeIptcInfo() {
      // write iptc info
      if (iptcMeta.getRecord1().hasData()) {
         iptcMeta.getRecord1().writeTableStart(metaFile);
         iptcMeta.getRecord1().writeInfo(metaFile);
         iptcMeta.getRecord1().writeTagClose(metaFile);

      }
      if (iptcMeta.getRecord2().hasData()) {
         iptcMeta.getRecord2().writeTableStart(metaFile);
         iptcMeta.getRecord2().writeInfo(metaFile);
         iptcMeta.getRecord2().writeTagClose(metaFile);
      }
   }

   /**
    * @param args
    */
   public static void main(String[] args) {

      /**
       * For V2 load files
       * evsara.imprt.iptc.IptcLoadFileGenerator -i <loadDirectory> -m <metaLoadFileName> -c <contentAttachFileName>
       * for TEAMS 3.0 XML load files
       * evsara.imprt.iptc.IptcLoadFileGenerator -i <loadDirectory> -a <assetLoadFileName>
       */

      // Determine the mandatory arguments
      String importDir = null;
      String metaLoadFile = null;
      String contentAttchFile= null;
      String assetFile = null;

      // Fewer than four arguments cannot hold -i plus one output option with their values.
      if (args == null || args.length < 4) {
         printUsage();
         System.exit(0);
      }
      else {
               for (int i=0; i<args.length; i++) {
                  if (args[i].equals("-i")) {
                     // A flag as the last argument makes args[i+1] throw
                     // ArrayIndexOutOfBoundsException.
                     importDir = args[i+1];
                  }
                  if (args[i].equals("-m")) {
                     metaLoadFile = args[i+1];
                  }
                  if (args[i].equals("-c")) {
                     contentAttchFile = args[i+1];
                  }
                  if (args[i].equals("-a")) {
                     assetFile = args[i+1];
                  }
               }
         }


      // -a wins over -m and -c; the single asset file is passed as both output names.
      if (assetFile != null ) {
         // write V3 XML
         new IptcLoadFileGenerator(importDir, assetFile, assetFile, "3");
      }
      else if ( (metaLoadFile != null && contentAttchFile == null) || (metaLoadFile == null && contentAttchFile != null)) {
         printUsage();
         System.exit(0);
      }
      else {
         // write V2 xml
         new IptcLoadFileGenerator(importDir,metaLoadFile,contentAttchFile, "2");
      }
   }


   /**
    * Writes some summary info at the end of process
    */
   private void writeReportInfo() {

      System.out.println("FINISHED extracting iptc information");
      System.out.println("Processed this many assets: " + assetCounter);
      System.out.println("  Number w/IPTC env_record info: " + iptcMeta.getEnvRecord1Count());
      System.out.println("  Number w/IPTC app_record info: " + iptcMeta.getAppRecord2Count());

   }

   private static void printUsage() {
      System.out.println("Usage:");
      System.out.println("evsara.imprt.iptc.IptcLoadFileGenerator -i <loadDirectory> (-m <metaFileName> -c <contentAttFileName> | -a <assetLoadFile> )\n");
      System.out.println("  <loadDirectory> directory containing the images to process (relative OR absolute path)");
      System.out.println("  <metaLoadFileName> output metadata filename (relative OR absolute path)");
      System.out.println("  <contentAttachFileName> output attach content filename (relative OR absolute path)");
      System.out.println("  <assetLoadFileName> output TEAMS XML 3.0 format load file (relative OR absolute path)");

      System.out.println("  EXAMPLE: ");
      System.out.println("        evsara.imprt.iptc.IptcLoadFileGenerator -i images -m load/meta.xml -c load/att.xml");
      System.out.println("OR      evsara.imprt.iptc.IptcLoadFileGenerator -i images -a load/complete.xml");
   }

}
