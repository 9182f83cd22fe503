/*
 * Runs XCMP request and reply traffic on top of an XNL link. Connect builds an Xnl for a device
 * and routes its error, message and system-map events into the Handle_ methods. Data messages with
 * protocol id 1 go to ProcessXcmpMessage, which reads the opcode at byte 14 and either handles it
 * inline or builds a message class registered in _typeMap. Send writes a message into an
 * XnlDataMessage payload, and for opcodes whose top four bits are zero it records the message in
 * _requestState, so the reply with the same transaction id gets back its state object. The first
 * DEVINITSTS sets _isConnected and starts a cleanup thread that expires requests left unanswered
 * for five seconds.
 */
package com.Belrevik;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Garraria.Environment;
import com.Garraria.Utils;
import com.Belrevik.Controllers.DeviceDiscovery;
import com.Belrevik.Controllers.ErgonomicOutput;
import com.Belrevik.Controllers.Menu;
import com.Belrevik.Delegates.DispatcherXcmpMessageReceived;
import com.Belrevik.Delegates.XcmpConnectionDelegate;
import com.Belrevik.Delegates.XcmpDisconnectionDelegate;
import com.Belrevik.Delegates.XcmpErrorDelegate;
import com.Belrevik.Delegates.XcmpRssiDelegate;
import com.Belrevik.Delegates.XcmpSysMapBroadcastDelegate;
import com.Belrevik.Enum.DeviceInitType;
import com.Belrevik.Enum.DeviceStatus;
import com.Belrevik.Enum.DeviceType;
import com.Belrevik.Enum.StatusCondition;
import com.Belrevik.Enum.XcmpError;
import com.Belrevik.Exceptions.XcmpInvalidParameterException;
import com.Belrevik.Exceptions.XcmpRadioAlreadyConnectedException;
import com.Belrevik.Interfaces.IDeviceDiscovery;
import com.Belrevik.Interfaces.IErgonomicOutput;
import com.Belrevik.Interfaces.IMenu;
import com.Belrevik.Messages.ChannelZoneSelectReplyMessage;
import com.Belrevik.Messages.ChannelZoneStateBroadcastMessage;
import com.Belrevik.Messages.XcmpBattery;
import com.Belrevik.Messages.XcmpBatteryStatusRequest;
import com.Belrevik.Messages.XcmpDevInitStatus;
import com.Belrevik.Messages.XcmpDisplayTextReply;
import com.Belrevik.Messages.XcmpIndicatorReply;
import com.Belrevik.Messages.XcmpMenuOrListNavigReply;
import com.Belrevik.Messages.XcmpMessage;
import com.Belrevik.Messages.XcmpRadioStatusReply;
import com.Pelletro.Delegates.ErrorDelegate;
import com.Pelletro.Delegates.MessageReceivedDelegate;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Delegates.SysMapBroadcastDelegate;
import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.Enums.XnlError;
import com.Pelletro.IXnl;
import com.Pelletro.IXnlDevice;
import com.Pelletro.Messages.XnlDataMessage;
import com.Pelletro.Messages.XnlMessage;
import com.Pelletro.Serialization.XcmpOpcode;
import com.Pelletro.Xnl;
import com.Pelletro.XnlTcpDevice;
import com.company.product.TMSService;
import com.motorola.Console;
import com.motorola.ConverterBinaryBE;
import com.motorola.SysmapDevice;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Xcmp implements IXcmp {


    /**
     * Used by the three-argument Connect and reported by getDefaultPortNumber.
     */
    private int DEFAULT_XNL_PORT = 8002;

    /**
     * Set true only by the first DEVINITSTS in ProcessXcmpMessage and cleared by Disconnect. It
     * gates the cleanup loop, the battery loop and the delivery of typed replies.
     */
    private boolean _isConnected = false;

    /**
     * Replaced by each Connect that passes its checks and set to null by Disconnect. Send, Join
     * and the DEVINITSTS branch call it without a null check, so they need a prior Connect.
     */
    private IXnl _xnl = null;

    // _requestState is used to track request-response, where both
    // request and response have the same transaction number.
    Map<Short, XnlDataMessage> _requestState = new ConcurrentHashMap<Short, XnlDataMessage>();

    // _typeMap associates an XCMP opcode with the corresponding object
    // of that opcode type.
    Map<Short, Class<?>> _typeMap = new HashMap<Short, Class<?>>();

    // Event-highlevel
    public XcmpConnectionDelegate OnConnect;
    public XcmpDisconnectionDelegate OnDisconnect;
    public XcmpErrorDelegate OnError;
    /**
     * OnMessageReceived starts as a dispatcher object, so its null check in ProcessXcmpMessage
     * only matters if a caller replaces it. The other handlers stay null until assigned, and each
     * place that raises one checks for null first.
     */
    public DispatcherXcmpMessageReceived OnMessageReceived = new DispatcherXcmpMessageReceived();
    public XcmpRssiDelegate OnRssiResult;
    public XcmpSysMapBroadcastDelegate OnSysMapBroadcast;

    /**
     * Holds the thread started by the first DEVINITSTS. The thread ends by itself once
     * _isConnected goes false.
     */
    private Thread _cleanupThread;
    /**
     * Monitor shared by the battery timer task and StartBatteryStatusThread. The task's notify
     * wakes the loop so that it schedules the next task.
     */
    private final Object lockObject = new Object();
    /**
     * A null value means no battery request is scheduled. The timer task sets it back to null
     * after running.
     */
    private Timer batteryTimer;
    /**
     * The same request instance is sent on every battery tick.
     */
    public XcmpBatteryStatusRequest batteryStatusRequest = new XcmpBatteryStatusRequest();
    public static short NUM_MENU_ITEMS_CALL_CONTACT_VIA_SOFTWARE_PORTFOLIO = 4;
    public static short NUM_MENU_ITEMS_CALL_CONTACT_VIA_RADIO_PORTFOLIO = 5;
    public static short NUM_MENU_ITEMS_GROUP_CONTACT_ENHANCED_PORTFOLIO = 3;
    public static short NUM_MENU_ITEMS_INDIVIDUAL_CONTACT_VIA_SOFTWARE_PORTFOLIO = 6;
    public static short NUM_MENU_ITEMS_INDIVIDUAL_CONTACT_VIA_RADIO_PORTFOLIO = 7;
    public static int NUMBER_OF_INVALID_MENU_CONTACT_ITEMS = 2;
    /**
     * The discovery, ergonomic-output and menu controllers are created in field initialisers with
     * this instance. Field initialisers run before the constructor body fills _typeMap.
     */
    private IDeviceDiscovery _deviceDiscovery = new DeviceDiscovery(this);
    private IErgonomicOutput _ergonomicOutput = new ErgonomicOutput(this);
    private IMenu _menu = new Menu(this);
    /**
     * Set by SetXcmpContext and passed to Intent and startService in the zone and battery branches
     * of ProcessXcmpMessage.
     */
    Context m_context;
    /**
     * Holds the last zone broadcast, whose zone number is compared with the next one to detect a
     * zone change.
     */
    private ChannelZoneStateBroadcastMessage currentZoneState;

    @Override
    public IXnl getXnl() {
        return _xnl;
    }

    /**
     * Each listed class is registered under the opcode in its XcmpOpcode annotation, and a class
     * without the annotation is skipped. If two classes carried the same opcode, the later one in
     * the list would replace the earlier one in the map.
     */
    public Xcmp() {
        // Message classes that are instantiated from received data by opcode
        List<Class<? extends XcmpMessage>> messageTypes = new ArrayList<Class<? extends XcmpMessage>>();
        messageTypes.add(XcmpRadioStatusReply.class);
        messageTypes.add(XcmpDevInitStatus.class);
        messageTypes.add(XcmpMenuOrListNavigReply.class);
        messageTypes.add(XcmpDisplayTextReply.class);
        messageTypes.add(XcmpIndicatorReply.class);

        for (Class<? extends XcmpMessage> t : messageTypes) {

            if (t.isAnnotationPresent(XcmpOpcode.class)) {
                XcmpOpcode annotation = t.getAnnotation(XcmpOpcode.class);
                if (annotation != null) {
                    // ProcessXcmpMessage looks this key up with the big-endian opcode it reads at
                    // byte 14 of the raw data.
                    _typeMap.put(annotation.Opcode().code, t);
                }
            }

        }
    }

    // _isConnected is determined to be true when the radio has sent us a
    // DevInitStatus message.
    public boolean IsConnected() {
        return _isConnected;
    }

    public IDeviceDiscovery GetDeviceDiscovery() {
        return _deviceDiscovery;
    }

    public IErgonomicOutput GetErgonomicOutput() {
        return _ergonomicOutput;
    }

    public int getDefaultPortNumber() {
        return DEFAULT_XNL_PORT;
    }

    public IMenu GetMenu() {
        return _menu;
    }

    /**
     * Connect with default XNL port.
     *
     * @param ipAddresss IP address or hostname to connect to.
     * @param password
     * @param modelNumber
     */
    public void Connect(String ipAddresss, String password, String modelNumber) {
        // Uses DEFAULT_XNL_PORT, which is 8002.
        Connect(ipAddresss, DEFAULT_XNL_PORT, password, modelNumber);
    }

    public void Connect(String ipAddress, int port, String password, String modelNumber) {
        // Builds a TCP device and leaves all checks to Connect(IXnlDevice).
        XnlTcpDevice device = new XnlTcpDevice(ipAddress, port, password, modelNumber);
        Connect(device);
    }

    /**
     * A connected _xnl or a null device is refused. An unconnected _xnl left by an earlier call is
     * disconnected and replaced by one for this device, and the three handlers are set on it. The
     * cleanup thread starts once the radio's DEVINITSTS has been handled.
     */
    public void Connect(IXnlDevice device) {
        // The exception is thrown and caught right here, so the caller sees only a printed stack
        // trace, and the existing connection is left untouched.
        if (_xnl != null && _xnl.Connected()) {
            try {
                throw new XcmpRadioAlreadyConnectedException("You can't create more than one connection.");
            } catch (XcmpRadioAlreadyConnectedException e) {
                e.printStackTrace();
                return;
            }
        }

        // Same pattern as above: a null device prints a stack trace and returns without changing
        // _xnl.
        if (device == null)
            try {
                throw new XcmpInvalidParameterException("Invalid Parameter.");
            } catch (XcmpInvalidParameterException e1) {
                e1.printStackTrace();
                return;
            }

        try {
            if(_xnl!=null) {
                _xnl.Disconnect(false);
            }
            _xnl = new Xnl(device);

            // The three handlers are attached before _xnl.Connect is called, so they are in place
            // for any event the link raises from then on.
            _xnl.setOnError(new ErrorDelegate() {
                @Override
                public void run(XnlError error) {
                    Handle_xnlOnError(error);
                }
            });
            _xnl.setOnMessageReceived(new MessageReceivedDelegate() {
                @Override
                public void run(XnlMessage message) {
                    Handle_xnlOnMessageReceived(message);
                }
            });
            _xnl.setOnSysMapReceived(new SysMapBroadcastDelegate() {
                @Override
                public void run(SysmapDevice[] devices) {
                    Handle_XnlSysMapReceived(devices);
                }
            });

            Console.WriteLine("_xnl.Connect(); ... start");
            // _isConnected stays false after this call. It becomes true only when the radio's
            // DEVINITSTS arrives through Handle_xnlOnMessageReceived.
            _xnl.Connect();
            Console.WriteLine("_xnl.Connect(); ... finish");
        } catch (Exception ex) {
            // Any failure while building or connecting the link is wrapped, rethrown and caught on
            // the spot. Connect therefore returns normally, and only the stack trace of the
            // original exception is printed.
            Exception ex2 = new Exception(ex);
            try {
                throw ex2;
            } catch (Exception e) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void Disconnect(boolean shutdownGraceful) {
        // Clearing _isConnected ends the cleanup and battery loops at their next check. Emptying
        // _requestState drops pending request states without reporting timeouts for them.
        if (_xnl != null)
            _xnl.Disconnect(shutdownGraceful);
        _xnl = null;
        _isConnected = false;
        _requestState.clear();
        // The disconnect is complete before the handler runs, and an exception from the handler is
        // only logged.
        if (OnDisconnect != null) {
            try {
                OnDisconnect.run();
            } catch (Exception ex) {
                Console.WriteLine("OnDisconnect ex " + ex.getMessage());
            }
        }
    }

    public void Send(XcmpMessage message,short destinationAddr, MessageSendStatusDelegate callback, Object state) {
        // Sends with transaction id 0 to the given destination address.
        Send(message, (short)0, destinationAddr, callback, state);
    }

    @Override
    public void Send(XcmpMessage message, MessageSendStatusDelegate callback, Object state) {
        // Both the transaction id and the destination address are 0.
        Send(message, (short) 0, (short) 0, callback, state);
    }

    /**
     * Schedules a single battery status request 60000 ms (1 × 60 × 1000) from now. The task sends
     * only if still connected, then clears batteryTimer and notifies lockObject so that the
     * waiting loop creates the next task.
     */
    private void CreateBatteryTimerTask() {

        batteryTimer = new Timer();
        batteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (_isConnected)
                    Send(batteryStatusRequest, null, null);
                // Clearing the field before notify lets the woken loop see that a new task is
                // needed rather than waiting again.
                batteryTimer = null;
                synchronized (lockObject) {
                    lockObject.notify();
                }

            }

        }, 1 * 60 * 1000);
    }

    /**
     * Keeps one timer task pending while connected: it creates a task when batteryTimer is null
     * and otherwise waits for the task's notify. It has to be started after _isConnected is true,
     * or the loop exits at once.
     */
    public void StartBatteryStatusThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                while (_isConnected) {
                    if (batteryTimer == null) {
                        CreateBatteryTimerTask();
                    } else {
                        try {
                            synchronized (lockObject) {
                                lockObject.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        t.start();
    }

    /**
     * Builds a fresh XNL data message whose payload array is sized by message.getLength() and
     * filled by message.Write at offset 0, then hands it to _xnl.Send with a wrapping callback. On
     * a failed send the wrapper removes the _requestState entry for that transaction, then
     * forwards to the caller's callback if one was given.
     */
    public void Send(XcmpMessage message, short transactionId, short destinationAddr, MessageSendStatusDelegate callback, Object state) {
        XnlDataMessage xnl = MakeXnlDataMessage();
        xnl.SetTransactionId(transactionId);
        byte[] messagePayload = new byte[message.getLength()];
        xnl.SetPayload(messagePayload);
        Log.d("TESTXCMP", "message.getLength() = " + message.getLength());
        xnl.SetDestinationAddr(destinationAddr);

        try {
            // Logs the opcode and the bytes of any XNL message already attached to the outgoing
            // message. The IOException catch covers those getters.
            String plainBytesXnlGetDataForSend = " null ";
            if (message.getXnlMessage() != null && message.getXnlMessage().GetDataForSend() != null) {
                plainBytesXnlGetDataForSend = Arrays.toString(message.getXnlMessage().GetDataForSend());
            }

            String plainBytesXnlGetPayload = " null ";
            if (message.getXnlMessage() != null && message.getXnlMessage().GetPayload() != null) {
                plainBytesXnlGetPayload = Arrays.toString(message.getXnlMessage().GetPayload());
            }

            Console.WriteLine("RadioContants XcmpMenuOrListNavigRequest in send method " + message.getXcmpOpcode() + " xnl payload = " + xnl.GetPayload().length + " " + Arrays.toString(xnl.GetPayload()));
            Console.WriteLine("RadioContants XcmpMenuOrListNavigRequest in send method array: " + message.getXcmpOpcode() + " xnl - " + plainBytesXnlGetDataForSend + " " + plainBytesXnlGetPayload);


        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // A failure in Write is printed, and the message is still sent with whatever bytes the
            // payload holds.
            message.Write(xnl.GetPayload(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Log.d("TESTXCMP", "XCMP SENDING  xnl.Payload " + print(xnl.GetPayload()) + "; GetTransactionId " + xnl.GetTransactionId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("TestLocation", "1 "+Utils.bytesToHex(xnl.getPayload()));

        _xnl.Send(xnl,new com.Pelletro.Delegates.MessageSendStatusDelegate() {
            @Override
            public void run(XnlMessage message, SendStatus status) {
                if (status == SendStatus.Failed) {
                    Console.WriteLine("RadioContants status failed in _xnl Send");
                    _requestState.remove(message.GetTransactionId());
                }
                if (callback != null) {
                    Console.WriteLine("RadioContants run in _xnl Send");
                    callback.run(message, status);
                }
            }
        });

        // Only opcodes with the top four bits clear are tracked for a reply. For example, 0x040E &
        // 0xF000 is 0 and the message is tracked, while 0x840E & 0xF000 is 0x8000 and it is not.
        // The entry is keyed by the transaction id that ProcessXcmpMessage matches against
        // incoming messages.
        if ((message.getXcmpOpcode() & 0xF000) == 0) {
            xnl.SetState(state);
            _requestState.put(xnl.GetTransactionId(), xnl);
        }
    }

    @Override
    public void Join() {
        // _xnl is null before the first Connect and after Disconnect, so Join must be called while
        // a link exists.
        _xnl.Join();
    }

    public void Join(int milliseconds) {
        _xnl.Join(milliseconds);
    }

    // CleanupThread runs every half second and looks at _requestState. If
    // any requests have not resulted in a response within 5 seconds,
    // we consider this a timeout and remove the request from _requestState
    // and tell the user about it.
    private void CleanupThread() {
        while (IsConnected()) {
            try {
                // Iterating a ConcurrentHashMap key set tolerates removals made here and by Send
                // and ProcessXcmpMessage. If a key is removed between the two gets, x is null, and
                // the catch below absorbs the resulting exception until the next pass.
                for (Short sKey : _requestState.keySet()) {
                    if (_requestState.get(sKey) == null)
                        continue;
                    XnlDataMessage x = _requestState.get(sKey);
                    // An entry with a send tick of 0 is skipped, so it cannot time out until a
                    // send time is recorded.
                    if (x.GetTimeTickSent() != 0) {
                        // Example: an entry sent at tick 10000 and checked at tick 15600 has
                        // waited 5600 > 5000, so it is removed and OnError receives
                        // RequestTimeout.
                        if (Environment.TickCount() - x.GetTimeTickSent() > 5000) {
                            _requestState.remove(sKey);
                            if (OnError != null)
                                OnError.run(XcmpError.RequestTimeout);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void Handle_xnlOnMessageReceived(XnlMessage message) {
        // Only data messages with protocol id 1 are handled as XCMP; any other XNL message is
        // ignored.
        if (message instanceof XnlDataMessage) {
            if (message.GetProtocolId() == 1) {
                ProcessXcmpMessage(message);
            }
        }
    }
    /**
     * Formats each byte as two uppercase hex digits, so {1, -1} gives "[ 0x01 0xFF ]".
     */
    public static String print(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for(byte b : bytes) {
            sb.append(String.format("0x%02X ",b));
        }
        sb.append("]");
        return sb.toString();
    }
    /**
     * Takes the pending request's state by transaction id and removes its entry, then dispatches
     * on the big-endian opcode at bytes 14 and 15 of the raw data. DEVINITSTS, channel-zone,
     * battery-reply and registered opcodes are handled; any other opcode is only logged. Typed
     * messages are read from the payload and raised only while connected.
     */
    void ProcessXcmpMessage(XnlMessage message) {

        XnlDataMessage request = null;
        if (_requestState.get(message.GetTransactionId()) != null) {
            request = _requestState.get(message.GetTransactionId());
            _requestState.remove(message.GetTransactionId());
        }
        Object state = null;
        if (request != null)
            state = request.GetState();
        XcmpMessage retVal = null;
        byte[] bytes;
        bytes = message.GetRawData();

        // Data shorter than 16 bytes cannot hold the opcode at offset 14 and is dropped. Any
        // matching request entry has already been removed by this point.
        if (bytes == null || bytes.length < 16){
            return;
        }

        short inOperation = ConverterBinaryBE.ReadInt16(bytes, 14);
        // Battery-level messages are kept out of the log.
        if(!com.Belrevik.Enum.XcmpOpcode.GetNameByValue(inOperation).equals("BATLVL")){
            Console.WriteLine("ProcessXcmpMessage :operation:  " + inOperation + ";" + com.Belrevik.Enum.XcmpOpcode.GetNameByValue(inOperation) + ";" + Utils.bytesToHex(bytes));
        }
        if(inOperation == com.Belrevik.Enum.XcmpOpcode.DATAREQ.code){
            try {
                Log.d("TestLocation", "Received DATAREQ message "+ Utils.bytesToHex(message.GetPayload())+" "+Utils.bytesToHex(message.GetRawData()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inOperation == com.Belrevik.Enum.XcmpOpcode.DEVINITSTS.code) {

            // force connection
            byte displayFlag = bytes.length > 29 ? bytes[28] : 0;
            boolean isDispl = displayFlag != 0;
            Console.WriteLine("PLS HERE COMES MESSAGE!!!! " + displayFlag + " is display = "+String.valueOf(isDispl));
            // Only the first DEVINITSTS after connecting starts the cleanup thread, is answered and
            // raises OnConnect. Later ones are ignored until Disconnect clears _isConnected. The
            // reply reports XCMP version 2, a device type taken from the connection type, and
            // PowerUpSuccess.
            if (!_isConnected) {
                // Set before the cleanup thread starts, because that thread's loop runs only while
                // IsConnected is true.
                _isConnected = true;
                _cleanupThread = new Thread() {
                    @Override
                    public void run() {
                        Console.WriteLine("_cleanupThread running...");
                        CleanupThread();
                    }
                };
                _cleanupThread.start();
                XcmpDevInitStatus res = new XcmpDevInitStatus();
                res.setDevInitType(DeviceInitType.DeviceInitStatus);
                res.setXcmpVer(2);
                XcmpDeviceStatusInfo dev = new XcmpDeviceStatusInfo();
                if (_xnl.ConnectionType() == XnlConnectionType.Tcp)
                    dev.DevType = DeviceType.IPPeripheral;
                else
                    dev.DevType = DeviceType.NonIPPeripheral;
                dev.setDevStatus(DeviceStatus.PowerUpSuccess);
                res.setDeviceStatusInfo(dev);
                // The reply goes out with transaction id 0 and destination 0, and its opcode
                // decides whether Send tracks it.
                Send(res, null, null);
                if (OnConnect != null)
                    OnConnect.run(isDispl);

            }
        } else if (inOperation == com.Belrevik.Enum.XcmpOpcode.CHZNSELREP.code) {
            Log.d("TESTXCMP", "RECEIVED CHANNEL REPLY " + message.GetRawData().length);
            Log.d("TESTXCMP",  this.print(message.GetRawData()));
            ChannelZoneSelectReplyMessage reply = new ChannelZoneSelectReplyMessage(message.GetRawData());
            // A successful reply is only dumped to the log; no other action is taken on it.
            if(reply.success)
                Log.d("TESTXCMP",  reply.dump());
        } else if (inOperation == com.Belrevik.Enum.XcmpOpcode.CHZNSELSTAT.code) {
            boolean zoneChanged;
            ChannelZoneStateBroadcastMessage zsb = new ChannelZoneStateBroadcastMessage(message.GetRawData());
            // zoneChanged is true for the first broadcast and whenever the zone number differs
            // from the last one. Zone 2 followed by zone 2 gives false, and zone 2 followed by
            // zone 3 gives true. currentZoneState is replaced either way.
            zoneChanged = (this.currentZoneState == null || this.currentZoneState.getZoneNumber() != zsb.getZoneNumber());
            this.currentZoneState = zsb;
            Log.d("TESTXCMP", "CHANNEL SWITCH ON RADIO " + zsb.dump());
            // The service is started only when TMSService.IsDisplay is set.
            if (TMSService.IsDisplay) {
                Intent i = new Intent(m_context, TMSService.class);
                i.setAction("ScanDisplay");
                i.putExtra("zoneChanged", zoneChanged);
                m_context.startService(i);
            }

        } else if (inOperation == (com.Belrevik.Enum.XcmpOpcode.BATLVLR.code)) {
            Log.d("TESTXCMP", "BATTERY STATUS CHANGED " + inOperation);
            // Parsed from the whole raw message, not from the payload.
            XcmpBattery battery = new XcmpBattery(message.GetRawData());
            Intent i = new Intent(m_context, TMSService.class);
            i.setAction("BatteryStatus");
            // When both values are -1, only the battery state is sent. Otherwise Charge is sent,
            // or Level when Charge is -1. A reply with a failure result carries none of them and
            // is not sent.
            if (battery.Charge == -1 && battery.Level == -1) {
                i.putExtra("Status", battery.getBatteryState());
            } else {
                i.putExtra("Charge", battery.Charge == -1 ? battery.Level : battery.Charge);
            }
            if (battery.Result == 0)
                m_context.startService(i);

        } else if (_typeMap.get(inOperation) != null) {
            // The registered class needs a public constructor taking the raw byte array. Each
            // reflection failure is printed and leaves retVal null, so nothing is raised.
            Class<?> t = _typeMap.get(inOperation);
            Constructor<?> ctor = null;
            try {
                ctor = t.getConstructor(byte[].class);
                retVal = (XcmpMessage) ctor.newInstance((Object)bytes);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Typed messages that arrive before the first DEVINITSTS or after Disconnect are built but
        // not delivered.
        if (IsConnected() && retVal != null) {

            try {
                // After construction from the raw bytes, Read is given the payload, and then the
                // source XNL message is attached.
                retVal.Read(message.GetPayload());
            } catch (IOException e) {
                e.printStackTrace();
            }
            retVal.setXnlMessage(message);
            // An RSSI reply goes to OnRssiResult first and is then also passed to
            // OnMessageReceived with the same state.
            if (retVal instanceof XcmpRadioStatusReply) {
                XcmpRadioStatusReply reply = (XcmpRadioStatusReply) retVal;
                if (reply.getCondition() == StatusCondition.ReadRssi)
                    RaiseOnRssiResult(reply, state);
            }
            if (OnMessageReceived != null)
                OnMessageReceived.Invoke(retVal, state);

        }
    }

    /**
     * Must be called before any zone or battery broadcast arrives, because those branches use
     * m_context to build and start the service intent.
     */
    public void SetXcmpContext(Context context) {
        m_context = context;
    }

    private void RaiseOnRssiResult(XcmpRadioStatusReply xrsr, Object state) {
        if (xrsr.getCondition() == StatusCondition.ReadRssi) {
            if (OnRssiResult != null)
                OnRssiResult.run(xrsr.getRssi(), state);
        }
    }

    /**
     * Maps the link error to an XcmpError, defaulting to UnknownError. Only ConnectionFailure also
     * disconnects, so OnDisconnect runs before OnError is raised for it.
     */
    private void Handle_xnlOnError(XnlError error) {
        XcmpError xcmpError = XcmpError.UnknownError;
        switch (error) {
            case AlreadyConnected:
                xcmpError = XcmpError.AlreadyConnected;
                break;
            case ConnectionFailure:
                xcmpError = XcmpError.ConnectionFailure;
                Disconnect(false);
                break;
            case NoReply:
                xcmpError = XcmpError.NoReply;
                break;
            default:
                break;
        }
        if (OnError != null)
            OnError.run(xcmpError);
    }

    private void Handle_XnlSysMapReceived(SysmapDevice[] devices) {
        // Passes the device array through unchanged.
        if (OnSysMapBroadcast != null)
            OnSysMapBroadcast.run(devices);
    }

    private XnlDataMessage MakeXnlDataMessage() {
        // Each send gets its own message object, since a tracked one stays stored in _requestState
        // until its reply or its timeout.
        return new XnlDataMessage();
    }

}
