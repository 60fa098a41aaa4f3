package evsara.imprt.iptc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Subclasses write XML line by line through this buffered writer.
 */
public abstract class ImportFileGenerator extends BufferedWriter {



   /**
    * Constructor that takes the output filename as its parameter.
    *
    * @param fname
    * @throws IOException
    */
   public ImportFileGenerator(String fname) throws IOException {
      super( new FileWriter(fname));

   }


   /**
    * Method: writeHeader
    * Description: writes the header of the file
    */
   public abstract void writeHeader();


   /**
    * Method: writeLine
    * Description: writes a line to the file
    * @param newData
    */
   public void writeLine(String newData){

      // Write errors are printed and swallowed, so callers never see a failed write.
      try {
         write( newData, 0, newData.length() );
         newLine();
      }
      catch ( IOException excep ) {

         System.out.println("Error writing string to file: " + newData);
         excep.printStackTrace();
      }
   }


   public abstract void writeFooter();


   /**
    * Method: closeFile
    * Description: closes the main file
    */
   public void closeFile(){

      // Flushes before closing so buffered lines reach the file; errors are only printed.
      try {
         flush();
         close();
      }
      catch (IOException excep ) {

         System.out.println("Error closing the file.");
         excep.printStackTrace();
      }
   }

}
