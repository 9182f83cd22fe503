package com.Belrevik;

import com.Belrevik.Enum.DeviceStatus;
import com.Belrevik.Enum.DeviceType;
import com.Belrevik.Enum.XcmpDeviceAttribute;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

/**
 * Fields are listed in StructField Order: device type, status, descriptor size, then descriptor
 * bytes as attribute/value pairs.
 */
public class XcmpDeviceStatusInfo {

    @StructField(Order = 1)
    DeviceType DevType = DeviceType.UnknownDevice;

    @StructField(Order = 2)
     DeviceStatus DevStatus ;

    @StructField(Order = 3)
     byte DeviceDescriptorStructSize = 0;

    @StructField(Order = 4)
    private byte[] DeviceDescriptor = new byte[0];

    /**
     * The constructor overrides the field defaults, so a new instance reports IPPeripheral rather
     * than UnknownDevice. DevStatus gets its only value here.
     */
    public XcmpDeviceStatusInfo(){
        this.DevType = DeviceType.IPPeripheral;
        this.DevStatus = DeviceStatus.PowerUpSuccess;
        this.DeviceDescriptor = new byte[0];
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 1)
    public DeviceType getDevType() {
        return DevType;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 1)
    public void setDevType(DeviceType devType) {
        DevType = devType;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public DeviceStatus getDevStatus() {
        return DevStatus;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void setDevStatus(DeviceStatus devStatus) {
        DevStatus = devStatus;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public byte getDeviceDescriptorStructSize() {
        // The length is narrowed to a byte, so a 130-byte descriptor reads as -126.
        return (byte)DeviceDescriptor.length;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 3)
    public void setDeviceDescriptorStructSize(byte deviceDescriptorStructSize) {
        // This replaces the descriptor with a zero-filled array of that size, dropping the old
        // pairs. A negative size throws NegativeArraySizeException.
        DeviceDescriptor = new byte[deviceDescriptorStructSize];
    }

    public int getDeviceDescriptorArrayLength(){
        // This counts attribute/value pairs, and a trailing odd byte is ignored; 5 bytes give 2
        // pairs.
        return DeviceDescriptor.length /2;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 4)
    public byte[] getDeviceDescriptor() {
        // The internal array is returned as is, so changes by the caller alter this object.
        return DeviceDescriptor;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 4)
    public void setDeviceDescriptor(byte[] deviceDescriptor) {
        // The array is stored without a copy and replaces all existing pairs.
        DeviceDescriptor = deviceDescriptor;
    }

    public int getLength(){
        // The descriptor bytes follow the four fixed bytes; three pairs (6 bytes) give 10.
        return 4 + DeviceDescriptor.length;
    }

    /*Method Adds Device Attribute and Device Descriptor to Device Descriptor byte array*/

    public void AddDeviceDescriptor(XcmpDeviceAttribute deviceAttribute, byte deviceDescriptor) {
        // Each call copies the whole array. An attribute already present is not replaced; a second
        // pair is appended.
        byte[] tempArray = new byte[DeviceDescriptor.length + 2];  //initialize a new byte array which can hold n+2 bytes to hold new data
        System.arraycopy(DeviceDescriptor, 0, tempArray, 0, DeviceDescriptor.length);    //copy elements from the current device descriptor byte array
        tempArray[DeviceDescriptor.length] = deviceAttribute.code;         //add this to the last of the device descriptor array
        tempArray[DeviceDescriptor.length + 1] = deviceDescriptor;
        DeviceDescriptor = tempArray;
    }
    /*method gets the device descriptor value for a particular Device Attribute(passed as an argument) */

    public byte GetDeviceDecriptorValue(XcmpDeviceAttribute deviceAttribute)
    {
     // Only even indexes are compared, so a value byte equal to the code never matches. When an
     // attribute was added twice, the first pair wins.
     for(int i=0; i<getDeviceDescriptorArrayLength(); i++)
        {
            if (DeviceDescriptor[i * 2] == deviceAttribute.code)
            {
                return DeviceDescriptor[i * 2 + 1];
            }
        }
            // This is also reached for an empty descriptor.
            throw new IllegalArgumentException("Attribute does not exist");
     }
}
