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

/**
 * This class simplifies data access for multiple metadata fields
 * by organizing them into a map. In addition, consolidated data
 * access methods further simplify data access.
 */
public class MetadataFieldsDataMap
{
    /**
     * Each map and list stays null until a field of its kind is added, and the getters turn null
     * into an empty collection.
     */
    private Map<String, List<MetadataField>> _scalarTableNameToFieldListMap;
    private Map<String, List<MetadataTableField>> _tabularTableNameToFieldListMap;
    private Map<TeamsIdentifier, List<MetadataField>> _externalDatasourceIdToFieldListMap;
    private List<MetadataField> _scalarFieldList;
    private List<MetadataTableField> _tabularFieldList;

    /**
     * Create a new MetadataFieldDataMap.
     * @param fields - the fields to store in the data map
     */
    public MetadataFieldsDataMap(MetadataField[] fields)
    {
        // The fields array must not be null, and no element may be null, since each is
        // dereferenced.
        addMetadataFields(fields);
    }

    /**
     * Add metadata fields to the data map.
     * @param fields - the fields to add to the data map
     */
    public void addMetadataFields(MetadataField[] fields)
    {
        // The three branches exclude one another, so a field flagged both external and tabular is
        // filed only in the external map.
        for(int i=0; i<fields.length; i++)
        {
            MetadataField field = fields[i];
            if(field.isExternal())
            {
                if(_externalDatasourceIdToFieldListMap == null)
                {
                    _externalDatasourceIdToFieldListMap = new HashMap<TeamsIdentifier, List<MetadataField>>();
                }
                // External fields go into the per-datasource map only and never into the scalar or
                // tabular lists.
                addToExternalMap(field.getExternalDatasourceId(), fields[i]);
            }
            else if(field.isTabular())
            {
                if(_tabularTableNameToFieldListMap == null)
                {
                    _tabularTableNameToFieldListMap = new HashMap<String, List<MetadataTableField>>();
                }
                // A tabular field must be a MetadataTableField, or this cast throws
                // ClassCastException.
                addToTabularMap(field.getTableName(), (MetadataTableField)fields[i]);
                if(_tabularFieldList == null)
                {
                    _tabularFieldList = new ArrayList<MetadataTableField>();
                }
                // Fields are appended in array order, and adding the same field twice stores it
                // twice.
                _tabularFieldList.add((MetadataTableField)fields[i]);
            }
            else
            {
                if(_scalarTableNameToFieldListMap == null)
                {
                    _scalarTableNameToFieldListMap = new HashMap<String, List<MetadataField>>();
                }
                // A null table name becomes a key of its own, since HashMap accepts null keys.
                addToScalarMap(field.getTableName(), fields[i]);
                if(_scalarFieldList == null)
                {
                    _scalarFieldList = new ArrayList<MetadataField>();
                }
                _scalarFieldList.add(fields[i]);
            }
        }
    }

    /**
     * Add a scalar field to the scalar data map.
     * @param key - the table name to store as a key
     * @param value - the value to add to the collection associated
     * with the key
     */
    private void addToScalarMap(String key, MetadataField value)
    {
        // The list for a key is created on its first field, so every stored key has at least one
        // entry.
        List<MetadataField> list = _scalarTableNameToFieldListMap.get(key);
        if(list == null)
        {
            list = new ArrayList<MetadataField>();
            _scalarTableNameToFieldListMap.put(key, list);
        }
        list.add(value);
    }

    /**
     * Add an external field to the external data map.
     * @param key - the data source to store as a key
     * @param value - the value to add to the collection associated
     * with the key
     */
    private void addToExternalMap(TeamsIdentifier key, MetadataField value)
    {
        List<MetadataField> list = _externalDatasourceIdToFieldListMap.get(key);
        if(list == null)
        {
            list = new ArrayList<MetadataField>();
            _externalDatasourceIdToFieldListMap.put(key, list);
        }
        list.add(value);
    }

