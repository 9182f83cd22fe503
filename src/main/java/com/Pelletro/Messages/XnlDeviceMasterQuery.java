/*
 * Payload-free message whose constructor only sets the master-query opcode 0x03 on the base
 * defaults.
 */
package com.Pelletro.Messages;

import com.Pelletro.Enums.XnlOpcode;

public class XnlDeviceMasterQuery extends XnlMessage {

    public XnlDeviceMasterQuery() {
        super();
        this.SetOpcode((short)XnlOpcode.XnlDeviceMasterQuery.code);
    }
}
