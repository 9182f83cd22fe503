/*
 * Checks how LostDataStruct cuts a lost range of an upload into chunks of at most
 * CurrentConfig.size bytes, and that OffsetComparator makes a PriorityBlockingQueue hand chunks
 * out by ascending offset.
 */
package com.welriVio.SIPMessage;

import static org.junit.Assert.assertEquals;

import com.welriVio.CurrentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.junit.Before;
import org.junit.Test;

/** Lost ranges of an upload turned back into chunks, and the chunk queue they join. */
public class LostDataStructTest {

    private static String chunks(Iterable<OffsetStruct> values) {
        StringBuilder sb = new StringBuilder();
        // Each chunk is written as offset:length, separated by spaces.
        for (OffsetStruct o : values) sb.append(o.m_offset).append(':').append(o.m_length).append(' ');
        return sb.toString().trim();
    }

    @Before
    public void chunkSize() {
        // size is static and sets the chunk length, so it is fixed here before each test.
        CurrentConfig.size = 512;
    }

    @Test
    public void aLostRangeBecomesTheChunksInsideIt() {
        LostDataStruct whole = new LostDataStruct(512, 1024);
        whole.GenerateValues();
        assertEquals("512:512 1024:512", chunks(whole.values));

        // 952 bytes from 2048 give one full chunk of 512, then 952 - 512 = 440 at 2560.
        LostDataStruct tail = new LostDataStruct(2048, 952);
        tail.GenerateValues();
        assertEquals("2048:512 2560:440", chunks(tail.values));

        // the part from the lowest unsent offset on is still queued
        LostDataStruct upToQueued = new LostDataStruct(2048, 952);
        // With 2560 as the lowest queued offset, only the chunk below it is generated.
        upToQueued.GenerateValues(2560);
        assertEquals("2048:512", chunks(upToQueued.values));
    }

    @Test
    public void theQueueHandsOutTheLowestOffsetFirst() {
        PriorityBlockingQueue<OffsetStruct> queue = new PriorityBlockingQueue<>(4, new OffsetComparator());
        queue.put(new OffsetStruct(2560, 440));
        LostDataStruct lost = new LostDataStruct(512, 1024);
        lost.GenerateValues();
        queue.addAll(lost.values);
        queue.put(new OffsetStruct(0, 512));

        assertEquals(0, queue.peek().m_offset);
        List<OffsetStruct> sent = new ArrayList<>();
        while (!queue.isEmpty()) sent.add(queue.poll());
        assertEquals("0:512 512:512 1024:512 2560:440", chunks(sent));
    }
}
