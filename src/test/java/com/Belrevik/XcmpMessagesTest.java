/*
 * Drives Xcmp end to end with a dynamic-proxy IXnlDevice. Frames queued in fromRadio come back
 * from the device's Read, and writes made on the test thread lose their first 14 bytes and land in
 * sent. Each test starts from a connected Xcmp: the setup feeds a DEVINITSTS frame and waits for
 * IsConnected. Each test ends with Disconnect plus a 16-byte frame that lets the blocked Read
 * return. Messages that Xcmp dispatches collect in received, which radioSends polls after queueing
 * one frame. Robolectric supplies the application and the shadow that records started services.
 */
package com.Belrevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.Belrevik.Enum.BattryLevelFunction;
import com.Belrevik.Enum.BrightnessFunction;
import com.Belrevik.Enum.BrightnessIntensity;
import com.Belrevik.Enum.CharacterEncodingTypeDataField;
import com.Belrevik.Enum.ClassDataField;
import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.DisplayTimedDataField;
import com.Belrevik.Enum.MenuOrListFunction;
import com.Belrevik.Enum.ResultCodes;
import com.Belrevik.Enum.ScreenSaverFunction;
import com.Belrevik.Enum.StatusCondition;
import com.Belrevik.Enum.ToneControlFunction;
import com.Belrevik.Enum.ToneIdentifier;
import com.Belrevik.Enum.ToneVolumeControl;
import com.Belrevik.Enum.VerInfoDeviceType;
import com.Belrevik.Enum.XcmpDeviceAttribute;
import com.Belrevik.Enum.XcmpOpcode;
import com.Belrevik.Messages.XcmpDataField;
import com.Belrevik.Messages.XcmpDevInitStatus;
import com.Belrevik.Messages.XcmpDisplayTextReply;
import com.Belrevik.Messages.XcmpDisplayTextRequest;
import com.Belrevik.Messages.XcmpMenuOrListNavigReply;
import com.Belrevik.Messages.XcmpMessage;
import com.Belrevik.Messages.XcmpRadioStatusReply;
import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.IXnlDevice;
import com.Pelletro.Messages.XnlDataMessage;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XCMP messages through Xcmp on an XNL link whose device plays the radio; the radio's DEVINITSTS connects it. */
@RunWith(RobolectricTestRunner.class)
public class XcmpMessagesTest {
    /**
     * Frames that the fake device's Read returns, one per call; Read blocks while the queue is
     * empty.
     */
    private final BlockingQueue<byte[]> fromRadio = new LinkedBlockingQueue<>();
    /**
     * Test-thread writes with the first 14 bytes cut off, so each entry starts at the XCMP opcode.
     */
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    /**
     * Every message Xcmp passes to OnMessageReceived, in arrival order.
     */
    private final BlockingQueue<XcmpMessage> received = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write, so entries the proxy adds from another thread are visible when the test
     * asserts.
     */
    private final List<String> deviceCalls = new CopyOnWriteArrayList<>();
    /**
     * Writes made on any other thread are not recorded in sent.
     */
    private final Thread testThread = Thread.currentThread();
    private final Xcmp xcmp = new Xcmp();

    @Before
    public void connect() throws Exception {
        // Subscribed before Connect, so a message dispatched during the handshake is not missed.
        xcmp.OnMessageReceived.Add((message, state) -> received.add(message));
        xcmp.Connect(device("radio", fromRadio));
        fromRadio.add(frame(0xB4, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00));
        // Waits up to 50 × 100 ms = 5 s; the assertion below fails if the frame never connected
        // it.
        for (int i = 0; i < 50 && !xcmp.IsConnected(); i++)
            Thread.sleep(100);
        assertTrue(xcmp.IsConnected());
    }

    @After
    public void disconnect() {
        xcmp.Disconnect(false);
        // Disconnect alone may leave the reader thread in reads.take(); the 16 zero bytes give
        // that Read something to return.
        fromRadio.add(new byte[16]);
    }

