package com.Belrevik.Messages;

import com.Belrevik.Enum.ToneControlFunction;
import com.Belrevik.Enum.ToneIdentifier;
import com.Belrevik.Enum.ToneVolumeControl;

public class XcmpToneControlRequest extends XcmpMessage{


    public ToneControlFunction Function;

    public ToneIdentifier Identifier;

    public ToneVolumeControl Volume;

    /**
     * Sets the TONECTRLREQ opcode. Function, Identifier and Volume stay null until they are
     * assigned.
     */
    public XcmpToneControlRequest(){
        this.opcode = com.Belrevik.Enum.XcmpOpcode.TONECTRLREQ.code;
    }

    public XcmpToneControlRequest(ToneControlFunction function, ToneIdentifier identifier, ToneVolumeControl volume)
    {
        this.Function = function;
        this.Identifier = identifier;
        this.Volume = volume;
    }

    /**
     * Fixed at 12 whatever the fields hold.
     */
    public  short getLength() {
        return 12;
    }

}
