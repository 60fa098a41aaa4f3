/*
 * Maps a LinkMatrixSearch value onto four columns as a Hibernate composite user type: two
 * BigInteger values, a yes/no flag and a string tree id. The last two come from the search's
 * TreeDescriptor. Hibernate reads rows through nullSafeGet and writes them through nullSafeSet,
 * while getPropertyValue and setPropertyValue expose the same four properties by index. The index
 * order 0..3 must match across getPropertyNames, getPropertyTypes, both property accessors and the
 * column offsets in nullSafeSet. Copies for caching, merging and snapshots all go through
 * deepCopy, which relies on LinkMatrixSearch.clone.
 */
package com.eldanex.server.container.entity;

import com.eldanex.container.LinkMatrixSearch;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

public class LinkMatrixSearchHbmType implements CompositeUserType {
	
	/**
	 * Names are matched by position with the types from getPropertyTypes and with the indexes used
	 * in the property accessors.
	 */
	public String[] getPropertyNames() {
        return new String[] { "a11", "a21", "detached", "treeId" }; 
    }
	
	public Type[] getPropertyTypes() {
        // YES_NO stores the detached Boolean as a one-character yes/no column.
        return new Type[] { Hibernate.BIG_INTEGER, Hibernate.BIG_INTEGER, Hibernate.YES_NO, Hibernate.STRING };
    }
	
	/**
	 * An index outside 0..3 falls through the switch and yields null. Indexes 2 and 3 read through
	 * the tree descriptor, so one must be set, and index 3 also needs a tree id.
	 */
	public Object getPropertyValue(Object component, int property) throws HibernateException {
		LinkMatrixSearch search = (LinkMatrixSearch) component;
        Object result = null;
        switch (property){
		case 0:
			result =  search.getA11();
			break;
		case 1:
			result = search.getA21();
			break;
		case 2:
			result = search.getTreeDescriptor().isDetached();
			break;
		case 3:
			result = search.getTreeDescriptor().getTreeId().asString();
			break;
        }
        return result;
    }
	
	/**
	 * Sets one property by index. For indexes 2 and 3 a TreeDescriptor is created and attached on
	 * first use, so either tree property can be set on a search that has none yet.
	 */
	public void setPropertyValue(Object component, int property, Object value) throws HibernateException {
		LinkMatrixSearch search = (LinkMatrixSearch) component;
		TreeDescriptor treeDescriptor = search.getTreeDescriptor();
		switch (property){
		case 0:
			search.setA11( 
					(BigInteger) value 
			);
			break;
		case 1:
			search.setA21((BigInteger) value);
			break;
		case 2:
			if (treeDescriptor == null) {
				treeDescriptor = new TreeDescriptor();
				search.setTreeDescriptor( treeDescriptor );
			}
			
			treeDescriptor.setDetached((Boolean) value);
			break;
		case 3:
			if (treeDescriptor == null) {
				treeDescriptor = new TreeDescriptor();
				search.setTreeDescriptor( treeDescriptor );
			}
			
			// A null column value leaves the tree id null rather than wrapping it in a
			// TeamsIdentifier.
			treeDescriptor.setTreeId(value == null ? null : new TeamsIdentifier((String) value));
			break;	
			
        }
    }
	
	public Class returnedClass() {
        return LinkMatrixSearch.class;
    }
	
	 /**
	  * Identity and null checks come first; otherwise equality is delegated to
	  * LinkMatrixSearch.equals.
	  */
	 public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y)
        	return true;
        if ( x == null || y == null)
        	return false;
    	LinkMatrixSearch leftSearch = (LinkMatrixSearch) x;
    	LinkMatrixSearch rightSearch = (LinkMatrixSearch) y;
        return leftSearch.equals(rightSearch);
    }
	 
	 public int hashCode(Object x) throws HibernateException {
		 return ((LinkMatrixSearch) x).hashCode();
	 }
	 
	 /**
	  * Reads the four columns in the order of getPropertyNames and always returns a new search
	  * with a TreeDescriptor attached, even when every column is null.
	  */
	 public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		 LinkMatrixSearch result = new LinkMatrixSearch();
		 BigInteger a11 = (BigInteger) Hibernate.BIG_INTEGER.nullSafeGet( rs, names[0] );
		 BigInteger a21 = (BigInteger) Hibernate.BIG_INTEGER.nullSafeGet( rs, names[1] );
		 Boolean detached = (Boolean) Hibernate.YES_NO.nullSafeGet( rs, names[2] );
		 String treeId = (String) Hibernate.STRING.nullSafeGet( rs, names[3] );
		 result.setA11(a11);
		 result.setA21(a21);
		 TreeDescriptor treeDescriptor = new TreeDescriptor();
		 // A null detached column becomes false; e.g. a row with a11=5, a21=3 and detached and
		 // treeId both NULL yields a descriptor with detached false and no tree id.
		 treeDescriptor.setDetached(detached == null ? false : detached);
		 treeDescriptor.setTreeId(treeId == null ? null : new TeamsIdentifier(treeId));
		 result.setTreeDescriptor(treeDescriptor);
			 
		 return result;
	 }
	 
	 /**
	  * Binds the four values to consecutive parameters starting at index; e.g. index 4 puts a11 at
	  * 4, a21 at 5, detached at 6 and treeId at 7. A null search, descriptor or tree id binds SQL
	  * NULL for the columns that depend on it.
	  */
	 public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException, SQLException {
		 LinkMatrixSearch search = (LinkMatrixSearch) value;

		 BigInteger a11 =  search == null ? null : search.getA11();
		 BigInteger a21 =  search == null ? null : search.getA21();
		 Boolean detached = search == null || search.getTreeDescriptor() == null ? null : search.getTreeDescriptor().isDetached();
		 String treeId = search == null || search.getTreeDescriptor() == null || search.getTreeDescriptor().getTreeId() == null ? null : search.getTreeDescriptor().getTreeId().asString();
		 
		 Hibernate.BIG_INTEGER.nullSafeSet(st, a11 , index);
		 Hibernate.BIG_INTEGER.nullSafeSet(st, a21 , index + 1);
		 Hibernate.YES_NO.nullSafeSet(st, detached , index + 2);
		 Hibernate.STRING.nullSafeSet(st, treeId , index + 3);
	 }

	 /**
	  * Null stays null; otherwise the copy comes from LinkMatrixSearch.clone, so how deep the copy
	  * goes depends on that method.
	  */
	 @Override
	 public Object deepCopy(Object value) throws HibernateException {
		 LinkMatrixSearch search = (LinkMatrixSearch) value;
		 return search == null ? null : search.clone();
	 }
	
	 /**
	  * Declaring the value mutable makes Hibernate keep deepCopy snapshots and compare them with
	  * equals to detect changes.
	  */
	 @Override
	 public boolean isMutable() {
		 return true;
	 }

	 /**
	  * The cached form is a cloned LinkMatrixSearch, cast to Serializable.
	  */
	 @Override
	 public Serializable disassemble(Object value, SessionImplementor session)
			 throws HibernateException {
		 return (Serializable) deepCopy(value);
	 }
	
	 @Override
	 public Object assemble(Serializable cached, SessionImplementor session, Object owner)
	 		throws HibernateException {
		 return deepCopy(cached);
	 }
	
	 /**
	  * During merge the target is ignored and a fresh copy of original is returned.
	  */
	 @Override
	 public Object replace(Object original, Object target, SessionImplementor session,
			 Object owner) throws HibernateException {
		 return deepCopy(original);
	 }
}
