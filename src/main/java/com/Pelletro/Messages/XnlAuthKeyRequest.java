/*
 * Payload-free request whose only setup is the auth-key-request opcode 0x04, applied on top of the
 * base defaults.
 */
package com.Pelletro.Messages;

import com.Pelletro.Enums.XnlOpcode;

public class XnlAuthKeyRequest extends XnlMessage {
    public XnlAuthKeyRequest() {
        super();

        this.SetOpcode((short)XnlOpcode.XnlDeviceAuthKeyRequest.code);
    }
}
