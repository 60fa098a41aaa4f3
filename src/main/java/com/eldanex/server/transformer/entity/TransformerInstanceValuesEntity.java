/*
 * Holds one transformer instance argument as an argument number and a string value, with accessors
 * and a constructor that copies both from a TransformerInstanceValue.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.transformer.TransformerInstanceValue;

/**
 * TransformerInstanceValuesEntity holds one argument value of a transformer instance.
 */
public class TransformerInstanceValuesEntity {
    private Integer _argumentNumber;
    private String _value;
    
    public TransformerInstanceValuesEntity() {
        super();
    }
    
    /**
     * Both fields are copied at construction, so later changes to the source value are not seen
     * here.
     */
    public TransformerInstanceValuesEntity(TransformerInstanceValue transformerInstanceValue) {
        this._argumentNumber = transformerInstanceValue.getArgumentNumber();
        this._value = transformerInstanceValue.getValue();
    }
    
    public String getValue() {
        return _value;
    }
    
    public void setValue(String value) {
        this._value = value;
    }

    public Integer getArgumentNumber() {
        return this._argumentNumber;
    }

    public void setArgumentNumber(Integer argumentNumber) {
        this._argumentNumber = argumentNumber;
    }
}
