/*
 * Hibernate composite user type that maps a LinkMatrixSearch onto four columns: a11 and a21 as big
 * integers, detached as a yes/no flag, and the tree id as a string. The detached and treeId
 * columns are flattened from the nested TreeDescriptor. Property indexes 0 to 3 keep the same
 * order in the names, the types, getPropertyValue, setPropertyValue and the column order used by
 * nullSafeGet and nullSafeSet. Because the type is mutable, copies for snapshots, the cache and
 * merges all go through LinkMatrixSearch.clone via deepCopy.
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

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.BigIntegerType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.hibernate.type.YesNoType;
import org.hibernate.usertype.CompositeUserType;

/**
 * User type for LinkMatrixSearch.
 */
public class LinkMatrixSearchHbmType implements CompositeUserType {

    @Override
    public String[] getPropertyNames() {
        // This order defines the property indexes, so a change here must be mirrored in
        // getPropertyTypes, both property switch statements and the column positions.
        return new String[] { "a11","a21","detached","treeId" };
    }

    @Override
    public Type[] getPropertyTypes() {
        return new Type[] { BigIntegerType.INSTANCE,BigIntegerType.INSTANCE,YesNoType.INSTANCE,StringType.INSTANCE };
    }

    @Override
    public Object getPropertyValue(Object component, int property) throws HibernateException {
        LinkMatrixSearch metastatement = (LinkMatrixSearch) component;
        Object retVal = null;
        switch (property) {
            case 0: retVal = metastatement.getA11(); break;
            case 1: retVal = metastatement.getA21(); break;
            case 2: retVal = metastatement.getTreeDescriptor().isDetached(); break;
            // A null tree id stays null; otherwise it is stored in its string form.
            case 3: retVal = metastatement.getTreeDescriptor().getTreeId() == null ? null : metastatement.getTreeDescriptor().getTreeId().asString(); break;
            // An index outside 0 to 3 yields null.
            default: break;
        }
        return retVal;
    }

    @Override
    public void setPropertyValue(Object component, int property, Object value) throws HibernateException {
        LinkMatrixSearch linkMatrixSearch = (LinkMatrixSearch) component;
        TreeDescriptor treeDescriptor = linkMatrixSearch.getTreeDescriptor();

        switch (property) {
            case 0: linkMatrixSearch.setA11((BigInteger)value); break;
            case 1: linkMatrixSearch.setA21((BigInteger)value); break;
            // The descriptor is created on demand, so setting detached or the tree id works on a
            // search that has no descriptor yet.
            case 2:
                if (treeDescriptor == null) {
                    treeDescriptor = new TreeDescriptor();
                    linkMatrixSearch.setTreeDescriptor(treeDescriptor);
                }
                treeDescriptor.setDetached((Boolean)value); 
                break;
            case 3:
                if (treeDescriptor == null) {
                    treeDescriptor = new TreeDescriptor();
                    linkMatrixSearch.setTreeDescriptor(treeDescriptor);
                }
                // The string column is turned back into a TeamsIdentifier; null stays null.
                treeDescriptor.setTreeId(value == null ? null : new TeamsIdentifier((String)value)); 
                break;
            default: break;
        }
    }

    @Override
    public Class returnedClass() {
        return LinkMatrixSearch.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        // The same reference, or both values null, counts as equal; exactly one null counts as
        // unequal; anything else defers to LinkMatrixSearch.equals.
        if (x == y)
            return true;
        if ( x == null || y == null )
            return false;
        LinkMatrixSearch m1 = (LinkMatrixSearch) x;
        LinkMatrixSearch m2 = (LinkMatrixSearch) y;
        return m1.equals(m2);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return ((LinkMatrixSearch) x).hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {

        LinkMatrixSearch metastatement = new LinkMatrixSearch();
        // names holds the column aliases in property order: a11, a21, detached, then treeId.
        BigInteger a11 = BigIntegerType.INSTANCE.nullSafeGet(resultSet, names[0],session);
        BigInteger a21 = BigIntegerType.INSTANCE.nullSafeGet(resultSet, names[1],session);
        Boolean detached = YesNoType.INSTANCE.nullSafeGet(resultSet, names[2],session);
        String treeId = StringType.INSTANCE.nullSafeGet(resultSet, names[3],session);

        metastatement.setA11(a11);
        metastatement.setA21(a21);

        // A fresh descriptor is always attached, even when both of its columns are null, and a
        // null detached column is read as false.
        TreeDescriptor treeDescriptor = new TreeDescriptor();
        treeDescriptor.setDetached(detached == null ? false : detached);
        treeDescriptor.setTreeId(treeId == null ? null : new TeamsIdentifier(treeId));
        metastatement.setTreeDescriptor(treeDescriptor);

        return metastatement;
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {

        LinkMatrixSearch linkMatrixSearch = (LinkMatrixSearch) value;

        // extract fields
        BigInteger a11 = (linkMatrixSearch == null) ? null : linkMatrixSearch.getA11();
        BigInteger a21 = (linkMatrixSearch == null) ? null : linkMatrixSearch.getA21();
        // A null search or a null descriptor writes null into both the detached column and the
        // tree id column.
        Boolean detached = (linkMatrixSearch == null || linkMatrixSearch.getTreeDescriptor() == null) ? null : linkMatrixSearch.getTreeDescriptor().isDetached();
        String treeId = (linkMatrixSearch == null || linkMatrixSearch.getTreeDescriptor() == null || linkMatrixSearch.getTreeDescriptor().getTreeId() == null) ? null : linkMatrixSearch.getTreeDescriptor().getTreeId().asString();

        // Columns are bound at consecutive positions from index in property order. For example,
        // index 5 binds a11 at 5, a21 at 6, detached at 7 and the tree id at 8.
        BigIntegerType.INSTANCE.nullSafeSet(st,a11,index,session);
        BigIntegerType.INSTANCE.nullSafeSet(st,a21, index + 1, session);
        YesNoType.INSTANCE.nullSafeSet(st,detached,index + 2,session);
        StringType.INSTANCE.nullSafeSet(st, treeId, index + 3, session);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        LinkMatrixSearch linkMatrixSearch = (LinkMatrixSearch)value;
        // A null value is copied as null; otherwise a clone is returned, so Hibernate's snapshot
        // never shares state with the live object.
        if (linkMatrixSearch == null)
            return null;
        return linkMatrixSearch.clone();
    }

    @Override
    public boolean isMutable() {
        // Marked mutable, so Hibernate keeps deepCopy snapshots to detect changes made inside the
        // search object.
        return true;
    }

    @Override
    public Serializable disassemble(Object value, SharedSessionContractImplementor session) throws HibernateException {
        // The cached form is a clone of the search itself, cast to Serializable.
        return (Serializable) deepCopy(value);
    }

    @Override
    public Object assemble(Serializable cached, SharedSessionContractImplementor session, Object owner) throws HibernateException {
        return deepCopy(cached);
    }

    @Override
    public Object replace(Object original, Object target, SharedSessionContractImplementor session, Object owner) throws HibernateException {
        // Merging replaces the target with a clone of the original rather than copying values into
        // the target.
        return deepCopy(original);
    }
}
