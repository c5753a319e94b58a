/*
 * Holds a row's database id in _dbId, read and written through a plain getter and setter.
 */
package com.alibaba.mobileim.lib.model.datamodel;

public class DataBaseModel {
    
    protected int _dbId;
    
    public DataBaseModel() {
    
    }
    
    public int getDbId() {
        return _dbId;
    }
    
    public void setDbId(int dbId) {
        _dbId = dbId;
    }
}
