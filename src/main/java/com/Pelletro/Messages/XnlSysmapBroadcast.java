/*
 * Parses an XNL sysmap broadcast: the base constructor decodes the header and payload, then a
 * count read at offset 14 and five-byte SysmapDevice entries from offset 16 fill the device array.
 * The count is clamped to the entries that fit, so a short or truncated input yields fewer devices
 * instead of reading past the end.
 */
package com.Pelletro.Messages;

import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.motorola.ConverterBinaryBE;
import com.motorola.SysmapDevice;

public class XnlSysmapBroadcast extends XnlMessage {
    /**
     * The byte-array constructor leaves this at 0; only SetSizeOfSysmapArray changes it.
     */
    @StructField(Order = 9)
    private short _sizeOfSysmapArray;
    @StructField(Order = 10)
    SysmapDevice[] _sysmapArray;

    public  XnlSysmapBroadcast()
    {

    }
    public XnlSysmapBroadcast(byte[] payload)
    {
        super(payload);
        int sysmapArraySize = payload.length >= 16 ? ConverterBinaryBE.ReadInt16(payload, 14) : 0;
        // Example: a 31-byte input fits (31 - 16) / 5 = 3 entries, so a declared count of 4 yields
        // 3 devices, and a negative count becomes 0.
        int maxEntries = Math.max(0, (payload.length - 16) / 5);
        sysmapArraySize = Math.max(0, Math.min(sysmapArraySize, maxEntries));
        _sysmapArray = new SysmapDevice[sysmapArraySize];
        for (int i = 0; i < sysmapArraySize; i++) {
            _sysmapArray[i] = new SysmapDevice(payload, 16+ i * 5);
        }
    }



    @Property(Type = PropertyType.Getter)
    @PropertyField( FieldNumber = 9)
    public short GetSizeOfSysmapArray() {
        return _sizeOfSysmapArray;
    }

    /**
     * Replaces the array with value freshly built default devices; a negative value makes the
     * allocation throw.
     */
    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 9)
    public void SetSizeOfSysmapArray(short value) {
        _sizeOfSysmapArray = value;
        _sysmapArray = new SysmapDevice[value];
        for (int i = 0; i < _sysmapArray.length; i++)
            _sysmapArray[i] = new SysmapDevice();
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 10)
    public SysmapDevice[] GetSysmapArray() {
        return _sysmapArray;
    }
    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 10)
    public void SetSysmapArray(SysmapDevice[] value) {
        _sysmapArray = value;
    }


}
