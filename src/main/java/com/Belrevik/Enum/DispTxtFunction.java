/*
 * Display text operations Update, Query and Close, with byte codes 0, 1 and 2.
 */
package com.Belrevik.Enum;

public enum DispTxtFunction {
    Update(0x00),
    Query(0x01),
    Close(0x02);

    public byte code = 0x00;

    DispTxtFunction(int code){
        this.code  = (byte)code;
    }
}
