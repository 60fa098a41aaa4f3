/*
 * Wraps a RelativeDateAdjustmentUnit and keeps a string id that is copied onto it as its
 * adjustment unit id, plus a sequence number held only on this entity. Display name and date math
 * expression go straight to the wrapped unit, and getEntityId returns the unit's own id. The
 * two-argument constructor stores the id beside the unit, whereas setId and setAdjustmentUnit also
 * write it onto the unit.
 */
package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/********************************************************************************
 * Data transfer object for RelativeDateAdjustmentUnit. 
 * 
 ********************************************************************************
 */
public class RelativeDateAdjustmentUnitEntity implements TeamsEntity, Serializable
{
    
    /**
     * Replaced by setAdjustmentUnit; the default constructor supplies a fresh unit so the
     * delegates work at once.
     */
    private RelativeDateAdjustmentUnit _adjustmentUnit = null;
    private String _id = null;  
	/**
	 * Lives on this entity, not on the wrapped unit, so replacing the unit leaves the sequence
	 * unchanged.
	 */
	protected Long _seq = null;
    
    /****************************************
     * Constructor.
     ****************************************/    
    public RelativeDateAdjustmentUnitEntity()
    {
        // always create an underlying transfer object
        _adjustmentUnit = new RelativeDateAdjustmentUnit();
    }
    
    /****************************************
     * Constructor with transfer object and id.
     ****************************************/    
    public RelativeDateAdjustmentUnitEntity(RelativeDateAdjustmentUnit adjustmentUnit, String id)
    {
        _adjustmentUnit = adjustmentUnit;
        _id = id;
    }

    /****************************************
     * Implement TeamsEntity method 
     ****************************************/

    @Override
    public TeamsIdentifier getEntityId()
    {
        // Reads the unit's id, not _id; throws NullPointerException while the unit is null.
        return _adjustmentUnit.getAdjustmentUnitId();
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
        if (_adjustmentUnit != null)
        {
            // Builds a new TeamsIdentifier on each call; with no unit yet, the id waits in _id for
            // setAdjustmentUnit.
            _adjustmentUnit.setAdjustmentUnitId(new TeamsIdentifier(id));
        }
    }

    public void setAdjustmentUnit(RelativeDateAdjustmentUnit adjustmentUnit)
    {
        _adjustmentUnit = adjustmentUnit;
        if (_id != null)
        {
            // Applies an id set earlier: setId("7") followed by setAdjustmentUnit(u) gives u the
            // id "7". A null unit with an id set throws here.
            _adjustmentUnit.setAdjustmentUnitId(new TeamsIdentifier(_id));
        }
    }

    public RelativeDateAdjustmentUnit getAdjustmentUnit()
    {
        return _adjustmentUnit;
    }
    


    /****************************************
     * Java setter/getter delegates
     ****************************************/
    public String getDisplayName()
    {        
        // Goes through getAdjustmentUnit, so the current unit is used even after it has been
        // replaced.
        return getAdjustmentUnit().getDisplayName();
    }
    
    public void setDisplayName(String displayName)
    {
        getAdjustmentUnit().setDisplayName(displayName);
    }
    
    public String getDateMathExpression()
    {
        return getAdjustmentUnit().getDateMathExpression();
    }
    
    public void setDateMathExpression(String dateMathExpression)
    {
        getAdjustmentUnit().setDateMathExpression(dateMathExpression);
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
