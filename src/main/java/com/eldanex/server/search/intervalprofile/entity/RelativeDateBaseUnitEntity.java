/*
 * Wraps a RelativeDateBaseUnit and keeps a string id that is copied onto it as its base unit id,
 * plus a sequence number held only on this entity. Display name and date math expression go
 * straight to the wrapped unit, and getEntityId returns the unit's own id. The two-argument
 * constructor stores the id beside the unit, whereas setId and setBaseUnit also write it onto the
 * unit.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/********************************************************************************
 * Data transfer object for RelativeDateBaseUnit. 
 * 
 ********************************************************************************
 */
public class RelativeDateBaseUnitEntity implements TeamsEntity, Serializable
{
    
    /**
     * Replaced by setBaseUnit; the default constructor supplies a fresh unit so the delegates work
     * at once.
     */
    private RelativeDateBaseUnit _baseUnit = null;
    private String _id = null;  
	/**
	 * Lives on this entity, not on the wrapped unit, so replacing the unit leaves the sequence
	 * unchanged.
	 */
	protected Long _seq = null;
    
    /****************************************
     * Constructor.
     ****************************************/    
    public RelativeDateBaseUnitEntity()
    {
        // always create an underlying transfer object
        _baseUnit = new RelativeDateBaseUnit();
    }
    
    /****************************************
     * Constructor with transfer object and id.
     ****************************************/    
    public RelativeDateBaseUnitEntity(RelativeDateBaseUnit baseUnit, String id)
    {
        _baseUnit = baseUnit;
        _id = id;
    }

    /****************************************
     * Implement TeamsEntity method 
     ****************************************/

    @Override
    public TeamsIdentifier getEntityId()
    {
        // Reads the unit's id, not _id; throws NullPointerException while the unit is null.
        return _baseUnit.getBaseUnitId();
    }
            
    /****************************************
     * Getter/setter for id
     ****************************************/

    private String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
        if (_baseUnit != null)
        {
            // Builds a new TeamsIdentifier on each call; with no unit yet, the id waits in _id for
            // setBaseUnit.
            _baseUnit.setBaseUnitId(new TeamsIdentifier(id));
        }
    }

    public void setBaseUnit(RelativeDateBaseUnit baseUnit)
    {
        _baseUnit = baseUnit;
        if (_id != null)
        {
            // Applies an id set earlier: setId("3") followed by setBaseUnit(b) gives b the id "3".
            // A null unit with an id set throws here.
            _baseUnit.setBaseUnitId(new TeamsIdentifier(_id));
        }
    }

    public RelativeDateBaseUnit getBaseUnit()
    {
        return _baseUnit;
    }
    


    /****************************************
     * Java setter/getter delegates
     ****************************************/
    public String getDisplayName()
    {        
        // Goes through getBaseUnit, so the current unit is used even after it has been replaced.
        return getBaseUnit().getDisplayName();
    }
    
    public void setDisplayName(String displayName)
    {
        getBaseUnit().setDisplayName(displayName);
    }
    
    public String getDateMathExpression()
    {
        return getBaseUnit().getDateMathExpression();
    }
    
    public void setDateMathExpression(String dateMathExpression)
    {
        getBaseUnit().setDateMathExpression(dateMathExpression);
    }
    
	public Long getSeq()
    {
        return _seq;
    }

    public void setSeq(Long _seq)
    {
        this._seq = _seq;
    }
}
