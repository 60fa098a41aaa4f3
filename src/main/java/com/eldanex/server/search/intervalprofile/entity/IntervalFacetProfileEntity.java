/*
 * Wraps an IntervalFacetProfile and keeps a string id that is copied onto the profile as a
 * TeamsIdentifier once both are present, whether setId or setIntervalProfile runs second. Name,
 * description and locking session are read from and written to the wrapped profile. getEntityId
 * returns the profile's own identifier, not the stored string. The no-argument constructor leaves
 * the profile null, so a profile must be set before any delegate or getEntityId is called; the
 * date and numeric subclasses do this in their constructors.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

/********************************************************************************
 * Data transfer object for IntervalFacetProfile, wrapping the profile
 * transfer object and its id.
 * 
 ********************************************************************************
 */
@XmlSeeAlso({
                DateIntervalFacetProfileEntity.class,
                NumericIntervalFacetProfileEntity.class })
public class IntervalFacetProfileEntity implements TeamsEntity, Serializable
{

    private IntervalFacetProfile _intervalProfile = null;

    // Kept apart from the profile so an id set before any profile exists can be applied when
    // setIntervalProfile is called.
    private String _id = null;

    public IntervalFacetProfileEntity()
    {

    }

    // The id is stored and, when a profile is given, copied onto it, as setIntervalProfile does.
    public IntervalFacetProfileEntity(IntervalFacetProfile intervalProfile, String id)
    {
        _id = id;
        // Needed because _id is already set: setIntervalProfile(null) would then call setId on a
        // null profile and throw.
        if (intervalProfile != null)
        {
            setIntervalProfile(intervalProfile);
        }
    }

    /****************************************
     * Getter/setter delegates for profile properties
     ****************************************/

    public String getName()
    {
        // Throws NullPointerException while no profile is set; the same holds for each delegate
        // below.
        return getIntervalProfile().getName();
    }

    public void setName(String name)
    {
        getIntervalProfile().setName(name);
    }

    public String getDescription()
    {
        return getIntervalProfile().getDescription();
    }

    public void setDescription(String description)
    {
        getIntervalProfile().setDescription(description);
    }

    public Long getLockingSession()
    {
        return getIntervalProfile().getLockingSession();
    }

    public void setLockingSession(Long lockingSession)
    {
        getIntervalProfile().setLockingSession(lockingSession);
    }

    /****************************************
     * Java setter/getter delegates
     ****************************************/

    @Override
    public TeamsIdentifier getEntityId()
    {
        // Reads the profile, not _id, so an identifier set on the profile directly is what is
        // returned.
        return _intervalProfile.getId();
    }

    private String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
        if (_intervalProfile != null)
        {
            // For example, setId("42") with a profile present gives that profile a new
            // TeamsIdentifier for "42" straight away.
            _intervalProfile.setId(new TeamsIdentifier(id));
        }
    }

    public void setIntervalProfile(IntervalFacetProfile intervalProfile)
    {
        _intervalProfile = intervalProfile;
        if (_id != null)
        {
            // Also runs when the profile is replaced, so the new profile gets the stored id;
            // passing null while an id is set throws NullPointerException.
            _intervalProfile.setId(new TeamsIdentifier(_id));
        }
    }

    public IntervalFacetProfile getIntervalProfile()
    {
        return _intervalProfile;
    }

}
