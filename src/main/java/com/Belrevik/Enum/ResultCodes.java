/*
 * Result codes 0x00 to 0x07, where each code equals the constant's ordinal, so Success is 0.
 */
package com.Belrevik.Enum;

public enum ResultCodes {
    Success(0x00),
    Failure(0x01),
    IncorrectMode(0x02),
    OpcodeNotSupported(0x03),
    InvalidParameter(0x04),
    ReplyTooBig(0x05),
    SecurityLocked(0x06),
    FunctionNotAvailable(0x07);

    public byte code = 0x00;
    ResultCodes(int code){
        this.code  = (byte)code;
    }
}
