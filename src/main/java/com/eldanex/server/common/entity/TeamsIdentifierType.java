package com.eldanex.server.common.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * This class will take a string value from the database and turn it into a 
 * teams identifier.  This is done so inheriting classes of TeamsIdentifier can
 * be persisted automatically by hibernate.
 * <br>
 *
 */
public class TeamsIdentifierType implements UserType, ParameterizedType {

	//by default we store the id as a string. Can be changed in the mappings
	//by passing the "isNumeric" param
	
	private Class _idClass = TeamsIdentifier.class;
	/**
	 * VARCHAR unless the mapping sets isNumeric to Y, which switches reads and null binds to
	 * numeric handling.
	 */
	private int _sqlType = Types.VARCHAR;

	private static final Log log = LogFactory.getLog(TeamsIdentifierType.class);
	/**
	 * Captured once at class load, so changing the log level later does not turn binding traces on
	 * or off.
	 */
	private static final boolean IS_TRACE_ENABLED = TeamsIdentifierType.log.isTraceEnabled();

    /**
	 * Reconstruct an object from the cacheable representation. At the very
	 * least this method should perform a deep copy if the type is mutable.
	 * (optional operation)
	 * 
	 * @param cached the object to be cached
	 * @param owner the owner of the cached object
	 * @return a reconstructed object from the cacheable representation
	 * @throws HibernateException
	 */
    public Object assemble( Serializable cached, Object owner )
			throws HibernateException {
		// Returned unchanged because isMutable is false; cached and live values may be the same
		// instance.
		return cached;
	}

	/**
     * Return a deep copy of the persistent state, stopping at entities and at collections. 
     * It is not necessary to copy immutable objects, or null values, in which case it is okay 
     * to simply return the argument. 
     * 
     * @param arg0 field or collection element value to be copied
     * @return a deep copy
     * @throws HibernateException
     */
    public Object deepCopy( Object arg0 ) throws HibernateException {
        return arg0;
    }

	/**
     * Transform the object into its cacheable representation. At the very least 
     * this method should perform a deep copy if the type is mutable. That may 
     * not be enough for some implementations, however; for example, associations 
     * must be cached as identifier values. (optional operation)
     * 
     * @param value the object to be cached
     * @return a cacheable representation of the object
     * @throws HibernateException
     */
    public Serializable disassemble( Object value ) throws HibernateException {
        // Fails with ClassCastException for any value that is not a TeamsIdentifier.
        return (TeamsIdentifier)value;
    }

	/**
     * Compare two instances of the class mapped by this type for persistence 
     * "equality". Equality of the persistent state.
     * 
     * @param x value to be compared to y 
     * @param y value to be compared to x
     * @return true is x and y are equal
     * @throws HibernateException
     */
    public boolean equals( Object x, Object y ) throws HibernateException {
        if( x==null ) {
            if( y==null ) {
                return true;
            } else {
                return false;
            }
        } else {
            // Delegates to TeamsIdentifier.equals, so identity semantics come from that class.
            return x.equals( y );
        }
    }

	/**
     * Get a hashcode for the instance, consistent with persistence "equality"
     * 
     * @param x value to be hashed.
     * @return the hashcode value.
     * @throws HibernateException
     */
    public int hashCode( Object x ) throws HibernateException {
        // Throws NullPointerException for null, although equals accepts two nulls as equal.
        return x.hashCode();
    }

	/**
     * Return true if the class is mutable
     * 
     * @return <code>true</code> if class is mutable; otherwise false.
     */
    public boolean isMutable() {
		return false;
	}

	/**
     * Retrieve an instance of the mapped class from a JDBC resultset.
     * Implementors should handle possibility of null values.
     * 
     * @param rs result set from which obtain attributes values to 
     *             create an instance of the mapped class
     * @param names names of the columns mapped to this object.
     * @param sessionImplementor session in which this type is being work.
     * @param owner the containing entity.
     * @exception HibernateException if object creation fails.
     * @exception SQLException if a JDBC Exception occured. 
     */
    public Object nullSafeGet( ResultSet rs, String[] names, SharedSessionContractImplementor sessionImplementor, Object owner ) throws HibernateException, SQLException {
        
    	// An empty names array passes this check but fails on names[0] below.
    	if( names.length>1 ) 
        {
        	throw new HibernateException( "Invalid mapping - only one column expected" );
        }
        
    	if(_sqlType==Types.VARCHAR) {
    		String id = rs.getString(names[0]);
    		if( rs.wasNull() ) {
    			return null;
    		} else {
    			try {
    				// The configured idClass must expose a public constructor taking String for
    				// VARCHAR columns, or Long in the numeric branch; any reflection failure
    				// becomes a HibernateException.
    				Constructor cons = _idClass.getConstructor(new Class[]{String.class});
    				return cons.newInstance(new Object[]{id});
    			} catch(Exception e) {
    				throw new HibernateException(e);
    			}
    		}
    	} else {
    		// wasNull is checked because getLong returns 0 for SQL NULL, which would otherwise
    		// build an id of 0.
    		Long id = rs.getLong(names[0]);
    		if( rs.wasNull() ) {
    			return null;
    		} else {
    			try {
    				Constructor cons = _idClass.getConstructor(new Class[]{Long.class});
    				return cons.newInstance(new Object[]{id});
    			} catch(Exception e) {
    				throw new HibernateException(e);
    			}
    		}
    	}
  }
    