    /**
     * Add an tabular field to the tabular data map.
     * @param key - the table to store as a key
     * @param value - the value to add to the collection associated
     * with the key
     */
    private void addToTabularMap(String key, MetadataTableField value)
    {
        List<MetadataTableField> list = _tabularTableNameToFieldListMap.get(key);
        if(list == null)
        {
            list = new ArrayList<MetadataTableField>();
            _tabularTableNameToFieldListMap.put(key, list);
        }
        list.add(value);
    }

    /**
     * Retrieve all the scalar fields in the data map as a list
     * @return a list containing only the scalar fields
     */
    public List<MetadataField> getAllScalarFields()
    {
        if(_scalarFieldList == null)
        {
            return Collections.emptyList();
        }
        // This returns the live internal list, so changes made by the caller show up in this map.
        return _scalarFieldList;
    }

    /**
     * Retrieve all the tabular fields in the data map as a list
     * @return a list containing only the tabular fields
     */
    public List<MetadataTableField> getAllTableFields()
    {
        if(_tabularFieldList == null)
        {
            return Collections.emptyList();
        }
        return _tabularFieldList;
    }

    /**
     * Get a set of the unique metadata scalar tables.
     * @return the set of unique tables in the data map
     */
    public Set<String> getScalarTableNames()
    {
        if(_scalarTableNameToFieldListMap == null)
        {
            return Collections.emptySet();
        }
        // The key set is backed by the map, so fields added later appear in a set already handed
        // out.
        return _scalarTableNameToFieldListMap.keySet();
    }

    /**
     * Get a set of the unique metadata tabular tables.
     * @return the set of unique tables in the data map
     */
    public Set<String> getTabularTableNames()
    {
        if(_tabularTableNameToFieldListMap == null)
        {
            return Collections.emptySet();
        }
        return _tabularTableNameToFieldListMap.keySet();
    }

    /**
     * Get a set of the unique external data source ids.
     * @return the set of unique data source ids in the data map
     */
    public Set<TeamsIdentifier> getExternalDatasourceIds()
    {
        if(_externalDatasourceIdToFieldListMap == null)
        {
            return Collections.emptySet();
        }
        return _externalDatasourceIdToFieldListMap.keySet();
    }

    /**
     * Break a collection of metadata fields into a list contain only
     * the scalar fields in a particular table.
     * @param tableName - the name of the table whose fields are to be retrieved
     * @return a list containing all the scalar fields in the table
     */
    public List<MetadataField> getScalarFieldsForTable(String tableName)
    {
        if(_scalarTableNameToFieldListMap == null)
        {
            return Collections.emptyList();
        }
        // Returns null, not an empty list, when fields exist but none belong to this table.
        return _scalarTableNameToFieldListMap.get(tableName);
    }

    /**
     * Break a collection of metadata fields into a list contain only
     * the tabular fields in a particular table.
     * @param tableName - the name of the table whose fields are to be retrieved
     * @return a list containing all the tabular fields in the table
     */
    public List<MetadataTableField> getTabularFieldsForTable(String tableName)
    {
        if(_tabularTableNameToFieldListMap == null)
        {
            return Collections.emptyList();
        }
        // Returns null for an unknown table once any tabular field has been added.
        return _tabularTableNameToFieldListMap.get(tableName);
    }

    /**
     * Break a collection of metadata fields into a list contain only
     * the external fields in a particular data source.
     * @param id - the id of the external data source
     * @return a list containing all the external fields in the data source
     */
    public List<MetadataField> getFieldsForExternalDatasourceId(TeamsIdentifier id)
    {
        if(_externalDatasourceIdToFieldListMap == null)
        {
            return Collections.emptyList();
        }
        // Returns null for an unknown datasource id once any external field has been added.
        return  _externalDatasourceIdToFieldListMap.get(id);
    }
}
