/*
 * Menu and list navigation functions as byte codes. The value 0x04 is skipped, and the two queries
 * 0x80 and 0x81 are stored as -128 and -127.
 */
package com.Belrevik.Enum;

public enum MenuOrListFunction {
    Enter_MenuOrList(0x01),
    Exit_MenuOrList(0x02),
    Select_Item(0x03),
    Select_Item_ID(0x05),
    Level_Up(0x06),
    Next_Item(0x07),
    Previous_Item(0x08),
    Next_Page(0x09),
    Previous_Page(0x0A),
    Query_NumberOfItems(0x80),
    Query_ListOfItems(0x81);

    public byte code = 0x00;

    MenuOrListFunction(int code){
        this.code  = (byte)code;
    }
}