	/**
     * Write an instance of the mapped class to a prepared statemetn. Implementors
     * should handle possibility of null values. A multi-column type should be 
     * written to parameters starting from index.
     * 
     * @param st JDBC PreparedStatement to write the value into
     * @param value the object to write
     * @param index statement parameter index
     * @param sessionImplementor sessionImplementor
     * @exception HibernateException if an error occured
     * @exception SQLException if a JDBC Exception occured. 
     */
    public void nullSafeSet( PreparedStatement st, Object value, int index, SharedSessionContractImplementor sessionImplementor ) throws HibernateException, SQLException {
        if( value==null ) {
            st.setNull( index, _sqlType );
			if(IS_TRACE_ENABLED)
				log.trace("binding null to parameter: " + (index));
        } else {
            
            // Plain strings are accepted and wrapped so queries may bind raw string ids; any other
            // non-identifier type throws ClassCastException.
            TeamsIdentifier id = (value instanceof String)? new TeamsIdentifier((String)value):(TeamsIdentifier)value;
            
            // Number identifiers bind as long regardless of _sqlType, and others bind as string
            // even on a numeric mapping.
            if(id instanceof TeamsNumberIdentifier) {
            	st.setLong(index, ((TeamsNumberIdentifier) id).asLong() );
            	if(IS_TRACE_ENABLED)
    				log.trace("binding '" + ((TeamsNumberIdentifier) id).asLong() +"' to parameter: " + (index));
            } else {
            	st.setString( index, id.asString() );
            	if(IS_TRACE_ENABLED)
    				log.trace("binding '" + id.asString() +"' to parameter: " + (index));
            }
        }
    }
    
    /**
     * During merge, replace the existing (target) value in the entity we are merging to 
     * with a new (original) value from the detached entity we are merging. For immutable 
     * objects, or null values, it is safe to simply return the first parameter. For 
     * mutable objects, it is safe to return a copy of the first parameter. However, since 
     * composite user types often define component values, it might make sense to recursively 
     * replace component values in the target object.
     * 
     * @param original the value from the detached entity being merged
     * @param target the value in the managed entity
     * @param owner the managed entity
     * @return the value to be merged
     * @throws HibernateException
     */
    public Object replace( Object original, Object target, Object owner ) throws HibernateException {
        if( original==null ) {
            return null;
        } else {
            TeamsIdentifier id = (TeamsIdentifier) original;
            try {
                // A clone is returned even though the type is declared immutable; a failing clone
                // surfaces as HibernateException.
                return (TeamsIdentifier) id.clone();
            } catch(Exception e){
                throw new HibernateException( e );
            }
        }
    }

	/**
     * The class returned by nullSafeGet(). 
     *
     * @return the class returned by nullSafeGet()
     */
    public Class returnedClass() {
		// Always the base class, even when idClassName selects a subclass for nullSafeGet.
		return TeamsIdentifier.class;
	}

	/**
     * Return an array of the sql types mapped by this UserType
     *  
     * @return an int array of types (java.sql.Types)
     */
    public int[] sqlTypes() {
        return new int[] {_sqlType};
    }

	public void setParameterValues(Properties parameters) { 
		if(parameters!=null)
		{
			if(parameters.getProperty("idClassName")!=null) {
				String className = parameters.getProperty("idClassName");
				try {
					// An unknown class name fails mapping setup with an unchecked exception.
					_idClass = Class.forName(className);
				} catch(ClassNotFoundException cnfe) {
					throw new RuntimeException(cnfe);
				}
			}
			
			// Only "Y" in any case enables numeric storage; any other value keeps VARCHAR.
			if(parameters.getProperty("isNumeric")!=null && "Y".equalsIgnoreCase(parameters.getProperty("isNumeric"))) {
				_sqlType = Types.NUMERIC;
			}
			
		}
		
		
	}

}
