package com.eldanex.server.transformer;

import com.eldanex.common.util.CommonToStringStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A holder class to contain the transformed files that should be included in the export job
 */
public class ExportJobTransformationResult {
    private boolean _transformationSuccessful;
    private String _transformationErrorMessageKey;
    private boolean isAsyncTransformation;
    private List<File> _transformedFiles = new ArrayList<File>(1);


    public boolean isAsyncTransformation() {
        return isAsyncTransformation;
    }

    public void setAsyncTransformation(boolean isAsyncTransformation) {
        this.isAsyncTransformation = isAsyncTransformation;
    }

    /**
     * Construct the result with the pass/fail state of the transformation.
     * @param successful
     */
    public ExportJobTransformationResult(boolean successful) {
        setTransformationSuccessful(successful);
    }

    /**
     * The message id for the error localized message.
     * @return
     */
    public String getTransformationErrorMessageKey() {
        return _transformationErrorMessageKey;
    }

    /**
     * Set the message id to a localized error message to allow reporting to the user.
     * @param transformationErrorMessageKey
     */
    public void setTransformationErrorMessageKey(String transformationErrorMessageKey) {
        _transformationErrorMessageKey = transformationErrorMessageKey;
    }

    /**
     * Indicates success or failure of the transformation.
     * @return
     */
    public boolean isTransformationSuccessful() {
        return _transformationSuccessful;
    }

    public void setTransformationSuccessful(boolean transformationSuccessful) {
        _transformationSuccessful = transformationSuccessful;
    }

    /**
     * Get the transformed files that should be included in the export job
     *
     * @return a list of the transformed file
     */
    public List<File> getTransformedFiles() {
        // Returns the live list, not a copy, so a caller's changes affect this result.
        return _transformedFiles;
    }

    /**
     * The given list is kept as it is. Passing null makes addTransformedFile throw.
     */
    public void setTransformedFiles(List<File> transformedFiles) {
        _transformedFiles = transformedFiles;
    }

    public void addTransformedFile(File transformedFile) {
        _transformedFiles.add(transformedFile);
    }

    /**
     * Reflection output includes every field, the file list among them.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
    }
}
