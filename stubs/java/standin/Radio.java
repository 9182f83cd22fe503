// Stand-in for the radio (a device) that the phone joins over Bluetooth PAN. It speaks just enough
// XNL/XCMP (TCP 8002), TMS texts (UDP 4007, DMR text 5016) and radio-to-radio files (UDP 4004) for
// the app to run against it, and plays the radio network: the other radios (contacts and "radios"
// of the settings) ack texts and take or send files as the far phone. Every answer is computed from
// its state (stubs/radio.properties); nothing is canned. Run it in the `radio` network namespace:
//   java -cp target/classes:<class path> standin.Radio stubs/radio.properties [key=value ...]
// It logs one line per thing it does on stdout and reads commands on stdin:
//   text <fromId> <message>   a TMS text from that radio to the phone (asks for an ack)
//   dmr <fromId> <message>    a DMR text from that radio to the phone
//   file <fromId> <path>      that radio's phone sends a file to the phone, one file at a time in the order typed
//   channel <n>|next|prev     the user turns the channel knob on the radio
package standin;

import com.Belrevik.Enum.XcmpOpcode;
import com.Tms.CAINetwork;
import com.motorola.TinyEncryptionAlgorithm;
import com.welriVio.CurrentConfig;
import com.welriVio.FIlesMessages.MessageTypes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Radio {
    static final Properties p = new Properties();
    static final SecureRandom random = new SecureRandom();
    static final char ESC = 0x1B;

    // state
    static int radioId, authIndex, zone, channel;
    static boolean display;
    static String[] zones, menu;
    static final Map<String, String[]> channels = new LinkedHashMap<>();
    static final List<Contact> contacts = new ArrayList<>();
    static InetAddress phone;
    static int tmsPort, dmrPort, filePort;

    static class Contact {
        String name; int number; boolean group;
        String[] submenu() {
            return group ? new String[]{"Call", "View", "Program Key"}
                    : new String[]{"Call", "Send Text", "View/Edit", "Call Alert", "Delete", "Program Key"};
        }
        int viewEntry() { return group ? 2 : 3; }
    }

    public static void main(String[] args) throws Exception {
        try (FileReader r = new FileReader(args[0])) { p.load(r); }
        for (int i = 1; i < args.length; i++) {
            int e = args[i].indexOf('=');
            p.setProperty(args[i].substring(0, e), args[i].substring(e + 1));
        }
        radioId = num("radio_id");
        authIndex = num("auth_index");
        display = num("display") != 0;
        zones = p.getProperty("zones").split(",");
        for (String z : zones) channels.put(z, p.getProperty("zone." + z).split(","));
        zone = num("zone");
        channel = num("channel");
        menu = p.getProperty("menu").split(",");
        for (int i = 1; i <= num("contacts"); i++) {
            String[] c = p.getProperty("contact." + i).split(",");
            Contact ct = new Contact();
            ct.name = c[0]; ct.number = Integer.parseInt(c[1]); ct.group = c[2].equals("group");
            contacts.add(ct);
        }
        phone = InetAddress.getByName(p.getProperty("phone"));
        tmsPort = num("tms_port"); dmrPort = num("dmr_port"); filePort = num("file_port");

        for (Contact c : contacts) endpoint(c.number);
        for (String id : p.getProperty("radios", "").split(","))
            if (!id.isEmpty()) endpoint(Integer.parseInt(id));
        // what reaches no radio on the air: logged, never answered
        listen(socket(null, tmsPort), (d, n, from) -> log("tms: text for a radio not on the air from " + from.getAddress().getHostAddress() + ", no ack"));
        listen(socket(null, filePort), (d, n, from) -> log("file: " + MessageTypes.GetNameByID(d[1] & 0x7f) + " for a radio not on the air, no answer"));

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(8002));
        thread(() -> {
            while (true) {
                Socket s = server.accept();
                thread(() -> new XnlSession(s).run());
            }
        });
        log("ready: radio " + radioId + ", XNL on TCP 8002, " + contacts.size() + " contacts, zone " + zoneName() + " channel " + channelName());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line.trim());
            } catch (Exception e) {
                log("command failed: " + line + ": " + e);
            }
        }
        System.exit(0);
    }

    static int num(String key) { return Integer.parseInt(p.getProperty(key).trim()); }

    static synchronized void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    interface Body { void run() throws Exception; }

    static void thread(Body b) {
        Thread t = new Thread(() -> {
            try { b.run(); } catch (Exception e) { log("error: " + e); }
        });
        t.setDaemon(true);
        t.start();
    }

    static void command(String line) throws Exception {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "text": sendText(Integer.parseInt(w[1]), w[2], false); break;
            case "dmr": sendText(Integer.parseInt(w[1]), w[2], true); break;
            case "file":
                int from = Integer.parseInt(w[1]); String path = w[2];
                FileSide.queue.execute(() -> {
                    try { FileSide.sendFile(from, path); } catch (Exception e) { log("error: " + e); }
                });
                break;
            case "channel":
                int n = channels.get(zoneName()).length;
                int c = w[1].equals("next") ? channel % n + 1 : w[1].equals("prev") ? (channel + n - 2) % n + 1 : Integer.parseInt(w[1]);
                if (c < 1 || c > n) { log("channel " + c + " does not exist in zone " + zoneName()); break; }
                channel = c;
                log("channel changed on the radio: zone " + zone + " channel " + channel + " (" + channelName() + ")");
                XnlSession s = XnlSession.current;
                if (s != null && s.connected) s.broadcastChannel();
                break;
            case "": break;
            default: log("unknown command: " + line);
        }
    }

    static String zoneName() { return zones[zone - 1]; }
    static String channelName() { return channels.get(zoneName())[channel - 1]; }

    static int u16(byte[] b, int i) { return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff); }
    static int i32(byte[] b, int i) { return ByteBuffer.wrap(b, i, 4).getInt(); }

    static byte[] cat(Object... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object x : parts) {
            if (x instanceof byte[]) o.write((byte[]) x, 0, ((byte[]) x).length);
            else o.write(((Number) x).intValue());
        }
        return o.toByteArray();
    }

    static byte[] short16(int v) { return new byte[]{(byte) (v >> 8), (byte) v}; }
    static byte[] int32(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    // ------------------------------------------------------------------ XNL / XCMP on TCP 8002

    static class XnlSession {
        static volatile XnlSession current;
        static final int MASTER = 0x0001, TEMP_BASE = 0x00F0, ASSIGNED = 0x0002, TID_BASE = 0x01;
        final Socket s;
        OutputStream out;
        byte[] seed;
        int temp, flag, ownTid, lastTid = -1, lastFlag = -1;
        volatile boolean connected;

        XnlSession(Socket s) { this.s = s; }

        void run() {
            log("xnl: phone connected from " + s.getInetAddress().getHostAddress());
            try {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                // master status broadcast: XNL version 9, master logical id, no data message sent yet
                send(0x02, 0, 0, 0, 0, cat(int32(9), short16(MASTER), 0));
                log("xnl: master status broadcast sent");
                while (true) {
                    int len = in.readUnsignedShort();
                    byte[] f = new byte[len + 2];
                    f[0] = (byte) (len >> 8); f[1] = (byte) len;
                    in.readFully(f, 2, len);
                    handle(f);
                }
            } catch (IOException e) {
                log("xnl: phone disconnected");
            } finally {
                connected = false;
                if (current == this) current = null;
                try { s.close(); } catch (IOException ignored) { }
            }
        }

        synchronized void send(int opcode, int proto, int flg, int dst, int tid, byte[] payload) throws IOException {
            out.write(cat(short16(payload.length + 12), short16(opcode), proto, flg & 7, short16(dst), short16(MASTER),
                    short16(tid), short16(payload.length), payload));
            out.flush();
        }

        void handle(byte[] f) throws IOException {
            int opcode = u16(f, 2), proto = f[4], flg = f[5] & 7, src = u16(f, 8), tid = u16(f, 10);
            byte[] pl = Arrays.copyOfRange(f, 14, f.length);
            switch (opcode) {
                case 0x03: // device master query
                    send(0x02, 0, 0, 0, 0, cat(int32(9), short16(MASTER), 0));
                    break;
                case 0x04: // auth key request
                    seed = new byte[8];
                    random.nextBytes(seed);
                    temp = TEMP_BASE + random.nextInt(0x0F);
                    send(0x05, 0, 0, src, tid, cat(short16(temp), seed));
                    log(String.format("xnl: auth key reply, temporary address 0x%04X, seed %s", temp, hex(seed)));
                    break;
                case 0x06: { // connection request: preferred address, device type, key slot, key
                    int slot = pl[3];
                    byte[] key = Arrays.copyOfRange(pl, 4, 12);
                    byte[] expected = seed == null ? null : seed.clone();
                    if (expected != null) TinyEncryptionAlgorithm.encrypt(expected);
                    boolean ok = expected != null && slot == authIndex && Arrays.equals(key, expected);
                    byte[] encrypted = expected == null ? new byte[8] : expected;
                    send(0x07, 0, 0, temp, tid, cat(ok ? 1 : 0, TID_BASE, short16(ok ? ASSIGNED : 0), short16(radioId & 0xffff), encrypted));
                    if (!ok) {
                        log("xnl: connection request refused (key slot " + slot + ", TEA answer " + hex(key) + ")");
                        break;
                    }
                    log(String.format("xnl: connection request accepted, address 0x%04X", ASSIGNED));
                    connected = true;
                    current = this;
                    // device init status: XCMP version, init status, RF transceiver, power-up success,
                    // descriptor pairs (device family, display, then attribute 1)
                    data(nextTid(), cat(short16(XcmpOpcode.DEVINITSTS.code), int32(2), 0, 1, short16(0), 6, 0, 0, 2, display ? 1 : 0, 1, 0));
                    log("xcmp: DEVINITSTS sent (display " + (display ? 1 : 0) + ")");
                    break;
                }
                case 0x0B: // data message: ack first, then the reply
                    send(0x0C, 1, flg, src, tid, new byte[0]);
                    if (tid == lastTid && flg == lastFlag) break; // a resend of what was just handled
                    lastTid = tid; lastFlag = flg;
                    if (proto == 1 && pl.length >= 2) xcmp(pl, tid);
                    break;
                default:
                    break; // acks of our data messages and anything else
            }
        }

        int nextTid() { ownTid = (ownTid + 1) & 0xff; return 0x8000 | ownTid; }

        void data(int tid, byte[] xcmp) throws IOException {
            flag = flag % 7 + 1;
            send(0x0B, 1, flag, ASSIGNED, tid, xcmp);
        }

        void xcmp(byte[] m, int tid) throws IOException {
            int op = u16(m, 0);
            String name = XcmpOpcode.GetNameByValue((short) op);
            if (op == (XcmpOpcode.RSTATUS.code & 0xffff)) rstatus(m[2], tid);
            else if (op == (XcmpOpcode.VERINFO.code & 0xffff)) {
                data(tid, cat(short16(0x800F), 0, p.getProperty("version").getBytes(StandardCharsets.US_ASCII), 0));
                log("xcmp: VERINFO -> " + p.getProperty("version"));
            } else if (op == (XcmpOpcode.NAVREQ.code & 0xffff)) nav(m[2] & 0xff, m[3], u16(m, 4), tid);
            else if (op == (XcmpOpcode.DISPTXTRQ.code & 0xffff)) dispText(m, tid);
            else if (op == (XcmpOpcode.CHZNSELREQ.code & 0xffff)) channelZone(m[2] & 0xff, u16(m, 3), u16(m, 5), tid);
            else if (op == (XcmpOpcode.BATLVLREQ.code & 0xffff)) {
                data(tid, cat(short16(XcmpOpcode.BATLVLR.code), 0, m.length > 2 ? m[2] : 0x80, num("battery.state"),
                        num("battery.charge"), short16(num("battery.voltage")), num("battery.level"), num("battery.condition")));
                log("xcmp: BATLVLREQ -> charge " + num("battery.charge") + "%");
            } else log("xcmp: " + name + " acked");
        }

        void rstatus(int cond, int tid) throws IOException {
            byte[] value;
            String shown;
            switch (cond) {
                case 0x0E: value = cat(0, radioId >> 16, radioId >> 8, radioId); shown = "radio id " + radioId; break;
                case 0x02: {
                    double rssi = -Double.parseDouble(p.getProperty("rssi"));
                    value = cat((int) rssi, (int) Math.round((rssi - (int) rssi) * 256));
                    shown = "rssi " + p.getProperty("rssi");
                    break;
                }
                case 0x07: value = p.getProperty("model").getBytes(StandardCharsets.US_ASCII); shown = "model " + p.getProperty("model"); break;
                case 0x08: case 0x09: value = p.getProperty("serial").getBytes(StandardCharsets.US_ASCII); shown = "serial " + p.getProperty("serial"); break;
                case 0x0D: value = new byte[]{1}; shown = "signalling mode digital"; break;
                default: value = null; shown = "unknown condition " + cond;
            }
            data(tid, cat(short16(XcmpOpcode.RSTATUSR.code), value == null ? 4 : 0, cond, value == null ? new byte[0] : value));
            log("xcmp: RSTATUS -> " + shown);
        }

        void channelZone(int fn, int z, int c, int tid) throws IOException {
            int oldZone = zone, oldChannel = channel, result = 0, rz = zone, rc = channel;
            int count = channels.get(zoneName()).length;
            switch (fn) {
                case 1: zone = zone % zones.length + 1; channel = 1; break;
                case 2: zone = (zone + zones.length - 2) % zones.length + 1; channel = 1; break;
                case 3: channel = channel % count + 1; break;
                case 4: channel = (channel + count - 2) % count + 1; break;
                case 5: if (z >= 1 && z <= zones.length && c >= 1 && c <= channels.get(zones[z - 1]).length) { zone = z; channel = c; } else result = 4; break;
                case 6: if (c >= 1 && c <= count) channel = c; else result = 4; break;
                case 7: if (z >= 1 && z <= zones.length) { zone = z; channel = 1; } else result = 4; break;
                case 0x80: break;
                case 0x81: rz = zones.length; break;
                case 0x82: if (z >= 1 && z <= zones.length) rc = channels.get(zones[z - 1]).length; else result = 4; break;
                default: result = 3;
            }
            if (fn < 0x80) { rz = zone; rc = channel; }
            data(tid, cat(short16(XcmpOpcode.CHZNSELREP.code), result, fn, short16(rz), short16(rc)));
            log("xcmp: CHZNSELREQ function " + fn + " -> result " + result + ", zone " + rz + " channel " + rc
                    + (fn < 0x80 ? " (" + channelName() + ")" : ""));
            if (zone != oldZone || channel != oldChannel) broadcastChannel();
        }

        void broadcastChannel() throws IOException {
            data(nextTid(), cat(short16(XcmpOpcode.CHZNSELSTAT.code), short16(zone), short16(channel)));
            log("xcmp: CHZNSELSTAT zone " + zone + " channel " + channel + " (" + channelName() + ")");
        }

        // ---------------------------------------------------------- menu and display

        static final int HOME = 0, MENU = 1, CONTACTS = 2, CONTACT = 3, VIEW = 4;
        static final String[] SCREENS = {"home", "menu", "contacts", "contact", "view"};
        int screen = HOME, entry, hl, contact, page;

        int items() {
            switch (screen) {
                case MENU: return menu.length;
                case CONTACTS: return contacts.size() + 2; // the contacts, then Manual Dial and New Contact
                case CONTACT: return contacts.get(contact).submenu().length;
                case VIEW: return 4;
                default: return 0;
            }
        }

        int enter(int id) {
            if (id < 1 || id > menu.length) return 1;
            if (menu[id - 1].equals("Contacts")) { screen = CONTACTS; hl = 0; }
            else { screen = MENU; entry = id; hl = id - 1; }
            return 0;
        }

        int select(int id) {
            switch (screen) {
                case MENU: return enter(id);
                case CONTACTS:
                    if (id >= 1 && id <= contacts.size()) { screen = CONTACT; contact = id - 1; hl = 0; return 0; }
                    return id >= 1 && id <= items() ? 7 : 4;
                case CONTACT:
                    if (id == contacts.get(contact).viewEntry()) { screen = VIEW; hl = 0; page = 0; return 0; }
                    return id >= 1 && id <= items() ? 7 : 4;
                default: return 2;
            }
        }

        void nav(int fn, int mode, int id, int tid) throws IOException {
            int result = 0, n = items();
            switch (fn) {
                case 0x01: result = enter(id); break;
                case 0x02: screen = HOME; break;
                case 0x03: result = select(hl + 1); break;
                case 0x05: result = select(id); break;
                case 0x06:
                    if (screen == VIEW) { screen = CONTACT; hl = contacts.get(contact).viewEntry() - 1; }
                    else if (screen == CONTACT) { screen = CONTACTS; hl = contact; }
                    else if (screen == CONTACTS || screen == MENU) screen = HOME;
                    else result = 2;
                    break;
                case 0x07: if (n > 0) hl = (hl + 1) % n; break;
                case 0x08: if (n > 0) hl = (hl + n - 1) % n; break;
                case 0x09: if (screen == VIEW) page = 1; break; // the number view has two pages, every other screen one
                case 0x0A: page = 0; break;
                case 0x80: case 0x81: break;
                default: result = 4;
            }
            data(tid, cat(short16(XcmpOpcode.NAVREP.code), result, fn, mode, short16(items())));
            log("xcmp: NAVREQ function " + fn + " id " + id + " -> result " + result + ", " + SCREENS[screen] + " screen, " + items() + " items");
        }

        // A screen is UTF-16BE text. Home: ESC "nM" line per row. Menu: ESC "3F" then ESC "nM" rows
        // (0: "Menu", 1: the entry). Lists: a 60-cell status bar (cell 59: the entry's type icon),
        // then rows, each ESC "[0F" ESC ESC "[hM" text, h = 1 on the highlighted row. The number view
        // shows View, the name and the label on its first page and the number on its second.
        String screenText() {
            switch (screen) {
                case HOME: return ESC + "0M" + zoneName() + ESC + "1M" + channelName() + ESC;
                case MENU: return ESC + "3F" + ESC + "0MMenu" + ESC + "1M" + menu[entry - 1] + ESC;
                case CONTACTS: {
                    List<String> rows = new ArrayList<>();
                    for (Contact c : contacts) rows.add(c.name);
                    rows.add("Manual Dial");
                    rows.add("New Contact");
                    return rows(' ', rows.toArray(new String[0]));
                }
                case CONTACT: {
                    Contact c = contacts.get(contact);
                    List<String> rows = new ArrayList<>(Arrays.asList(c.submenu()));
                    rows.add(0, c.name);
                    return rows(c.group ? '\uEFC5' : '\uEFC4', rows.toArray(new String[0]));
                }
                default: {
                    Contact c = contacts.get(contact);
                    String[] view = {"View", c.name, c.group ? "ID:" : "Number:", String.valueOf(c.number)};
                    return rows(c.group ? '\uEFC5' : '\uEFC4', page == 0 ? Arrays.copyOfRange(view, 0, 3) : Arrays.copyOfRange(view, 3, 4));
                }
            }
        }

        String rows(char icon, String... rows) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 59; i++) s.append(' ');
            s.append(icon);
            for (int i = 0; i < rows.length; i++)
                s.append(ESC).append("[0F").append(ESC).append(ESC).append('[').append(i == hl ? '1' : '0').append('M').append(rows[i]);
            return s.toString();
        }

        void dispText(byte[] m, int tid) throws IOException {
            int fn = m[2], token = m[3];
            byte[] field = m.length >= 11 ? Arrays.copyOfRange(m, 4, 9) : new byte[]{0, 0, 0, 1, 1};
            if (!display) {
                data(tid, cat(short16(XcmpOpcode.DISPTXTRP.code), 7, fn, token, field, short16(0)));
                log("xcmp: DISPTXTRQ -> no display");
                return;
            }
            byte[] text = fn == 1 ? screenText().getBytes(StandardCharsets.UTF_16BE) : new byte[0];
            field[4] = 1; // UCS-2 big endian
            data(tid, cat(short16(XcmpOpcode.DISPTXTRP.code), 0, fn, token, field, short16(text.length), text));
            log("xcmp: DISPTXTRQ function " + fn + " -> " + SCREENS[screen] + " screen"
                    + (screen == HOME ? " (" + zoneName() + " / " + channelName() + ")" : screen == MENU ? " (" + menu[entry - 1] + ")" : ""));
        }
    }

    // ------------------------------------------------------------------ the radio network (UDP)

    interface Receiver { void receive(byte[] d, int n, InetSocketAddress from) throws Exception; }

    static final Map<Integer, Endpoint> endpoints = new ConcurrentHashMap<>();

    /** A radio on the air: its TMS and file sockets on every CAI network address of its id. */
    static class Endpoint {
        final int id;
        final List<DatagramSocket> tms = new ArrayList<>(), files = new ArrayList<>();
        int seq;

        Endpoint(int id) throws IOException {
            this.id = id;
            for (String net : p.getProperty("networks").split(",")) {
                InetAddress a = CAINetwork.getAddressByCAIandRadioID(Integer.parseInt(net.trim()), id);
                DatagramSocket t = socket(a, tmsPort), f = socket(a, filePort);
                tms.add(t);
                files.add(f);
                listen(t, (d, n, from) -> tmsIn(this, t, d, n, from));
                listen(f, (d, n, from) -> FileSide.in(this, f, d, n, from));
            }
        }
    }

    static synchronized Endpoint endpoint(int id) throws IOException {
        Endpoint e = endpoints.get(id);
        if (e == null) endpoints.put(id, e = new Endpoint(id));
        return e;
    }

    static DatagramSocket socket(InetAddress a, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(a, port));
        return s;
    }

    static void listen(DatagramSocket s, Receiver r) {
        thread(() -> {
            byte[] buf = new byte[65536];
            while (true) {
                DatagramPacket d = new DatagramPacket(buf, buf.length);
                s.receive(d);
                try {
                    r.receive(Arrays.copyOf(d.getData(), d.getLength()), d.getLength(), (InetSocketAddress) d.getSocketAddress());
                } catch (Exception e) {
                    log("error: " + e);
                }
            }
        });
    }

    // TMS: length, first header (ext 0x80, ack 0x40, reserved 0x20, type), address length, UTF-16LE
    // address, sub headers while ext is set (seq in the low 5 bits of the first, seq ext in bits 5-6
    // and encoding in bits 0-4 of the second), then UTF-16LE text.
    static void tmsIn(Endpoint ep, DatagramSocket s, byte[] d, int n, InetSocketAddress from) throws IOException {
        if (n < 4) return;
        int h = d[2] & 0xff, type = h & 0x1f, idx = 4 + Math.max(d[3], 0);
        List<Integer> subs = new ArrayList<>();
        for (boolean ext = (h & 0x80) != 0; ext && idx < n; idx++) {
            subs.add(d[idx] & 0xff);
            ext = (d[idx] & 0x80) != 0;
        }
        int seq = subs.isEmpty() ? 0 : subs.get(0) & 0x1f, seqExt = subs.size() > 1 ? (subs.get(1) >> 5) & 3 : 0;
        if (type == 31) {
            log("tms: phone acked text seq " + seq + " from " + ep.id);
        } else if (type == 0) {
            String text = new String(d, idx, n - idx, StandardCharsets.UTF_16LE).trim();
            boolean ack = (h & 0x40) != 0;
            if (ack) {
                int sub1 = seqExt << 5;
                byte[] a = sub1 != 0 ? cat(0, 0, 0x9F, 0, 0x80 | seq, sub1) : cat(0, 0, 0x9F, 0, seq);
                if (seq == 0 && sub1 == 0) a = cat(0, 0, 0x1F, 0);
                a[1] = (byte) (a.length - 2);
                s.send(new DatagramPacket(a, a.length, from));
            }
            log("tms: text to " + ep.id + " from " + from.getAddress().getHostAddress() + " (seq " + seq + "): " + text + (ack ? " -> ack sent" : ""));
        } else {
            log("tms: message type " + type + " to " + ep.id + " ignored");
        }
    }

    static void sendText(int from, String text, boolean dmr) throws IOException {
        Endpoint ep = endpoint(from);
        DatagramSocket s = ep.tms.get(0);
        if (dmr) {
            byte[] b = text.getBytes(StandardCharsets.UTF_16BE);
            s.send(new DatagramPacket(b, b.length, phone, dmrPort));
            log("dmr: text sent to phone from " + from + ": " + text);
            return;
        }
        ep.seq = ep.seq % 31 + 1;
        byte[] b = cat(0, 0, 0x80 | 0x40 | 0x20, 0, 0x80 | ep.seq, 4, text.getBytes(StandardCharsets.UTF_16LE));
        b[0] = (byte) ((b.length - 2) >> 8);
        b[1] = (byte) (b.length - 2);
        s.send(new DatagramPacket(b, b.length, phone, tmsPort));
        log("tms: text sent to phone from " + from + " (seq " + ep.seq + "): " + text);
    }

    // ------------------------------------------------------------------ radio-to-radio files

    /**
     * The far phone's side of a file transfer on UDP 4004. Packets: a 12-byte RTP-style header (byte 0:
     * version 2, padding, needAck, csrc count; byte 1: marker and 7-bit type; sequence; timestamp =
     * file offset of data; ssrc = transfer id), then the payload. Replies go to port 4004 of the
     * sender's address.
     */
    static class FileSide {
        static final Map<Integer, Rx> rx = new ConcurrentHashMap<>();
        static final Map<Integer, Tx> tx = new ConcurrentHashMap<>();
        static int lossCount;
        /** The files typed go out one at a time in their order, as the app's own sender queues its files. */
        static final ExecutorService queue = Executors.newSingleThreadExecutor();

        static class Rx {
            int id, length, chunk, ackSeq;
            String name;
            byte[] data;
            boolean[] got;
            boolean done;
            final List<Integer> seqs = new ArrayList<>();
            final List<Integer> lostOnce = new ArrayList<>();
        }

        static class Tx {
            final Object lock = new Object();
            byte[] reply;
        }

        static byte[] header(int needAck, int marker, int type, int seq, long ts, int ssrc) {
            return cat(0x80 | (needAck << 4), (marker << 7) | type, short16(seq), int32((int) ts), int32(ssrc));
        }

        static void send(DatagramSocket s, InetAddress to, byte[] b) throws IOException {
            s.send(new DatagramPacket(b, b.length, to, filePort));
        }

        static void in(Endpoint ep, DatagramSocket s, byte[] d, int n, InetSocketAddress from) throws IOException {
            if (n < 12) return;
            int type = d[1] & 0x7f, seq = u16(d, 2), ts = i32(d, 4), id = i32(d, 8);
            byte[] pl = Arrays.copyOfRange(d, 12, n);
            InetAddress to = from.getAddress();
            Tx t = tx.get(id);
            if (t != null && (type == MessageTypes.Acknowledge || type == MessageTypes.Report || type == MessageTypes.StopSession || type == MessageTypes.Cancel)) {
                synchronized (t.lock) { t.reply = d; t.lock.notifyAll(); }
                if (type == MessageTypes.Cancel) send(s, to, cat(header(0, 1, MessageTypes.Acknowledge, 800, 0, id), 1));
                return;
            }
            Rx r = rx.get(id);
            switch (type) {
                case MessageTypes.StartSession:
                    if (r == null) {
                        r = new Rx();
                        r.id = id; r.length = i32(pl, 0); r.chunk = i32(pl, 4);
                        r.name = new String(pl, 8, pl.length - 8, StandardCharsets.UTF_8).trim();
                        r.data = new byte[r.length];
                        r.got = new boolean[(r.length + r.chunk - 1) / r.chunk];
                        r.seqs.add(seq);
                        r.ackSeq = r.seqs.size() + 1;
                        r.seqs.add(r.ackSeq);
                        rx.put(id, r);
                        log("file: session " + id + " to " + ep.id + ": " + r.name + ", " + r.length + " bytes in chunks of " + r.chunk);
                    }
                    send(s, to, cat(header(0, 1, MessageTypes.Acknowledge, r.ackSeq, 0, id), 1));
                    break;
                case MessageTypes.Data:
                    if (r == null || r.done || r.chunk <= 0 || ts < 0 || ts + pl.length > r.length) break;
                    int every = num("data_loss_every");
                    if (every > 0 && ++lossCount % every == 0 && !r.lostOnce.contains(ts)) {
                        r.lostOnce.add(ts);
                        log("file: data at offset " + ts + " of session " + id + " lost on the air");
                        break;
                    }
                    System.arraycopy(pl, 0, r.data, ts, pl.length);
                    r.got[ts / r.chunk] = true;
                    break;
                case MessageTypes.StopSession: {
                    if (r == null) break;
                    if (!r.seqs.contains(seq)) r.seqs.add(seq);
                    List<Integer> missing = new ArrayList<>();
                    for (int i = 0; i < r.got.length; i++) if (!r.got[i]) missing.add(i * r.chunk);
                    if (!missing.isEmpty()) {
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        int rseq = r.seqs.size() + 1;
                        r.seqs.add(rseq);
                        o.write(header(0, 0, MessageTypes.Report, rseq, 0, id));
                        for (int off : missing) o.write(int32(off));
                        send(s, to, o.toByteArray());
                        log("file: session " + id + " misses offsets " + missing + ", report sent");
                        break;
                    }
                    send(s, to, cat(header(0, 1, MessageTypes.StopSession, seq + 1, 0, id), 1));
                    if (!r.done) {
                        r.done = true;
                        File dir = new File(p.getProperty("files"));
                        dir.mkdirs();
                        File f = new File(dir, new File(r.name).getName());
                        Files.write(f.toPath(), r.data);
                        log("file: received " + r.name + " (" + r.length + " bytes) for " + ep.id + ", saved as " + f.getPath());
                    }
                    break;
                }
                case MessageTypes.Cancel:
                    if (r != null) {
                        rx.remove(id);
                        log("file: session " + id + " cancelled by the phone");
                    }
                    send(s, to, cat(header(0, 1, MessageTypes.Acknowledge, 800, 0, id), 1));
                    break;
                default:
                    break; // progress reports
            }
        }

        static byte[] await(Tx t, int... types) throws InterruptedException {
            synchronized (t.lock) {
                long end = System.currentTimeMillis() + 60 * 1000;
                while (true) {
                    if (t.reply != null) {
                        byte[] r = t.reply;
                        t.reply = null;
                        for (int type : types) if ((r[1] & 0x7f) == type) return r;
                        if ((r[1] & 0x7f) == MessageTypes.Cancel) return r;
                        continue;
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) return null;
                    t.lock.wait(left);
                }
            }
        }

        /**
         * Sends msg and waits for a reply of one of the types as the app's own sender does
         * (ResponseHandler): the send again after each wait of up to 60 s without one, until
         * CurrentConfig.timeout has passed. Null if none came.
         */
        static byte[] exchange(DatagramSocket s, Tx t, byte[] msg, int... types) throws Exception {
            byte[] r = null;
            for (long start = System.currentTimeMillis(); r == null && System.currentTimeMillis() - start < CurrentConfig.timeout; r = await(t, types))
                send(s, phone, msg);
            return r;
        }

        static void sendFile(int from, String path) throws Exception {
            Endpoint ep = endpoint(from);
            DatagramSocket s = ep.files.get(0);
            byte[] data = Files.readAllBytes(new File(path).toPath());
            int chunk = num("file_chunk"), id = random.nextInt(Integer.MAX_VALUE - 1) + 1, seq = 1;
            String name = new File(path).getName();
            Tx t = new Tx();
            tx.put(id, t);
            try {
                byte[] start = cat(header(1, 1, MessageTypes.StartSession, seq, 0, id), int32(data.length), int32(chunk), name.getBytes(StandardCharsets.UTF_8));
                byte[] r = exchange(s, t, start, MessageTypes.Acknowledge);
                if (r == null || (r[1] & 0x7f) != MessageTypes.Acknowledge || r.length < 13 || r[12] == 0) {
                    log("file: phone did not take " + name + " from " + from + (r == null ? " (no answer)" : " (" + MessageTypes.GetNameByID(r[1] & 0x7f) + ")"));
                    return;
                }
                seq = u16(r, 2) + 1;
                log("file: phone accepted " + name + " (" + data.length + " bytes) from " + from + ", session " + id);
                List<Integer> offsets = new ArrayList<>();
                for (int off = 0; off < data.length; off += chunk) offsets.add(off);
                for (int round = 0; round < 10; round++) {
                    for (int off : offsets) {
                        send(s, phone, cat(header(0, 0, MessageTypes.Data, 0, off, id), Arrays.copyOfRange(data, off, Math.min(off + chunk, data.length))));
                        Thread.sleep(2);
                    }
                    Thread.sleep(1500); // as a phone does: the end goes out once its send queue has drained
                    r = exchange(s, t, cat(header(1, 1, MessageTypes.StopSession, seq, 0, id), 1), MessageTypes.Report, MessageTypes.StopSession);
                    if (r == null) { log("file: no answer from the phone to the end of " + name); return; }
                    int type = r[1] & 0x7f;
                    if (type == MessageTypes.Cancel) { log("file: phone cancelled " + name); return; }
                    seq = u16(r, 2) + 1;
                    if (type == MessageTypes.StopSession) { log("file: sent " + name + " to phone from " + from); return; }
                    offsets.clear();
                    for (int i = 12; i + 4 <= r.length; i += 4) offsets.add(i32(r, i));
                    log("file: phone misses offsets " + offsets + " of " + name + ", resending");
                }
            } finally {
                tx.remove(id);
            }
        }
    }
}
