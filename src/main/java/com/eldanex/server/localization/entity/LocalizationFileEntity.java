package com.eldanex.server.localization.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * An implementation of LocalizationFile to be persisted by hibernate.
 *
 */
public class LocalizationFileEntity implements TeamsEntity, Serializable
{
    /** The locale to which the list of localization files applies.*/
    private String localeCode;

    /** The type of localization file all other fields of this entity represent. */
    private LocalizationFileType fileType;

    /** Whether the localization file is custom, or shipped with the base product. */
    private boolean custom;

    /** The actual localization file. */
    private LocalizationFile localizationFile;

    /**
     * Gets the locale to which the list of localization files applies.
     *
     * @return The locale to which the list of localization files applies.
     */
    public String getLocaleCode()
    {
        // This is the locale code, not the display name. The display name is read separately from
        // the nested file as localizationFile.localeName.
        return localeCode;
    }

    /**
     * Sets the locale to which the list of localization files applies.
     *
     * @param localeCode The locale to which the list of localization files applies.
     */
    public void setLocaleCode(String localeCode)
    {
        // Lookups compare this value by exact equality against the stored code, so any change in
        // case or format here stops those lookups from matching.
        this.localeCode = localeCode;

    }

    /**
     * Gets The type of localization file all other fields of this entity represent.
     *
     * @return The type of localization file all other fields of this entity represent.
     */
    public LocalizationFileType getFileType()
    {
        return fileType;
    }

    /**
     * Sets the type of localization file all other fields of this entity represent.
     *
     * @param fileType The type of localization file all other fields of this entity represent.
     */
    public void setFileType(LocalizationFileType fileType)
    {
        // Locale code, file type and custom flag together are the key that
        // retrieveLocalizationFileEntity and deleteLocalizationFile match on.
        this.fileType = fileType;
    }

    /**
     * Gets Whether the localization file is custom, or shipped with the base product.
     *
     * @return Whether the localization file is custom, or shipped with the base product.
     */
    public boolean isCustom()
    {
        return custom;
    }

    /**
     * Sets whether the localization file is custom, or shipped with the base product.
     *
     * @param isCustom Whether the localization file is custom, or shipped with the base product.
     */
    public void setCustom(boolean isCustom)
    {
        // A custom file and a base file may share the same locale and type. Only this flag tells
        // them apart in the exact-match lookups and deletes.
        this.custom = isCustom;
    }

    /**
     * Gets the actual localization file.
     *
     * @return The actual localization file.
     */
    public LocalizationFile getLocalizationFile()
    {
        return localizationFile;
    }

    /**
     * Sets the actual localization file.
     *
     * @param localizationFile The actual localization file.
     */
    public void setLocalizationFile(LocalizationFile localizationFile)
    {
        // addLocalizationFiles copies the locale, type and custom flag from this same object, so
        // these columns are expected to agree with the nested file's own values.
        this.localizationFile = localizationFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
        //not used.
        return null;
    }
}
