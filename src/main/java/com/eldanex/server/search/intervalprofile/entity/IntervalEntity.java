/*
 * Holds the fields shared by interval entities: a numeric id, the owning profile's id as a string,
 * and a sequence number. getEntityId wraps the numeric id for the TeamsEntity interface.
 * @XmlSeeAlso names the numeric and date subclasses so JAXB binds them where this base type is
 * declared.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

/************************************************
 * Abstract base class for entities  
 * that represent IntervalProfile components. 
 *
 ************************************************/
@XmlSeeAlso(
{ NumericIntervalEntity.class, DateIntervalEntity.class })
public abstract class IntervalEntity implements TeamsEntity, Serializable
{

    // Null until setId is called; setId takes a primitive long, so the id cannot be set back to
    // null through it.
    protected Long _id;
    protected String _intervalProfileId = null;
    // Stored as given, with no check against other intervals' sequence numbers.
    protected Long _seq = null;

    /****************************************
     * Setter/getter for id and profile id
     ***************************************/

    public void setId(long id)
    {
        _id = id;
    }

    public Long getId()
    {
        return _id;
    }

    @Override
    public TeamsNumberIdentifier getEntityId()
    {
        // An entity with no id yet yields no identifier rather than one wrapping null.
        if (getId() != null)
        {
            return new TeamsNumberIdentifier(getId());
        }
        else
        {
            return null;
        }
    }

    public String getIntervalProfileId()
    {
        return _intervalProfileId;
    }

    public void setIntervalProfileId(String intervalProfileId)
    {
        _intervalProfileId = intervalProfileId;
    }
    
    /****************************************
     * Java getter/setter for Interval's _seq.
     ****************************************/
    
    public Long getSeq()
    {
        return _seq;
    }

    public void setSeq(Long _seq)
    {
        this._seq = _seq;
    }

}
