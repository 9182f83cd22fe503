/*
 * Byte opcodes from 0x02 to 0x0C, one per message kind; message constructors widen code to short
 * before passing it to SetOpcode.
 */
package com.Pelletro.Enums;

public enum XnlOpcode {
    XnlMasterStatusBroadcast((byte)0x02),
    XnlDeviceMasterQuery((byte)0x03),
    XnlDeviceAuthKeyRequest((byte)0x04),
    XnlDeviceAuthKeyReply((byte)0x05),
    XnlDeviceConnRequest((byte) 0x06),
    XnlDeviceConnReply((byte) 0x07),
    XnlDeviceSysmapRequest((byte)0x08),
    XnlDeviceSysmapBrdcst((byte)0x09),
    XnlDataMsg((byte)0x0B),
    XnlDataMsgAck((byte)0x0C);

    /**
     * The initializer is always replaced by the constructor argument.
     */
    public byte code = 2;
    XnlOpcode(byte code) { this.code = code; }
}