    @Test
    public void requestsGoOutWithTheOpcodeFirst() throws Exception {
        xcmp.GetDeviceDiscovery().SendXcmpRadioStatusRequest(StatusCondition.ReadRadioID, null, null);
        // RSTATUS: opcode 0x000E big-endian, then the condition byte, here 0x0E for ReadRadioID.
        assertArrayEquals(bytes(0x00, 0x0E, 0x0E), sent.poll(5, TimeUnit.SECONDS));
        xcmp.GetDeviceDiscovery().SendVerInfoRequest(VerInfoDeviceType.HostSoftware, null, null);
        assertArrayEquals(bytes(0x00, 0x0F, 0x00), sent.poll(5, TimeUnit.SECONDS));
        xcmp.Send(xcmp.batteryStatusRequest, null, null);
        // This prebuilt request and the SendBatteryStatusRequest call further down are expected to
        // produce identical bytes.
        assertArrayEquals(bytes(0x04, 0x17, 0x80), sent.poll(5, TimeUnit.SECONDS));
        xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Select_Item_ID, DisplayMode.List, (short) 3, (short) -1, null);
        // Function 0x05, mode 0x01 for List, item id 3 as 00 03 and -1 as FF FF, both shorts
        // big-endian.
        assertArrayEquals(bytes(0x04, 0x14, 0x05, 0x01, 0x00, 0x03, 0xFF, 0xFF), sent.poll(5, TimeUnit.SECONDS));
        XcmpDataField field = new XcmpDataField();
        field.setTimedDisplay(DisplayTimedDataField.Permanent);
        field.setClassDataField(ClassDataField.Menu);
        field.setCharacterEncodingType(CharacterEncodingTypeDataField.ISOLatin1);
        xcmp.GetErgonomicOutput().SendDisplayTextRequest(DispTxtFunction.Query, DispTxtToken.Region0, field, null);
        // function, token, region, timed (2 bytes), class, encoding, text byte count (2 bytes)
        assertArrayEquals(bytes(0x04, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00), sent.poll(5, TimeUnit.SECONDS));
        xcmp.GetErgonomicOutput().SendBrightnessRequest(BrightnessFunction.GoToSet, BrightnessIntensity.Level_5_Medium, null);
        assertArrayEquals(bytes(0x04, 0x11, 0x04, 0xAA), sent.poll(5, TimeUnit.SECONDS));
        xcmp.GetErgonomicOutput().SendScreenSaverRequest(ScreenSaverFunction.Device_ScreenSaver_Reset, null);
        assertArrayEquals(bytes(0x04, 0x12, 0x01), sent.poll(5, TimeUnit.SECONDS));
        // function, tone (2 bytes), volume, then zeros up to the request's 12 bytes
        xcmp.GetErgonomicOutput().SendToneControlRequest(ToneControlFunction.Start, ToneIdentifier.TalkPermit, ToneVolumeControl.MaxVolume, null);
        assertArrayEquals(bytes(0x04, 0x09, 0x01, 0x00, 0x03, 0x02, 0, 0, 0, 0, 0, 0), sent.poll(5, TimeUnit.SECONDS));
        xcmp.GetErgonomicOutput().SendBatteryStatusRequest(BattryLevelFunction.GET_BATT_STATUS, null);
        assertArrayEquals(bytes(0x04, 0x17, 0x80), sent.poll(5, TimeUnit.SECONDS));
        // device init status with one descriptor pair: opcode, version, init type, then the status info's 4 + 2 bytes
        XcmpDevInitStatus status = new XcmpDevInitStatus();
        XcmpDeviceStatusInfo info = new XcmpDeviceStatusInfo();
        info.AddDeviceDescriptor(XcmpDeviceAttribute.Display, (byte) 1);
        status.setDeviceStatusInfo(info);
        xcmp.Send(status, null, null);
        sent.poll(5, TimeUnit.SECONDS); // the battery level message that follows the battery status request
        assertEquals(13, sent.poll(5, TimeUnit.SECONDS).length);
    }

    @Test
    public void connectIsRefusedOnAConnectedLinkAndTakesTheNewDeviceAfterOneThatNeverAnswered() throws Exception {
        // the XNL handshake: master status broadcast, auth key reply (address 0xFFF0, seed), connection reply
        fromRadio.add(xnlFrame(0x02, 0x00, 0x04, 0x00, 0x00));
        fromRadio.add(xnlFrame(0x05, 0xFF, 0xF0, 1, 2, 3, 4, 5, 6, 7, 8));
        fromRadio.add(xnlFrame(0x07, 0x01, 0x05, 0x00, 0x02, 0x00, 0x00, 1, 2, 3, 4, 5, 6, 7, 8));
        // Waits up to 5 s for the XNL layer to report Connected after these three frames.
        for (int i = 0; i < 50 && !xcmp.getXnl().Connected(); i++)
            Thread.sleep(100);
        // A second Connect on the live link must neither call the new device's Connect nor
        // disconnect the radio, and the call log checks both.
        xcmp.Connect(device("other", new LinkedBlockingQueue<>()));
        assertEquals(Arrays.asList("radio Connect"), deviceCalls);
        assertTrue(xcmp.IsConnected());

        Xcmp second = new Xcmp();
        BlockingQueue<byte[]> silent = new LinkedBlockingQueue<>(), answering = new LinkedBlockingQueue<>();
        // silent never gets a frame, so its link never completes. The test expects the following
        // Connect to take answering in its place, and only answering's DEVINITSTS connects second.
        second.Connect(device("silent", silent));
        second.Connect(device("answering", answering));
        answering.add(frame(0xB4, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00));
        for (int i = 0; i < 50 && !second.IsConnected(); i++)
            Thread.sleep(100);
        assertTrue(second.IsConnected());
        second.Disconnect(false);
        // Both fake devices get a frame, so neither Read stays blocked.
        silent.add(new byte[16]);
        answering.add(new byte[16]);
    }

    @Test
    public void radioStatusReplyGivesTheRadioId() throws Exception {
        // Result 00, condition 0x0E, then the id in four big-endian bytes: 0x0012D687 = 1,179,648
        // + 54,784 + 135 = 1234567.
        XcmpMessage reply = radioSends(0x80, 0x0E, 0x00, 0x0E, 0x00, 0x12, 0xD6, 0x87);
        assertEquals(XcmpOpcode.RSTATUSR.code, reply.getXcmpOpcode());
        assertEquals(1234567, ((XcmpRadioStatusReply) reply).getRadioID());
    }

    @Test
    public void radioStatusRepliesCarryTheirResultConditionAndValue() throws Exception {
        BlockingQueue<Double> rssi = new LinkedBlockingQueue<>();
        xcmp.OnRssiResult = (value, state) -> rssi.add(value);
        // Condition 0x02 is ReadRssi; its two value bytes 80 and 64 are expected as -80.25, which
        // equals -(80 + 64/256).
        XcmpRadioStatusReply reply = (XcmpRadioStatusReply) radioSends(0x80, 0x0E, 0x00, 0x02, 80, 64);
        assertEquals(StatusCondition.ReadRssi, reply.getCondition());
        assertEquals(-80.25, rssi.poll(5, TimeUnit.SECONDS), 0);
        // Condition 0x08 carries the serial number as ASCII bytes.
        reply = (XcmpRadioStatusReply) radioSends(0x80, 0x0E, 0x00, 0x08, '8', '6', '7', 'T', 'W', 'D', '1', '2', '3', '4');
        assertEquals("867TWD1234", reply.getSerialNumber());
        // A reply with result 4 and no value bytes still yields its condition.
        reply = (XcmpRadioStatusReply) radioSends(0x80, 0x0E, 0x04, 0x0E);
        assertEquals(4, reply.getResult());
        assertEquals(StatusCondition.ReadRadioID, reply.getCondition());
    }

    @Test
    public void batteryReplyGoesToTheServiceUnlessItFailed() throws Exception {
        // Given before any frame is queued, because the reader thread may handle a frame as soon
        // as it is added.
        xcmp.SetXcmpContext(RuntimeEnvironment.getApplication());
        // result, function, state, charge, voltage (2 bytes), level, condition
        fromRadio.add(frame(0x84, 0x17, 0x01, 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        fromRadio.add(frame(0x84, 0x17, 0x00, 0x80, 0x00, 80, 0x00, 78, 4, 0x00));
        Intent started = null;
        // Started services come back in start order, so finding Charge 80 first shows that the
        // failed reply (result 0x01) started none. The loop sleeps 100 ms after each poll, up to 5
        // s.
        for (int i = 0; i < 50 && started == null; i++, Thread.sleep(100))
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // If no service started within the wait, started is null and this line throws.
        assertEquals(80, started.getIntExtra("Charge", -1));
    }

    @Test
    public void displayTextRequestIsReadWithItsText() throws Exception {
        XcmpDisplayTextRequest request = new XcmpDisplayTextRequest();
        // Same layout as the request sent in the first test, but with a text count of 3 followed
        // by the text.
        request.Read(bytes(0x04, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x03, 'A', 'B', 'C'));
        // ISO-8859-1 matches the encoding byte 0x00, which the first test pairs with ISOLatin1.
        assertEquals("ABC", new String(request.getDataField().getDisplayText(), "ISO-8859-1"));
    }

    @Test
    public void displayTextReplyCarriesTheTextUnlessItClosesTheRegion() throws Exception {
        // After the result byte this is the request layout: function 01, token, region, timed FF
        // FF (Default), class 03 (Menu), encoding, count 00 03 and the text.
        XcmpDisplayTextReply reply = (XcmpDisplayTextReply) radioSends(0x84, 0x01, 0x00, 0x01, 0x00,
                0x00, 0xFF, 0xFF, 0x03, 0x00, 0x00, 0x03, 'A', 'B', 'C');
        assertEquals(XcmpOpcode.DISPTXTRP.code, reply.getXcmpOpcode());
        assertEquals(ResultCodes.Success, reply.getResult());
        assertEquals(DisplayTimedDataField.Default, reply.getDataField().getTimedDisplay());
        assertEquals(ClassDataField.Menu, reply.getDataField().getClassDataField());
        assertEquals(3, reply.getDataField().getNumberOfDisplayTextBytes());
        assertEquals("ABC", new String(reply.getDataField().getDisplayText(), "ISO-8859-1"));

        // Function 02 (Close) with only one more byte: the reply holds an empty text array, not
        // null.
        reply = (XcmpDisplayTextReply) radioSends(0x84, 0x01, 0x00, 0x02, 0x00);
        assertEquals(DispTxtFunction.Close, reply.getFunction());
        assertEquals(0, reply.getDataField().getDisplayText().length);
    }

    @Test
    public void navigationReplyGivesTheItemCountAndTheItemsSent() throws Exception {
        // The count 00 0C is read big-endian as 12 items, and no item follows, so the item array
        // is empty.
        XcmpMenuOrListNavigReply reply = (XcmpMenuOrListNavigReply) radioSends(0x84, 0x14, 0x00, 0x80, 0x00, 0x00, 0x0C);
        assertEquals(XcmpOpcode.NAVREP.code, reply.getXcmpOpcode());
        assertEquals(12, reply.getNumberOfItems());
        assertEquals(0, reply.getXcmpItemID().length);

        // three items announced, two sent: size 6, id 1, "A"; size 6, id 2, "B"
        reply = (XcmpMenuOrListNavigReply) radioSends(0x84, 0x14, 0x00, 0x81, 0x01, 0x00, 0x03,
                0x00, 0x06, 0x00, 0x01, 0x00, 'A', 0x00, 0x06, 0x00, 0x02, 0x00, 'B');
        assertEquals(DisplayMode.List, reply.getDisplayMode());
        // The array length follows the items present, not the announced count.
        assertEquals(2, reply.getXcmpItemID().length);
        assertEquals(2, reply.getXcmpItemID()[1].getEntryID());
    }

    /** Sends one XCMP message as the radio does and returns what Xcmp dispatches for it. */
    private XcmpMessage radioSends(int... xcmpBytes) throws Exception {
        fromRadio.add(frame(xcmpBytes));
        // Returns null after 5 s with nothing dispatched; callers then fail on the first getter.
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** An XNL data frame from the radio (0x0100) carrying the given XCMP bytes. */
    private static byte[] frame(int... xcmpBytes) throws Exception {
        return xnlFrame(0x0B, xcmpBytes);
    }

    /** An XNL frame from the radio (0x0100) with that opcode and payload. */
    private static byte[] xnlFrame(int opcode, int... payload) throws Exception {
        XnlDataMessage frame = new XnlDataMessage();
        frame.SetOpcode((short) opcode);
        frame.SetSourceAddr((short) 0x0100);
        frame.SetPayload(bytes(payload));
        return frame.GetDataForSend();
    }

    /** A device that reads from reads, keeps what the test thread writes in sent and logs its connects and disconnects. */
    private IXnlDevice device(String name, BlockingQueue<byte[]> reads) {
        return (IXnlDevice) Proxy.newProxyInstance(IXnlDevice.class.getClassLoader(),
                new Class<?>[]{IXnlDevice.class}, (proxy, method, args) -> {
                    // Tcp is the only connection type reported.
                    if (method.getName().equals("ConnectionType"))
                        return XnlConnectionType.Tcp;
                    if (method.getReturnType() == byte.class)
                        return (byte) 0;
                    // Blocks the calling thread until the test queues a frame.
                    if (method.getName().equals("Read"))
                        return reads.take();
                    // Keeps the bytes from index 14 up to the third argument, which is taken as
                    // the end index.
                    if (method.getName().equals("Write") && Thread.currentThread() == testThread)
                        sent.add(Arrays.copyOfRange((byte[]) args[0], 14, (int) args[2]));
                    // Matches both Connect and Disconnect.
                    if (method.getName().endsWith("onnect"))
                        deviceCalls.add(name + " " + method.getName());
                    // Void and object-returning calls all get null.
                    return null;
                });
    }

    private static byte[] bytes(int... values) {
        // Each int is cut to its low 8 bits, so 0xFF and -1 both give 0xFF, and a char like 'A'
        // gives its code.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }
}
