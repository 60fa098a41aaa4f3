/*
 * Sorts an array of metadata fields into buckets so callers can look fields up by storage table or
 * by external datasource. Each field goes to exactly one primary bucket, tested in order: external
 * (keyed by datasource id), then tabular (keyed by table name), otherwise scalar (keyed by table
 * name). Scalar fields that are multilingual are also added to a second map keyed by their
 * multilingual table name. Every collection is created lazily on first use, and the getters turn a
 * never-created collection into an empty list or set. addMetadataFields may be called again after
 * construction to append more fields to the same buckets.
 */
package com.eldanex.server.metadata;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataFieldsDataMap
{
    /**
     * Maps each scalar table name to its fields in insertion order; stays null until the first
     * scalar field arrives.
     */
    private Map<String, List<MetadataField>>           _scalarTableNameToFieldListMap;
    private Map<String, List<MetadataField>>           _scalarMultilingualTableNameToFieldListMap;
    private Map<String, List<MetadataTableField>>      _tabularTableNameToFieldListMap;
    /**
     * External fields are kept only in this map, keyed by datasource id, and never appear in any
     * of the flat lists below.
     */
    private Map<TeamsIdentifier, List<MetadataField>> _externalDatasourceIdToFieldListMap;
    /**
     * Holds all scalar fields in insertion order, including the multilingual ones that also appear
     * in _scalarMultilingualFieldList.
     */
    private List<MetadataField>                         _scalarFieldList;
    private List<MetadataField>                         _scalarMultilingualFieldList;
    private List<MetadataTableField>                   _tabularFieldList;

    /**
     * Used to create the map
     * @param fields
     */
    public MetadataFieldsDataMap(MetadataField[] fields)
    {
        addMetadataFields(fields);
    }
   
    /**
     * The array and its entries must be non-null. Because of the order of checks, a field that is
     * both external and tabular is filed only as external. Duplicates are not detected, so the
     * same field added twice appears twice in each list. Example: A scalar in T1, B scalar
     * multilingual in T1 with multilingual table T1_ML, C tabular in TT, and D external with id X
     * give scalar T1 -> [A, B], multilingual T1_ML -> [B], tabular TT -> [C], and external X ->
     * [D].
     */
    public void addMetadataFields(MetadataField[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            MetadataField f = fields[i];
            if (f.isExternal())
            {
                if (_externalDatasourceIdToFieldListMap == null)
                {
                    _externalDatasourceIdToFieldListMap = new HashMap<TeamsIdentifier, List<MetadataField>>();
                }
                addToExternalMap(f.getExternalDatasourceId(), fields[i]);
            }
            else if (f.isTabular())
            {
                if (_tabularTableNameToFieldListMap == null)
                {
                    _tabularTableNameToFieldListMap = new HashMap<String, List<MetadataTableField>>();
                }
                // A field reporting isTabular must be a MetadataTableField, otherwise this cast
                // throws ClassCastException.
                addToTabularMap(f.getTableName(), (MetadataTableField) fields[i]);
                if (_tabularFieldList == null)
                {
                    _tabularFieldList = new ArrayList<MetadataTableField>();
                }
                _tabularFieldList.add((MetadataTableField) fields[i]);
            }
            else
            {
                if (_scalarTableNameToFieldListMap == null)
                {
                    _scalarTableNameToFieldListMap = new HashMap<String, List<MetadataField>>();
                }
                addToScalarMap(f.getTableName(), fields[i]);
                if (_scalarFieldList == null)
                {
                    _scalarFieldList = new ArrayList<MetadataField>();
                }
                _scalarFieldList.add(fields[i]);
                if (f.isMultilingual())
                {
                    if (_scalarMultilingualTableNameToFieldListMap == null)
                    {
                        _scalarMultilingualTableNameToFieldListMap = new HashMap<String, List<MetadataField>>();
                    }
                    addToScalarMultilingualMap(f.getMultilingualTableName(), fields[i]);
                    if (_scalarMultilingualFieldList == null)
                    {
                        _scalarMultilingualFieldList = new ArrayList<MetadataField>();
                    }
                    _scalarMultilingualFieldList.add(fields[i]);
                }
            }
        }
    }

    /**
     * All four addTo helpers share one pattern: fetch the list for the key, create and store an
     * empty one the first time the key is seen, then append. The caller must have created the map
     * first.
     */
    private void addToScalarMap(String key, MetadataField value)
    {
        List<MetadataField> l = _scalarTableNameToFieldListMap.get(key);
        if (l == null)
        {
            l = new ArrayList<MetadataField>();
            _scalarTableNameToFieldListMap.put(key, l);
        }
        l.add(value);
    }

    private void addToScalarMultilingualMap(String key, MetadataField value)
    {
        List<MetadataField> l = _scalarMultilingualTableNameToFieldListMap.get(key);
        if (l == null)
        {
            l = new ArrayList<MetadataField>();
            _scalarMultilingualTableNameToFieldListMap.put(key, l);
        }
        l.add(value);
    }

    private void addToExternalMap(TeamsIdentifier key, MetadataField value)
    {
        List<MetadataField> l = _externalDatasourceIdToFieldListMap.get(key);
        if (l == null)
        {
            l = new ArrayList<MetadataField>();
            _externalDatasourceIdToFieldListMap.put(key, l);
        }
        l.add(value);
    }

    private void addToTabularMap(String key, MetadataTableField value)
    {
        List<MetadataTableField> l = _tabularTableNameToFieldListMap.get(key);
        if (l == null)
        {
            l = new ArrayList<MetadataTableField>();
            _tabularTableNameToFieldListMap.put(key, l);
        }
        l.add(value);
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object's contents;
     * the empty fallback is the shared immutable Collections.EMPTY_LIST, which rejects additions.
     */
    public List<MetadataField> getAllScalarFields()
    {
        if (_scalarFieldList == null)
        {
            return Collections.EMPTY_LIST;
        }
        return _scalarFieldList;
    }
    
    public List<MetadataField> getAllScalarMultilingualFields()
    {
        if (_scalarMultilingualFieldList == null)
        {
            return Collections.EMPTY_LIST;
        }
        return _scalarMultilingualFieldList;
    }

    public List<MetadataTableField> getAllTableFields()
    {
        if (_tabularFieldList == null)
        {
            return Collections.EMPTY_LIST;
        }
        return _tabularFieldList;
    }

    public Set<String> getScalarTableNames()
    {
        if (_scalarTableNameToFieldListMap == null)
        {
            return Collections.EMPTY_SET;
        }
        // The key set is a live view backed by the map, so fields added by later addMetadataFields
        // calls show up in it.
        return _scalarTableNameToFieldListMap.keySet();
    }
    
    public Set<String> getScalarMultilingualTableNames()
    {
        if (_scalarMultilingualTableNameToFieldListMap == null)
        {
            return Collections.EMPTY_SET;
        }
        return _scalarMultilingualTableNameToFieldListMap.keySet();
    }

    public Set<String> getTabularTableNames()
    {
        if (_tabularTableNameToFieldListMap == null)
        {
            return Collections.EMPTY_SET;
        }
        return _tabularTableNameToFieldListMap.keySet();
    }

    public Set<TeamsIdentifier> getExternalDatasourceIds()
    {
        if (_externalDatasourceIdToFieldListMap == null)
        {
            return Collections.EMPTY_SET;
        }
        return _externalDatasourceIdToFieldListMap.keySet();
    }

    /**
     * Returns an empty list only when no scalar field was ever added; once the map exists, an
     * unknown table name returns null, so callers must check for null.
     */
    public List<MetadataField> getScalarFieldsForTable(String tableName)
    {
        if (_scalarTableNameToFieldListMap == null)
        {
            return Collections.EMPTY_LIST;
        }
        return _scalarTableNameToFieldListMap.get(tableName);
    }

    public List<MetadataField> getScalarMultilingualFieldsForTable(String tableName)
    {
        if (_scalarMultilingualTableNameToFieldListMap == null)
        {
            return Collections.EMPTY_LIST;
        }
        return _scalarMultilingualTableNameToFieldListMap.get(tableName);
    }
    
    /**
     * Same rule as the scalar lookup: an empty list before any tabular field exists, and null
     * afterwards for a table name that is not present.
     */
    public List<MetadataTableField> getTabularFieldsForTable(String tableName)
    {
        if (_tabularTableNameToFieldListMap == null)
        {
            return Collections.EMPTY_LIST;
        }
        return _tabularTableNameToFieldListMap.get(tableName);
    }

    /**
     * Same rule again: an empty list when no external field was ever added, and null for an
     * unknown datasource id once the map exists.
     */
    public List<MetadataField> getFieldsForExternalDatasourceId(TeamsIdentifier id)
    {
        if (_externalDatasourceIdToFieldListMap == null)
        {
            return Collections.EMPTY_LIST;
        }
        return _externalDatasourceIdToFieldListMap.get(id);
    }
}
