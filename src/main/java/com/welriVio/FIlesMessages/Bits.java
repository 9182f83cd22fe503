/*
 * Converts between a long and a BitSet, where set bit i stands for bit i of the value, least
 * significant first.
 */
package com.welriVio.FIlesMessages;

import java.util.BitSet;

public class Bits {
    /**
     * The unsigned shift makes negative values finish after 64 steps too; for example, 5 sets bits
     * 0 and 2.
     */
    public static BitSet convert(long value) {
        BitSet bits = new BitSet();
        int index = 0;
        while (value != 0L) {
            if (value % 2L != 0) {
                bits.set(index);
            }
            ++index;
            value = value >>> 1;
        }
        return bits;
    }

    public static long convert(BitSet bits) {
        long value = 0L;
        for (int i = 0; i < bits.length(); ++i) {
            value += bits.get(i) ? (1L << i) : 0L;
        }
        return value;
    }
}
