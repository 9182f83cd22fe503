package com.welriVio.SIPMessage;

import java.util.Comparator;

/**
 * Orders chunks by ascending offset, so a queue's head is the lowest offset still to send.
 */
public class OffsetComparator implements Comparator<OffsetStruct> {
    @Override
    public int compare(OffsetStruct first, OffsetStruct second) {
        return Integer.compare(first.m_offset, second.m_offset);
    }
}
