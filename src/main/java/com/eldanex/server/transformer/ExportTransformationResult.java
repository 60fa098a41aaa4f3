package com.eldanex.server.transformer;

import com.eldanex.common.util.CommonToStringStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * used to hold transformation result
 */
public class ExportTransformationResult              
{

   
   
   // whether the transformation was successful or not
   private boolean _transformationSuccessful;
   
   // If the transformation failed, then the key of the message to be shown to the client.
   private String _transformationErrorMessageKey;
   
   // transformed master file
   private File _transformedMasterContentFile;
   
   // list of transformed supporting file(s), if any
   private List<File> _transformedSupportingContentFileList;

   /**
    * The master file stays null and the supporting list is not created until the first add, so
    * callers must allow for both being null.
    */
   public ExportTransformationResult(boolean transformationSuccessful)
   {
      super();
      _transformationSuccessful = transformationSuccessful;
   }

   /**
    * @return the _transformationErrorMessageKey
    */
   public String getTransformationErrorMessageKey()
   {
      return _transformationErrorMessageKey;
   }

   /**
    * @param transformationErrorMessageKey the _transformationErrorMessageKey to set
    */
   public void setTransformationErrorMessageKey(String transformationErrorMessageKey)
   {
      _transformationErrorMessageKey = transformationErrorMessageKey;
   }

   /**
    * @return the _transformationSuccessful
    */
   public boolean isTransformationSuccessful()
   {
      return _transformationSuccessful;
   }

   /**
    * @param transformationSuccessful the _transformationSuccessful to set
    */
   public void setTransformationSuccessful(boolean transformationSuccessful)
   {
      _transformationSuccessful = transformationSuccessful;
   }

   
   /**
    * @return the transformedMasterContentFile
    */
   public File getTransformedMasterContentFile()
   {
      return _transformedMasterContentFile;
   }

   /**
    * @param transformedMasterContentFile the transformedMasterContentFile to set
    */
   public void setTransformedMasterContentFile(File transformedMasterContentFile)
   {
      this._transformedMasterContentFile = transformedMasterContentFile;
   }

   /**
    * @return the transformedSupportingContentFileList
    */
   public List<File> getTransformedSupportingContentFileList()
   {
      return _transformedSupportingContentFileList;
   }

   /**
    * @param transformedSupportingContentFileList the transformedSupportingContentFileList to set
    */
   public void setTransformedSupportingContentFileList(
            List<File> transformedSupportingContentFileList)
   {
      // The list is kept as given, so later changes by the caller show up here.
      this._transformedSupportingContentFileList = transformedSupportingContentFileList;
   }
   
   /**
    * Creates the list on first use, so the getter returns null until a file has been added or a
    * list has been set.
    */
   public void addTransformedSupportingContentFile(File supportingFile)
   {
      if(_transformedSupportingContentFileList == null)
      {
         _transformedSupportingContentFileList = new ArrayList<File>();
      }
      _transformedSupportingContentFileList.add(supportingFile);
   }
   
   /**
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
   }
   
}
