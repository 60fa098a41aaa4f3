/*
 * Holds a column's datatype name and integer precision as a mutable pair, set by the constructor
 * and changeable through setters.
 */
package com.eldanex.server.metadata.admin;

public class LookupDomainTableColumnAttributes
{
    private String _datatype;
    /**
     * Stored as given, with no range check, so zero or negative values pass through.
     */
    private int _precision;
    
    public LookupDomainTableColumnAttributes(String datatype, int precision)
    {
        _datatype = datatype;
        _precision = precision;
    }

    public String getDatatype()
    {
        return _datatype;
    }

    public void setDatatype(String datatype)
    {
        this._datatype = datatype;
    }

    public int getPrecision()
    {
        return _precision;
    }

    public void setPrecision(int precision)
    {
        this._precision = precision;
    }
}
