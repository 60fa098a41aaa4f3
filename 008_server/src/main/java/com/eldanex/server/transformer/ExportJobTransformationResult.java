package com.eldanex.server.transformer;

import com.eldanex.common.util.CommonToStringStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * used to hold transformation result
 */
public class ExportJobTransformationResult              
{   
   // whether the transformation was successful or not
   private boolean _transformationSuccessful;
   
   // If the transformation failed, then the key of the message to be shown to the client.
   private String _transformationErrorMessageKey;
   
   //Indicates that job custom processor will not return the file list during synchronous execution
   private boolean isAsyncTransformation;
   
   // list of transformed file(s), if any
   private List<File> _transformedFiles = new ArrayList<File>(1);

	/**
	 * When true, the file list may stay empty even if the transformation succeeded.
	 */
	public boolean isAsyncTransformation() {
		return isAsyncTransformation;
	}

	public void setAsyncTransformation(boolean isAsyncTransformation) {
		this.isAsyncTransformation = isAsyncTransformation;
	}

	/**
	 * The error message key and file list start unset and empty, and are filled in by the caller
	 * afterwards.
	 */
	public ExportJobTransformationResult(boolean transformationSuccessful)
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
    * @return the transformedFiles
    */
   public List<File> getTransformedFiles()
   {
      return _transformedFiles;
   }

   /**
    * @param transformedFiles the transformedFiles to set
    */
   public void setTransformedFiles(List<File> transformedFiles)
   {
      // Replaces the list outright; passing null makes later addTransformedFile calls throw
      // NullPointerException.
      this._transformedFiles = transformedFiles;
   }
   
   /**
    * This method is used to add transformed file to the list
    * @param transformedFile
    */
   public void addTransformedFile(File transformedFile)
   {
      // Appends to whatever list is current, including one handed in through setTransformedFiles.
      _transformedFiles.add(transformedFile);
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
