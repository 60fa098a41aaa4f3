package com.eldanex.server.transformer;

import com.eldanex.common.util.CommonToStringStyle;

import java.io.File;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * used to hold transformation result
 */
public class ImportTransformationResult              
{

   
   
   // when transformation fails, if the continueTransformation is 
   // marked as FALSE, then further transformation are not performed.
   // If transformation continues with the further transformation
   // plugins, then this flag should be marked as TRUE. This has
   // effect only if transformationSuccessful is marked as FALSE.
   private boolean _continueTransformation = true;
   
   // whether the transformation was successful or not
   private boolean _transformationSuccessful;
   
   // If the transformation failed, then the key of the message to be shown to the client.
   private String _transformationErrorMessageKey;
   
   // if transformation is done using any utility that transforms the
   // text and extracts its content, then this field stores the content file.
   // This can be used in further processing like thumbnail or preview generation.
   private File _textContentFile;

   
   /**
    * Continuation defaults to true, so a failed result still lets later plugins run unless the
    * caller sets it to false.
    */
   public ImportTransformationResult(boolean transformationSuccessful)
   {
      super();
      _transformationSuccessful = transformationSuccessful;
   }

   /**
    * @return the continueTransformation
    */
   public boolean isContinueTransformation()
   {
      return _continueTransformation;
   }

   /**
    * @param continueTransformation the continueTransformation to set
    */
   public void setContinueTransformation(boolean continueTransformation)
   {
      // Only read when the transformation was not successful.
      _continueTransformation = continueTransformation;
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
    * @return The text content file if transformed.
    */
   public File getTextContentFile()
   {
      return _textContentFile;
   }

   /**
    * @param textContentFile The text content file to set.
    */
   public void setTextContentFile(File textContentFile)
   {
      _textContentFile = textContentFile;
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
