/*
 * A plain data holder whose public fields the packing code reads and writes directly.
 */
package com.alibaba.mobileim.channel.itf;

import java.util.ArrayList;

/**
 * Type tag of one packed field: the base type (PackData.FT_*), the length prefix mode of strings
 * and vectors, and the key/value or element types of maps and vectors.
 */
public class FieldType {
    public byte baseType_;
    public int packMode_;
    /**
     * Null until assigned, because the constructor creates no list.
     */
    public ArrayList<FieldType> subType_;

    public FieldType() {
    }
}
