package com.Belrevik.Messages;

import com.Belrevik.Enum.ScreenSaverFunction;

public class XcmpScreenSaverRequest  extends XcmpMessage{

    public ScreenSaverFunction Function;


    public XcmpScreenSaverRequest()
    {
        this.opcode = com.Belrevik.Enum.XcmpOpcode.SCRNSVREQ.code;
    }

    public XcmpScreenSaverRequest(ScreenSaverFunction function)
    {
        this.Function = function;
    }

    /**
     * Fixed at 3 whatever Function holds.
     */
    public short getLength() {
        return 3;
    }
}
