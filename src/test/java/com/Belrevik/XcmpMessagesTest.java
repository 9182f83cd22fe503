package com.Belrevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Belrevik.Enum.CharacterEncodingTypeDataField;
import com.Belrevik.Enum.ClassDataField;
import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Belrevik.Enum.DisplayMode;
import com.Belrevik.Enum.DisplayTimedDataField;
import com.Belrevik.Enum.MenuOrListFunction;
import com.Belrevik.Enum.ResultCodes;
import com.Belrevik.Enum.StatusCondition;
import com.Belrevik.Enum.VerInfoDeviceType;
import com.Belrevik.Enum.XcmpOpcode;
import com.Belrevik.Messages.XcmpDataField;
import com.Belrevik.Messages.XcmpDisplayTextReply;
import com.Belrevik.Messages.XcmpMenuOrListNavigReply;
import com.Belrevik.Messages.XcmpMessage;
import com.Belrevik.Messages.XcmpRadioStatusReply;
import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.IXnlDevice;
import com.Pelletro.Messages.XnlDataMessage;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XCMP messages through Xcmp on an XNL link whose device plays the radio; the radio's DEVINITSTS connects it. */
@RunWith(RobolectricTestRunner.class)
public class XcmpMessagesTest {
    private final BlockingQueue<byte[]> fromRadio = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private final BlockingQueue<XcmpMessage> received = new LinkedBlockingQueue<>();
    private final Thread testThread = Thread.currentThread();
    private final Xcmp xcmp = new Xcmp();

    @Before
    public void connect() throws Exception {
        xcmp.OnMessageReceived.Add((message, state) -> received.add(message));
        xcmp.Connect((IXnlDevice) Proxy.newProxyInstance(IXnlDevice.class.getClassLoader(),
                new Class<?>[]{IXnlDevice.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ConnectionType"))
                        return XnlConnectionType.Tcp;
                    if (method.getName().equals("Read"))
                        return fromRadio.take();
                    if (method.getName().equals("Write") && Thread.currentThread() == testThread)
                        sent.add(Arrays.copyOfRange((byte[]) args[0], 14, (int) args[2]));
                    return null;
                }));
        fromRadio.add(frame(0xB4, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00));
        for (int i = 0; i < 50 && !xcmp.IsConnected(); i++)
            Thread.sleep(100);
        assertTrue(xcmp.IsConnected());
    }

    @After
    public void disconnect() {
        xcmp.Disconnect(false);
        fromRadio.add(new byte[16]);
    }

    @Test
    public void requestsGoOutWithTheOpcodeFirst() throws Exception {
        xcmp.GetDeviceDiscovery().SendXcmpRadioStatusRequest(StatusCondition.ReadRadioID, null, null);
        assertArrayEquals(bytes(0x00, 0x0E, 0x0E), sent.poll(5, TimeUnit.SECONDS));
        xcmp.GetDeviceDiscovery().SendVerInfoRequest(VerInfoDeviceType.HostSoftware, null, null);
        assertArrayEquals(bytes(0x00, 0x0F, 0x00), sent.poll(5, TimeUnit.SECONDS));
        xcmp.Send(xcmp.request, null, null);
        assertArrayEquals(bytes(0x04, 0x17, 0x80), sent.poll(5, TimeUnit.SECONDS));
        xcmp.GetMenu().SendMenuOrListNavigRequest(MenuOrListFunction.Select_Item_ID, DisplayMode.List, (short) 3, (short) -1, null);
        assertArrayEquals(bytes(0x04, 0x14, 0x05, 0x01, 0x00, 0x03, 0xFF, 0xFF), sent.poll(5, TimeUnit.SECONDS));
        XcmpDataField field = new XcmpDataField();
        field.setTimedDisplay(DisplayTimedDataField.Permanent);
        field.setClassDataField(ClassDataField.Menu);
        field.setCharacterEncodingType(CharacterEncodingTypeDataField.ISOLatin1);
        xcmp.GetErgonomicOutput().SendDisplayTextRequest(DispTxtFunction.Query, DispTxtToken.Region0, field, null);
        // function, token, region, timed (2 bytes), class, encoding, text byte count (2 bytes)
        assertArrayEquals(bytes(0x04, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00), sent.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void radioStatusReplyGivesTheRadioId() throws Exception {
        XcmpMessage reply = radioSends(0x80, 0x0E, 0x00, 0x0E, 0x00, 0x12, 0xD6, 0x87);
        assertEquals(XcmpOpcode.RSTATUSR.code, reply.getXcmpOpcode());
        assertEquals(1234567, ((XcmpRadioStatusReply) reply).getRadioID());
    }

    @Test
    public void displayTextReplyCarriesTheTextUnlessItClosesTheRegion() throws Exception {
        XcmpDisplayTextReply reply = (XcmpDisplayTextReply) radioSends(0x84, 0x01, 0x00, 0x01, 0x00,
                0x00, 0xFF, 0xFF, 0x03, 0x00, 0x00, 0x03, 'A', 'B', 'C');
        assertEquals(XcmpOpcode.DISPTXTRP.code, reply.getXcmpOpcode());
        assertEquals(ResultCodes.Success, reply.getResult());
        assertEquals(DisplayTimedDataField.Default, reply.getDataField().getTimedDisplay());
        assertEquals(ClassDataField.Menu, reply.getDataField().getClassDataField());
        assertEquals(3, reply.getDataField().getNumberOfDisplayTextBytes());
        assertEquals("ABC", new String(reply.getDataField().getDisplayText(), "ISO-8859-1"));

        reply = (XcmpDisplayTextReply) radioSends(0x84, 0x01, 0x00, 0x02, 0x00);
        assertEquals(DispTxtFunction.Close, reply.getFunction());
        assertEquals(0, reply.getDataField().getDisplayText().length);
    }

    @Test
    public void navigationReplyGivesTheItemCountAndTheItemsSent() throws Exception {
        XcmpMenuOrListNavigReply reply = (XcmpMenuOrListNavigReply) radioSends(0x84, 0x14, 0x00, 0x80, 0x00, 0x00, 0x0C);
        assertEquals(XcmpOpcode.NAVREP.code, reply.getXcmpOpcode());
        assertEquals(12, reply.getNumberOfItems());
        assertEquals(0, reply.getXcmpItemID().length);

        // three items announced, two sent: size 6, id 1, "A"; size 6, id 2, "B"
        reply = (XcmpMenuOrListNavigReply) radioSends(0x84, 0x14, 0x00, 0x81, 0x01, 0x00, 0x03,
                0x00, 0x06, 0x00, 0x01, 0x00, 'A', 0x00, 0x06, 0x00, 0x02, 0x00, 'B');
        assertEquals(DisplayMode.List, reply.getDisplayMode());
        assertEquals(2, reply.getXcmpItemID().length);
        assertEquals(2, reply.getXcmpItemID()[1].getEntryID());
    }

    /** Sends one XCMP message as the radio does and returns what Xcmp dispatches for it. */
    private XcmpMessage radioSends(int... xcmpBytes) throws Exception {
        fromRadio.add(frame(xcmpBytes));
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** An XNL data frame from the radio (0x0100) carrying the given XCMP bytes. */
    private static byte[] frame(int... xcmpBytes) throws Exception {
        XnlDataMessage frame = new XnlDataMessage();
        frame.SetSourceAddr((short) 0x0100);
        frame.SetPayload(bytes(xcmpBytes));
        return frame.GetDataForSend();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }
}
