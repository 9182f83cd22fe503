/*
 * Holds the data field of a display text request: four enum attributes (region, timed display,
 * class, encoding), a text byte count and the text bytes, each with a default. Read and Write use
 * MemorySerialization in big-endian order for the fixed fields. They then handle the text bytes
 * separately, at the offset where the fixed part ends. getLength gives the byte size as 7 for the
 * fixed part plus the text length. Accessors tagged with field numbers 5 to 10 pair with the
 * StructField orders of the same numbers.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.CharacterEncodingTypeDataField;
import com.Belrevik.Enum.ClassDataField;
import com.Belrevik.Enum.DisplayRegionDataField;
import com.Belrevik.Enum.DisplayTimedDataField;
import com.Pelletro.Enums.ByteOrder;
import com.Pelletro.Serialization.MemorySerialization;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

import java.util.Arrays;

public class XcmpDataField {
    @StructField(Order = 5)
    DisplayRegionDataField DisplayRegion = DisplayRegionDataField.Overlay_Text;

    @StructField(Order = 6)
    DisplayTimedDataField TimedDisplay = DisplayTimedDataField.Default;

    @StructField(Order = 7)
    ClassDataField Class = ClassDataField.HomeScreen;

    @StructField(Order = 8)
    CharacterEncodingTypeDataField CharacterEncodingType = CharacterEncodingTypeDataField.ISOLatin1;

    /**
     * Write does not derive this count from DisplayText, so it must equal the text length before
     * writing. Read uses it to size the text copy.
     */
    @StructField(Order = 9)
    short NumberOfDisplayTextBytes = 0;

    /**
     * Empty by default, so getLength returns 7 and Write adds no text bytes until text is set.
     */
    @StructField(Order = 10)
    byte[] DisplayText = new byte[0];

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 5)
    public DisplayRegionDataField getDisplayRegion() { return DisplayRegion; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 5)
    public void setDisplayRegion(DisplayRegionDataField displayRegion) { this.DisplayRegion = displayRegion; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 6)
    public DisplayTimedDataField getTimedDisplay() { return TimedDisplay; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 6)
    public void setTimedDisplay(DisplayTimedDataField timedDisplay) { this.TimedDisplay = timedDisplay; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 7)
    public ClassDataField getClassDataField() { return Class; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 7)
    public void setClassDataField(ClassDataField classDataField) { this.Class = classDataField; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 8)
    public CharacterEncodingTypeDataField getCharacterEncodingType() { return CharacterEncodingType; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 8)
    public void setCharacterEncodingType(CharacterEncodingTypeDataField characterEncodingType) { this.CharacterEncodingType = characterEncodingType; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 9)
    public short getNumberOfDisplayTextBytes() { return NumberOfDisplayTextBytes; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 9)
    public void setNumberOfDisplayTextBytes(short numberOfDisplayTextBytes) { this.NumberOfDisplayTextBytes = numberOfDisplayTextBytes; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 10)
    public byte[] getDisplayText() { return DisplayText; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 10)
    public void setDisplayText(byte[] displayText) { this.DisplayText = displayText; }

    /**
     * 7 bytes for the fixed part plus the text length. For example, 5 text bytes give 12, and a
     * null text counts as 0.
     */
    public short getLength()
    {
        int sum = 7;
        sum += (DisplayText == null ? 0 : DisplayText.length);
        return (short)sum;
    }

    public void Read(byte[] source, int offset)
    {
        // The fixed fields are read first. The text is then read from the returned offset into a
        // DisplayText array of the byte count just read, and skipped when that array is null.
        int sourceOff = MemorySerialization.Read(this, source,  offset, ByteOrder.BigEndian, true);
        // copyOfRange pads with zeros if the count runs past the end of source. It throws if
        // sourceOff lies beyond the source or if the count read is negative.
        if (this.DisplayText != null)
            this.DisplayText = Arrays.copyOfRange(source, sourceOff, sourceOff + NumberOfDisplayTextBytes);
    }

    /**
     * Writes the fixed fields first, then the text bytes at the offset MemorySerialization
     * returns. The destination array therefore needs room for getLength() bytes from offset.
     */
    public void Write(byte[] destination, int offset)
    {
        int destinationOff = MemorySerialization.Write(this, destination,  offset, ByteOrder.BigEndian, true);
        if (this.DisplayText != null)
            MemorySerialization.Write(this.DisplayText, destination, destinationOff, ByteOrder.BigEndian, true);
    }
}
