/*
 * Builds, parses and serializes a channel/zone select request. The request carries a one-byte
 * select function followed by a zone number and a channel number of two bytes each. The annotated
 * fields and getter/setter pairs link each value to a field number for the annotation-driven
 * serialization. renderParameters writes the parameter bytes directly and zeroes any number the
 * chosen function does not use. The byte-array constructor reads the same layout from offset 16 of
 * a received frame.
 */
package com.Belrevik.Messages;

import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;
import com.motorola.ConverterBinaryBE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Channel Zone Select Request: 040Dh
 *
 * The purpose of this message is to navigate through or to select any channel
 * or zone. The actual channels or zones available are programmed into the radio.
 *
 * Parameters: SelectFunction (1 byte), ZoneNum (2 bytes), ChannelNum (2 bytes)
 */


@XcmpOpcode(Opcode = com.Belrevik.Enum.XcmpOpcode.CHZNSELREQ)
public class ChannelZoneSelectRequestMessage extends XcmpMessage {

    /**
     * StructField orders 2, 3 and 4 fix the serialization order of function, zone and channel,
     * matching the FieldNumber values on their accessors.
     */
    @StructField(Order = 2)
    public byte m_selectFunction;

    @StructField(Order = 3)
    public short m_zoneNumber;

    @StructField(Order = 4)
    public short m_channelNumber;

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public byte GetSelectFunc() {
        return m_selectFunction;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public short GetZoneNumber() {
        return m_zoneNumber;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 4)
    public short GetChannelNumber() {
        return m_channelNumber;
    }


    /**
     * Creates an outgoing request with zone and channel at 0, so a query function needs no further
     * setup. Set and step functions need the matching setter called before rendering.
     */
    public ChannelZoneSelectRequestMessage(byte selectFunction) {
        super(com.Belrevik.Enum.XcmpOpcode.CHZNSELREQ.code);
        this.m_selectFunction = selectFunction;
        m_zoneNumber = 0;
        m_channelNumber = 0;
    }

    /**
     * Reads a received frame: function at byte 16, then the big-endian zone at 17–18 and the
     * channel at 19–20.
     */
    public ChannelZoneSelectRequestMessage(byte[] rawBytes) {
        super (rawBytes);
        this.m_selectFunction = rawBytes[16];
        this.m_zoneNumber = ConverterBinaryBE.ReadInt16(rawBytes, 17);
        this.m_channelNumber = ConverterBinaryBE.ReadInt16(rawBytes, 19);
    }

    public byte getSelectFunction() {
        return m_selectFunction;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void setSelectFunction(byte selectFunction) {
        this.m_selectFunction = selectFunction;
    }

    public short getZoneNumber() {
        return m_zoneNumber;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 3)
    public void setZoneNumber(short zoneNumber) {
        this.m_zoneNumber = zoneNumber;
    }

    public short getChannelNumber() {
        return m_channelNumber;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 4)
    public void setChannelNumber(short channelNumber) {
        this.m_channelNumber = channelNumber;
    }

    /**
     * Fixed at 7, which is 2 more than the 5 parameter bytes (1 function + 2 zone + 2 channel).
     * The other requests add the same extra 2 to their parameter sizes. The value can stay
     * constant because renderParameters writes both numbers for every function.
     */
    @Override
    public short getLength() {
        return 7;
    }

    /**
     * Appends function, zone and channel, which always adds 5 bytes. It returns the whole stream
     * contents, including anything the stream already held before the call.
     */
    public byte[] renderParameters(ByteArrayOutputStream data) throws IOException {
        data.write(m_selectFunction);

        // The zone number is sent only for QueryChannelCount, SetChannelZone, SetZone and the two
        // zone step functions. For example, SetChannel with zone 3 set still writes the zone as
        // 0x0000.
        if(m_selectFunction ==  ChannelZoneSelectFunctions.QueryChannelCount ||
                m_selectFunction ==  ChannelZoneSelectFunctions.SetChannelZone ||
                m_selectFunction ==  ChannelZoneSelectFunctions.SetZone ||
                m_selectFunction ==  ChannelZoneSelectFunctions.IncrementZone ||
                m_selectFunction ==  ChannelZoneSelectFunctions.DecrementZone){
            ConverterBinaryBE.WriteInt16(data, m_zoneNumber);
        }
        else{
            ConverterBinaryBE.WriteInt16(data, (short) 0);
        }
        // The channel number is sent only for the channel step functions, SetChannelZone and
        // SetChannel. QueryChannelZone, for example, writes 0 for both numbers.
        if(m_selectFunction ==  ChannelZoneSelectFunctions.IncrementChannel ||
                m_selectFunction ==  ChannelZoneSelectFunctions.DecrementChannel ||
                m_selectFunction ==  ChannelZoneSelectFunctions.SetChannelZone ||
                m_selectFunction ==  ChannelZoneSelectFunctions.SetChannel){
            ConverterBinaryBE.WriteInt16(data, m_channelNumber);
        }
        else{
            ConverterBinaryBE.WriteInt16(data, (short) 0);
        }

        return data.toByteArray();
    }

    /**
     * Text dump for logs that shows the function by name through
     * ChannelZoneSelectFunctions.getName.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("SelectFunction: " + ChannelZoneSelectFunctions.getName(m_selectFunction) + "\n");
        sb.append("ZoneNumber: " + m_zoneNumber + "\n");
        sb.append("ChannelNumber: " + m_channelNumber + "\n");
        return sb.toString();
    }
}
