package com.eldanex.server.transformer;

import com.eldanex.common.util.CommonToStringStyle;

import java.io.File;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A class containing the result of an import transformation: its success state, an error message key, the
 * transformed proxy file with its mime type, and the textual content file.
 */
public class ImportTransformationResult {
    /**
     * Defaults to true independently of success, so a failed result still lets later
     * transformations run unless this is also set to false.
     */
    private boolean _continueTransformation = true;
    private boolean _transformationSuccessful;
    private String _transformationErrorMessageKey;
    @Deprecated
    private File _proxyFile;
    @Deprecated
    private String _proxyMimeType;
    private File _textContentFile;

    /**
     * Construct the result with the pass/fail state of the transformation.
     * @param successful
     */
    public ImportTransformationResult(boolean successful) {
        setTransformationSuccessful(successful);
    }

    /**
     * Specifies whether subsequent transformations should be applied for this asset or not.  Setting this value to
     * 'false' will stop subsequent transformations from being applied.
     * @return
     */
    public boolean isContinueTransformation() {
        return _continueTransformation;
    }

    public void setContinueTransformation(boolean continueTransformation) {
        this._continueTransformation = continueTransformation;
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
     * Get the proxy image file that was generated based on the original asset image
     *
     * @return the proxy image file that was generated based on the original asset image
     * @deprecated Use ContentDataRequest instead to specify proxies.
     */
    @Deprecated
    public File getProxyFile() {
        return _proxyFile;
    }

    /**
     * Set the proxy image file that was generated based on the original asset image
     *
     * @param proxyFile
     * @deprecated Use ContentDataRequest instead to specify proxies.
     */
    @Deprecated
    public void setProxyFile(File proxyFile) {
        this._proxyFile = proxyFile;
    }

    /**
     * Get the MIME-type of the proxy image file.
     *
     * @return The MIME-type of the proxy image file.
     * @deprecated Use ContentDataRequest instead to specify proxies.
     */
    @Deprecated
    public String getProxyMimeType() {
        return _proxyMimeType;
    }

    /**
     * Set the MIME-type of the proxy image file.
     * @param proxyMimeType The MIME-type of the proxy image file.
     * @deprecated Use ContentDataRequest instead to specify proxies.
     */
    @Deprecated
    public void setProxyMimeType(String proxyMimeType) {
        this._proxyMimeType = proxyMimeType;
    }


    public File getTextContentFile() {
        return this._textContentFile;
    }

    public void setTextContentFile(File _textContentFile) {
        this._textContentFile = _textContentFile;
    }

    @Override
    public String toString() {
        // Reflection output includes every field, the deprecated proxy fields among them.
        return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
    }
}
