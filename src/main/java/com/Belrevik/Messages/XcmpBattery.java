/*
 * Represents a battery level reply. The no-argument constructor sets the reply opcode. The
 * byte-array constructor parses a received frame and fills function, state, charge, voltage, level
 * and condition. The string helpers map the state and condition codes to labels, and dump combines
 * everything for logging.
 */
package com.Belrevik.Messages;

import android.util.Log;

import com.Belrevik.Enum.BattryLevelFunction;
import com.motorola.ConverterBinaryBE;

public class XcmpBattery extends XcmpMessage {

    public byte Result;
    public byte Function = BattryLevelFunction.GET_BATT_STATUS.code;
    public byte State;
    public int Charge;
    public int Voltage;
    public byte Level;
    public byte Condition;
    private boolean success;



    public XcmpBattery() {
        super();
        opcode = com.Belrevik.Enum.XcmpOpcode.BATLVLR.code;
    }


    /**
     * Calls this() rather than super(rawBytes), so the opcode is the fixed reply code and the raw
     * bytes are never handed to the base class.
     */
    public XcmpBattery(byte[] rawBytes) {
        this();
        // Byte 16 is the result code. On a non-zero value every other field keeps its default.
        Result = rawBytes[16];
        if(rawBytes[16] == 0){
            success = true;

            Function = rawBytes[17];
            State = rawBytes[18];
            // Charge is one signed byte widened to int, so a byte of 0xFF reads as -1. Voltage
            // that follows is a big-endian 16-bit value at bytes 20–21.
            Charge = rawBytes[19];
            Voltage = ConverterBinaryBE.ReadInt16(rawBytes, 20);
            Level = rawBytes[22];
            Condition = rawBytes[23];

        }
        else {
            success = false;
            Log.d("TESTXCMP", "XCMP RESULT CODE wrong");
        }
    }

    public int GetBatteryCharge(){ return Charge;}

    public int GetBatteryVoltage(){ return Voltage;}


    public String getBatteryCondition(){

        // Only condition codes 0 to 2 have labels; any other value, including a negative byte,
        // gives "Battery Unknown".
        switch (Condition) {
            case 0:return "Battery Good";
            case 1:return "Impress";
            case 2:return "Requires recondition";
            default:return "Battery Unknown";
        }

    }

    public String getBatteryState(){

        // State codes 0 to 3 have labels; anything else, such as 4, falls to "Battery Unknown".
        switch (State) {
            case 0:return "Battery Okay";
            case 1:return "Battery Low";
            case 2:return "Battery Block Tx";
            case 3:return "Battery Abort Tx";
            default:return "Battery Unknown";
        }

    }


    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("XcmpBattery Values \n");
        sb.append("Result " + String.format("0x%02X ", Result) + "\n");
        sb.append("Function " + String.format("0x%02X ", Function)+ "\n");
        sb.append("State " + getBatteryState() + "\n");
        sb.append("Charge " + Charge + "\n");
        sb.append("Voltage " + Voltage + "\n");
        sb.append("Level " + Level + "\n");
        sb.append("Condition " + getBatteryCondition() + "\n");
        return sb.toString();
    }

    /**
     * Fixed at 10, which is 2 more than the 8 parsed bytes from the result code through the
     * condition (bytes 16–23).
     */
    @Override
    public short getLength() {
        return 10;
    }
}
