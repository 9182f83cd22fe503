/*
 * Models the device-init status message: two ordered fields plus an optional status-info object,
 * with defaults that make a new instance ready to send. Each @StructField Order matches the
 * FieldNumber on its accessors, and getLength adds the status info's own length when one is
 * attached.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.DeviceInitType;
import com.Belrevik.XcmpDeviceStatusInfo;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;

@XcmpOpcode(Opcode=com.Belrevik.Enum.XcmpOpcode.DEVINITSTS)
public class XcmpDevInitStatus extends XcmpMessage {

	@StructField(Order=2)
	int XcmpVer = -1;
	@StructField(Order=3)
	DeviceInitType DevInitType;
	
	XcmpDeviceStatusInfo DeviceStatusInfo;
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=2)
	public int getXcmpVer() {
		return XcmpVer;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=2)
	public void setXcmpVer(int value) {
		XcmpVer = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=3)
	public DeviceInitType getDevInitType() {
		return DevInitType;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=3)
	public void setDevInitType(DeviceInitType value) {
		DevInitType = value;
	}
	
	public XcmpDeviceStatusInfo getDeviceStatusInfo() {
		return DeviceStatusInfo;
	}
	public void setDeviceStatusInfo(XcmpDeviceStatusInfo value) {
		DeviceStatusInfo = value;
	}
	
	public XcmpDevInitStatus()
	{
		opcode = com.Belrevik.Enum.XcmpOpcode.DEVINITSTS.code;
		// This overrides the field initializer of -1, so every instance starts at version 2.
		XcmpVer = 2;
		DevInitType = DeviceInitType.DeviceInitStatus;
	}
	
	@Override
	public short getLength() {
		// With no status info the length is 5 + 0 + 2 = 7; a status info reporting 10 gives 17.
		return (short) (5 + (DeviceStatusInfo == null? 0 : DeviceStatusInfo.getLength()) + 2);
	}
	
	/**
	 * Applies the same defaults as the no-argument constructor.
	 */
	public XcmpDevInitStatus(byte[] buffer)
	{
		this();
	}
}
