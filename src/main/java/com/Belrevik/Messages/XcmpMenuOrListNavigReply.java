/*
 * Parses the menu or list navigation reply. The annotated header fields are read first, and then a
 * run of variable-sized items follows, where each item's own declared structure size gives the
 * step to the next one. The header's item count is capped by the bytes left. Items are read until
 * the count, the buffer end or a non-positive size stops the loop, and the array is then trimmed
 * to the items actually read.
 */
package com.Belrevik.Messages;

import java.util.Arrays;

import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.ResultCodes;
import com.Pelletro.Enums.ByteOrder;
import com.Pelletro.Serialization.MemorySerialization;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;

@XcmpOpcode(Opcode=com.Belrevik.Enum.XcmpOpcode.NAVREP)
public class XcmpMenuOrListNavigReply extends XcmpMessage {
	
	@StructField(Order=2)
	ResultCodes Result = ResultCodes.Failure;
	@StructField(Order=3)
	DispTxtFunction Function = DispTxtFunction.Update;
	@StructField(Order=4)
	DisplayMode displayMode =  DisplayMode.Menu;
	@StructField(Order=5)
	short NumberOfItems = 0;
	
	/**
	 * Empty by default; Read replaces it only when the header reports items and bytes remain.
	 */
	@StructField(Order=6)
	XcmpItemID[] ItemID = new XcmpItemID[0];
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=2)
	public ResultCodes getResult() {
		return Result;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=2)
	public void setResult(ResultCodes value) {
		Result = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=3)
	public DispTxtFunction getDispTxtFunction() {
		return Function;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=3)
	public void setDispTxtFunction(DispTxtFunction value) {
		Function = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=4)
	public DisplayMode getDisplayMode() {
		return displayMode;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=4)
	public void setDisplayMode(DisplayMode value) {
		displayMode = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=5)
	public short getNumberOfItems() {
		return NumberOfItems;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=5)
	public void setNumberOfItems(short value) {
		NumberOfItems = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=6)
	public XcmpItemID[] getXcmpItemID() {
		return ItemID;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=6)
	public void setXcmpItemID(XcmpItemID[] value) {
		ItemID = value;
	}
	
	public XcmpMenuOrListNavigReply()
	{
		opcode = com.Belrevik.Enum.XcmpOpcode.NAVREP.code;
	}
	
	/**
	 * Applies the same defaults as the no-argument constructor.
	 */
	public XcmpMenuOrListNavigReply(byte[] buffer)
	{
		this();
	}
	
	@Override
	public short getLength() {
		// Counts array entries, not item bytes: three items give 5 + 2 + 3 = 10, and an empty or
		// null array gives 7.
		return (short) (5 + 2 + (ItemID == null ? 0 : ItemID.length));
	}
	
	@Override
    public void Read(byte[] buffer)
    {
        int offset = MemorySerialization.Read(this, buffer, 0, ByteOrder.BigEndian, true);
        
        // When NumberOfItems is zero or negative, or nothing follows the header, ItemID keeps its
        // previous contents.
        if (NumberOfItems > 0 && buffer.length > offset) {
			
        	// The remaining byte count limits the array size: 50 items announced with 20 bytes
        	// left allocates 20 slots.
        	int count = Math.min(NumberOfItems, buffer.length - offset);
        	ItemID = new XcmpItemID[count];
        	int read = 0;
        	
        	for(int i=0;i<count;i++) {
        		// Checked on each pass, because the previous item's size may have moved offset to
        		// or past the end of the buffer.
        		if (offset < 0 || offset >= buffer.length)
        			break;
        		ItemID[i] = new XcmpItemID();
        		ItemID[i].setText("");
        		// The offset this call returns is not used; the next position comes from the
        		// item's declared size.
        		MemorySerialization.Read(ItemID[i], buffer, offset, ByteOrder.BigEndian, true);
        		// An item is counted before its size is checked, so an item with size 0 is kept
        		// even though the loop then stops.
        		read++;
        		// each item carries its own structure size
        		short size = ItemID[i].getLength();
        		// A size of zero or less would leave offset where it is or move it back, so
        		// reading stops instead.
        		if (size <= 0)
        			break;
        		offset += size;
        	}
        	
        	// Drops unused slots: with 20 allocated and 4 read, a 4-element array remains.
        	if (read < count)
        		ItemID = Arrays.copyOf(ItemID, read);
        }
    }
}
