/*
 * Builds the request that carries a menu or list navigation command: both constructors fix the
 * opcode to NAVREQ, and four payload fields follow the opcode inherited from XcmpMessage. The
 * StructField orders 2 to 5 match the PropertyField numbers on the getter and setter pairs, so
 * each field's position and its accessors share one number. The base class's Write and Read do the
 * byte conversion; this class only supplies the values and a fixed length.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.MenuOrListFunction;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.motorola.Console;

public class XcmpMenuOrListNavigRequest extends XcmpMessage {
    
    
    /**
     * Defaults to Exit_MenuOrList, so an instance made with the no-argument constructor carries
     * that function until setFunction changes it.
     */
    @StructField(Order = 2)
    MenuOrListFunction Function = MenuOrListFunction.Exit_MenuOrList;
    @StructField(Order = 3)
    DisplayMode displayMode = DisplayMode.List;
    @StructField(Order = 4)
    short MenuOrListID = 0;
    @StructField(Order = 5)
    short Count =0;

    public XcmpMenuOrListNavigRequest()
    {
        opcode = com.Belrevik.Enum.XcmpOpcode.NAVREQ.code;
    }

    public XcmpMenuOrListNavigRequest(MenuOrListFunction menuOrListFunction, com.Belrevik.Enum.DisplayMode displayMode, short menuOrListID, short count)
    {
        opcode = com.Belrevik.Enum.XcmpOpcode.NAVREQ.code;
        // displayMode must not be null here, since this log line reads displayMode.code before any
        // field is assigned.
        Console.WriteLine("XcmpMenuOrListNavigRequest opcode " + opcode + ";" + displayMode + ":" + displayMode.code+" current time "+ System.currentTimeMillis());

        Function = menuOrListFunction;
        this.displayMode = displayMode;
        MenuOrListID = menuOrListID;
        Count = count;
    }
    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void setFunction(MenuOrListFunction value){
        Function =  value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public MenuOrListFunction getFunction(){
        return Function;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 3)
    public void setDisplayMode(DisplayMode value){
        this.displayMode =  value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public DisplayMode getDisplayMode(){
        return displayMode;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 4)
    public void setMenuOrListID(short value){
        MenuOrListID =  value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 4)
    public short getMenuOrListID(){
        return MenuOrListID;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 5)
    public void setCount(short value){
        Count =  value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 5)
    public short getCount(){
        return Count;
    }


    /**
     * The length is a constant 8 and does not change with the field values.
     */
    @Override
    public short getLength() {
        return 8;
    }

}
