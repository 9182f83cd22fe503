/*
 * Builds a battery status request whose only parameter is a one-byte function, defaulting to the
 * get-status code. The enum constructor runs the no-argument one for the opcode, then stores the
 * enum's code. The annotated accessor pair exposes the function as field 2 for serialization.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.BattryLevelFunction;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

/**
 * Battery Status Request
 * This message is sent to the mobile to request battery level.
 *  Parameters: Function (1 byte)
 */

public class XcmpBatteryStatusRequest extends XcmpMessage {

    @StructField(Order = 2)
    public byte Function = BattryLevelFunction.GET_BATT_STATUS.code;

    public XcmpBatteryStatusRequest() { opcode = com.Belrevik.Enum.XcmpOpcode.BATLVLREQ.code; }

    public XcmpBatteryStatusRequest(BattryLevelFunction battryFunc) { this(); this.Function = battryFunc.code; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public byte GetFunction(){return Function;}

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void SetFunction(byte function){this.Function = function;}

    /**
     * 3 is the one function byte plus the 2 extra bytes the other requests also count.
     */
    @Override
    public short getLength() { return 3; }
}
