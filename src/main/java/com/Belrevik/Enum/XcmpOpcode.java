package com.Belrevik.Enum;

/**
 * XCMP opcodes. A request has a top nibble of 0 (0x0xxx), its reply the same low bits with 0x8
 * on top (0x8xxx) and a broadcast 0xB on top (0xBxxx). Xcmp tracks only the requests.
 */
public enum XcmpOpcode {
    RSTATUS(0x000E),
    RSTATUSR(0x800E),
    VERINFO(0x000F),
    DEVINITSTS(0xB400),
    DISPTXTRQ(0x0401),
    DISPTXTRP(0x8401),
    INDUPRQ(0x0402),
    INDUPDRP(0x8402),
    TONECTRLREQ(0x0409),
    CHZNSELREQ(0x040D),
    CHZNSELREP(0x840D),
    CHZNSELSTAT(0xB40D),
    BRIGHTNESSREQ(0x0411),
    SCRNSVREQ(0x0412),
    MENUCTRLREQ(0x0413),
    NAVREQ(0x0414),
    NAVREP(0x8414),
    BATLVLREQ(0x0417),
    BATLVLR(0x8417),
    DATAREQ(0x041A);

    public short code = 0;

    XcmpOpcode(int code) {
        this.code = (short) code;
    }

    /**
     * The constant's name, or the value in hex (for example "0x1234") when no constant has it.
     */
    public static String GetNameByValue(short value) {
        for (XcmpOpcode opcode : values()) {
            if (opcode.code == value)
                return opcode.name();
        }
        return String.format("0x%04X", value & 0xFFFF);
    }
}
