/*
 * Holds one menu or list item: its structure size, entry id and text, each tied to an ordered
 * field and matching accessors. getLength returns the structure size as stored, not a size
 * computed from the text, and XcmpMenuOrListNavigReply uses it to step to the next item.
 */
package com.Belrevik.Messages;

import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class XcmpItemID {

	@StructField(Order=1)
    short ItemStructureSize = 0;
    @StructField(Order=2)
    short EntryID = 0;

    @StructField(Order=3)
    String Text = "";
    
    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 1)
    public short getItemStructureSize() {
    	return ItemStructureSize;
    }
    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 1)
    public void setItemStructureSize(short value) {
    	ItemStructureSize = value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public short getEntryID() {
    	return EntryID;
    }
    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void setEntryID(short value) {
    	EntryID = value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public String getText() {
    	return Text;
    }
    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 3)
    public void setText(String value) {
    	Text = value;
    }
    
    /**
     * Package-private; a stored size of zero or less makes XcmpMenuOrListNavigReply stop reading
     * further items.
     */
    short getLength()
    {
        return ItemStructureSize; 
    }
}
