package com.eldanex.server.localization.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.localization.GeneratedTemplateFile;
import com.eldanex.localization.GeneratedTemplateFileType;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * A hibernate entity to persist a generated template file.
 *
 */
public class GeneratedTemplateFileEntity implements TeamsEntity, Serializable
{
    /** The type of generated template file all other fields of this entity represent. */
    private GeneratedTemplateFileType fileType;

    /** The actual generated template file. */
    private GeneratedTemplateFile generatedFile;

    /**
     * Gets the type of generated template file all other fields of this entity represent.
     *
     * @return The type of generated template file all other fields of this entity represent.
     */
    public GeneratedTemplateFileType getFileType()
    {
        // The file type is the only field that retrieveGeneratedTemplateFileEntity filters on, and
        // that lookup uses uniqueResult, so at most one entity of each type should exist.
        return fileType;
    }

    /**
     * Sets the type of generated template file all other fields of this entity represent.
     *
     * @param fileType The type of generated template file all other fields of this entity represent.
     */
    public void setFileType(GeneratedTemplateFileType fileType)
    {
        this.fileType = fileType;
    }

    /**
     * Gets The actual generated template file.
     *
     * @return The actual generated template file.
     */
    public GeneratedTemplateFile getGeneratedFile()
    {
        return generatedFile;
    }

    /**
     * Sets the actual generated template file.
     *
     * @param generatedFile The actual generated template file.
     */
    public void setGeneratedFile(GeneratedTemplateFile generatedFile)
    {
        // The entity keeps a reference to the given file rather than a copy, so later changes to
        // that object are seen by the session that owns this entity.
        this.generatedFile = generatedFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
        //not used for these entities.
        return null;
    }
}
