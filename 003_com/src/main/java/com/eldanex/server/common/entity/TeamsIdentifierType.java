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
import org.hibernate.type.StringType;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;
import org.hibernate.util.StringHelper;

/**
 * A custom hibernate UserType wrapper for TeamsIdentifier that allows a table ID to be
 * evaluated as a subclass of TeamsIdentifier. The ID column may be textual or numeric.
 *
 */
public class TeamsIdentifierType implements UserType, ParameterizedType
{
    private Class _idClass;
    private int _sqlType;
    /**
     * Logs under Hibernate's string type category, so tracing is turned on the same way as for
     * plain string columns.
     */
    private Log log = LogFactory.getLog(StringType.class);

	/**
	 * Fixed when the class loads, so changing the log level later does not enable the binding
	 * traces.
	 */
	private static final boolean IS_TRACE_ENABLED = LogFactory.getLog(
			StringHelper.qualifier(StringType.class.getName() ) ).isTraceEnabled();

    /**
     * Defaults to a TeamsIdentifier stored in a VARCHAR column
     */
    public TeamsIdentifierType()
    {
        _idClass = TeamsIdentifier.class;
        _sqlType = Types.VARCHAR;

    }

    /**
     * Override of base behavior no cached object folder
     *
     * @param cached
     * @param owner
     * @return
     * @throws org.hibernate.HibernateException
     *
     */
    public Object assemble(Serializable cached, Object owner) throws HibernateException
    {
        return cached;
    }

    /**
     * Override of deep copy no op function (objects are immutable)
     *
     * @param value
     * @return
     * @throws org.hibernate.HibernateException
     *
     */
    public Object deepCopy(Object value) throws HibernateException
    {
        return value;
    }

    /**
     * Override of base behavior to return object as cacheable object
     *
     * @param value
     * @return
     * @throws org.hibernate.HibernateException
     *
     */
    public Serializable disassemble(Object value) throws HibernateException
    {
        // The id class must be Serializable; a value that is not a TeamsIdentifier fails here with
        // ClassCastException.
        return (TeamsIdentifier) value;
    }

    /**
     * Override of the equals delegate function
     *
     * @param x
     * @param y
     * @return
     * @throws org.hibernate.HibernateException
     *
     */
    public boolean equals(Object x, Object y) throws HibernateException
    {
        if (x == null)
        {
            if (y == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // A null y is handled by the id's own equals.
            return x.equals(y);
        }
    }

    /**
     * Override of the hashCode delegate function
     *
     * @param x
     * @return
     * @throws org.hibernate.HibernateException
     *
     */
    public int hashCode(Object x) throws HibernateException
    {
        // Throws NullPointerException when x is null.
        return x.hashCode();
    }

    /**
     * Override of base behavior to return false for mutability (this object is immutable)
     *
     * @return
     */
    public boolean isMutable()
    {
        return false;
    }

    /**
     * Override to get a value from the result set for this type
     *
     * @param rs
     * @param names
     * @param owner
     * @return
     * @throws org.hibernate.HibernateException
     * @throws java.sql.SQLException
     *
     */
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner)
            throws HibernateException, SQLException
    {
        // handle a null result and a non-null result separately

        if ( names.length > 1) {
			// Only a single-column mapping is accepted; an empty names array fails on the lookup
			// below instead.
			throw new HibernateException("Invalid mapping - only one column expected");
		}


		// Text columns need an id class with a String constructor, numeric ones a Long
		// constructor; when none exists the error is wrapped in HibernateException.
		if ( _sqlType == Types.VARCHAR ){
            String id = rs.getString(names[0]);
            if ( rs.wasNull() ) {
                return null;
            }
            else {
                try
                {
                    Constructor cons = _idClass.getConstructor(new Class[]{String.class});
                    return cons.newInstance(new Object[]{id});
                }
                catch (Exception e)
                {
                    throw new HibernateException(e);
                }
            }
        }
        else{
            // The value must be boxed to match the Long constructor looked up below.
            Long id = rs.getLong(names[0]);
            if ( rs.wasNull() ) {
                return null;
            }
            else {
                try
                {
                    Constructor cons = _idClass.getConstructor(new Class[]{Long.class});
                    return cons.newInstance(new Object[]{id});
                }
                catch (Exception e)
                {
                    throw new HibernateException(e);
                }
            }
        }


    }

    /**
     * Override to set a value set into a prepared statement for this type
     *
     * @param st
     * @param value
     * @param index
     * @throws org.hibernate.HibernateException
     * @throws java.sql.SQLException
     *
     */
    public void nullSafeSet(PreparedStatement st, Object value, int index)
            throws HibernateException, SQLException
    {
        if (value == null)
        {
            st.setNull(index, _sqlType);
			if(IS_TRACE_ENABLED)
            log.trace("binding null to parameter: " + index);
        }
        else
        {
            // A plain String is accepted too, but always becomes a base TeamsIdentifier even when
            // the column is numeric.
            TeamsIdentifier id = (value instanceof String)
                    ? new TeamsIdentifier((String) value)
                    : (TeamsIdentifier) value;

            // The binding follows the runtime class of the id, not the column type configured by
            // isNumeric.
            if(id instanceof TeamsNumberIdentifier){
                st.setLong(index, ((TeamsNumberIdentifier)id).asLong());
                if(IS_TRACE_ENABLED)
                    log.trace("binding '" + ((TeamsNumberIdentifier)id).asLong() + "' to parameter: " + index);
            }
            else{
                st.setString(index, id.asString());
                if(IS_TRACE_ENABLED)
                    log.trace("binding '" + id.asString() + "' to parameter: " + index);
            }
        }
    }

    /**
     * Override to replace objects using the clone function
     *
     * @param original
     * @param target
     * @param owner
     * @return
     * @throws org.hibernate.HibernateException
     *
     */
    public Object replace(Object original, Object target, Object owner) throws HibernateException
    {
        if (original == null)
        {
            return null;
        }
        else
        {
            TeamsIdentifier id = (TeamsIdentifier) original;
            try
            {
                // Returns a clone even though isMutable reports false.
                return id.clone();
            }
            catch (Exception e)
            {
                throw new HibernateException(e);
            }
        }
    }

    /**
     * Override to give the class that this object represents
     *
     * @return
     */
    public Class returnedClass()
    {
        // Reports the base class even when idClassName configures a subclass.
        return TeamsIdentifier.class;
    }

    /**
     * Override to return the sql type for this name.
     *
     * @return
     */
    public int[] sqlTypes()
    {
        return new int[]
                {
                        _sqlType
                        };
    }


    /**
     * Sets the SQL type and class type for this Teams Identifier.
     *
     * @param parameters
     */
    public void setParameterValues(Properties parameters)
    {
        if (parameters != null)
        {
            if (parameters.getProperty("idClassName") != null)
            {
                // sets the className for the the Id class type for this Identifier
                String className = parameters.getProperty("idClassName");
                try
                {
                    // A bad class name fails when the mapping is set up, not on first use.
                    _idClass = Class.forName(className);
                }
                catch (ClassNotFoundException e)
                {
                    // wrap and throw back up
                    throw new RuntimeException(e);
                }
            }
            // Only "Y" (ignoring case) switches to NUMERIC; any other value keeps VARCHAR.
            if(parameters.getProperty("isNumeric") != null && "Y".equalsIgnoreCase(parameters.getProperty("isNumeric")))
                _sqlType = Types.NUMERIC;
        }
    }
}
