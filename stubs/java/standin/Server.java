/*
 * A small working replacement of the message/file/event server that the app reaches over UDP 4106
 * (PLAN.md, "The server"). It runs in the `radio` network namespace, where every CAI address
 * (12.x.y.z, 14.x.y.z) is local, and speaks the app's own SIP format through the app's
 * com.welriVio.SIPMessage classes. Users, passwords and button keys come from a settings file
 * (stubs/server.properties); sign-ins, text relay with delivery notify, file upload and download
 * sessions with lost-range reports, events and config-change pushes are computed from that state.
 * One stdout line per thing it does; commands on stdin:
 *   text FROM_ID WORDS...          send a text to the phone from the contact FROM_ID
 *   file FROM_ID PATH              offer the file at PATH to the phone (download session)
 *   event ID TYPE NAME [PARAMETER] push an event with one key
 *   config ID TYPE NAME [PARAMETER] set that key of the signed-in user and push the user's keys
 *   disconnect                     drop the sign-in and push the empty user name (CheckForDisconnect)
 *   lose N                         lose the next N file data packets (either way)
 *   quit
 */
package standin;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.SIPMessage.AttachStruct;
import com.welriVio.SIPMessage.ConvertSIPData;
import com.welriVio.SIPMessage.KeyStruct;
import com.welriVio.SIPMessage.LostDataStruct;
import com.welriVio.SIPMessage.SIPEventMessage;
import com.welriVio.SIPMessage.SIPHeader;
import com.welriVio.SIPMessage.SIPMessage;
import com.welriVio.SIPMessage.SIPRTPHeader;
import com.welriVio.SIPMessage.SIPRegistrationMessage;
import com.welriVio.SIPMessage.SIPSessionMessage;
import com.welriVio.SIPMessage.SIPTextMessage;
import com.welriVio.SIPMessage.SIPTextMessageNotify;
import com.welriVio.SIPMessage.TagTypes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public class Server {
    static final int PORT = 4106;
    static final int CHUNK = 512; // the app's download side counts blocks of 512 bytes

    static class User {
        String name;
        String password;
        int id;
        final List<KeyStruct> keys = new ArrayList<>();
    }

    static class Session {
        String id;
        boolean upload;
        String name;
        String attachId;
        int peer; // upload: the target contact; download: the contact it comes from
        byte[] data;
        int ssrc;
        final TreeMap<Integer, Integer> got = new TreeMap<>(); // upload: offset -> length arrived
        InetAddress phone;
        DatagramSocket socket;
        volatile boolean closed;
    }

    final Properties settings = new Properties();
    final int serverId;
    final List<Integer> networks = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<InetAddress, User> signedIn = new HashMap<>();
    final Map<InetAddress, DatagramSocket> sockets = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Deque<Session> awaitingOpen = new ArrayDeque<>();
    final Map<Integer, String> pushes = new HashMap<>(); // request id -> what was pushed
    final Map<Integer, Session> queries = new HashMap<>(); // lost-range query id -> download
    final Map<Integer, byte[]> answered = new HashMap<>(); // the phone's request id -> our answer
    final File store;
    InetAddress phone;
    int nextRequest = 10000000 + new Random().nextInt(100000000); // above the app's own ids
    int lose;

    public static void main(String[] args) throws Exception {
        if (Server.class.getClassLoader() == ClassLoader.getSystemClassLoader()) {
            // run again through a loader whose android.util.Log works without Android
            ClassLoader loader = new AppLoader();
            loader.loadClass(Server.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        new Server(args.length > 0 ? args[0] : "stubs/server.properties").run();
    }

    Server(String settingsPath) throws IOException {
        try (InputStream in = new FileInputStream(settingsPath)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        serverId = Integer.parseInt(settings.getProperty("server.id").trim());
        for (String net : settings.getProperty("networks", "12").split(","))
            networks.add(Integer.parseInt(net.trim()));
        for (String name : settings.getProperty("users", "").split(",")) {
            if (name.trim().isEmpty())
                continue;
            User u = new User();
            u.name = name.trim();
            u.password = settings.getProperty(u.name + ".password", "");
            u.id = Integer.parseInt(settings.getProperty(u.name + ".id").trim());
            for (String key : settings.getProperty(u.name + ".keys", "").split(","))
                if (!key.trim().isEmpty())
                    u.keys.add(parseKey(key.trim().split(":", -1)));
            users.put(u.name, u);
        }
        store = new File(settings.getProperty("files.dir", "target/server-files"));
        String phoneAddress = settings.getProperty("phone.address");
        if (phoneAddress != null)
            phone = InetAddress.getByName(phoneAddress.trim());
    }

    static KeyStruct parseKey(String[] p) {
        return new KeyStruct(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "");
    }

    void run() throws IOException {
        // One socket a known address (the server and each user on every network), so that the
        // socket tells which address the phone sent to and answers come from it; what is sent to
        // any other address reaches the catch-all socket (a text's target is then unknown).
        listen(null);
        for (int net : networks) {
            listen(address(net, serverId));
            for (User u : users.values())
                listen(address(net, u.id));
        }
        log("listening on UDP " + PORT + " as server " + serverId + " (" + address(networks.get(0), serverId).getHostAddress() + "), users " + users.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit"))
                break;
            if (!line.isEmpty()) {
                try {
                    command(line);
                } catch (Exception e) {
                    log("command failed: " + line + ": " + e);
                }
            }
        }
        log("stopped");
        System.exit(0);
    }

    // ---- sockets ----

    static InetAddress address(int net, int id) throws IOException {
        return InetAddress.getByAddress(new byte[]{(byte) net, (byte) (id >> 16), (byte) (id >> 8), (byte) id});
    }

    static int id(InetAddress a) {
        byte[] b = a.getAddress();
        return (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    /** The socket bound to this address (port 4106), made on first use; null: the catch-all. */
    synchronized DatagramSocket listen(InetAddress local) throws IOException {
        DatagramSocket s = sockets.get(local);
        if (s != null)
            return s;
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(local == null ? new InetSocketAddress(PORT) : new InetSocketAddress(local, PORT));
        sockets.put(local, socket);
        Thread t = new Thread(() -> receive(socket, local));
        t.setDaemon(true);
        t.start();
        return socket;
    }

    void receive(DatagramSocket socket, InetAddress local) {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
                handle(socket, local, Arrays.copyOf(p.getData(), p.getLength()), p.getAddress());
            } catch (Exception e) {
                log("error: " + e);
            }
        }
    }

    void send(DatagramSocket socket, InetAddress to, byte[] bytes) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, to, PORT));
    }

    static byte[] packet(SIPHeader header, int requestId, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.Render());
        ConvertSIPData.WriteVarInt(out, requestId);
        if (body != null)
            out.write(body);
        return out.toByteArray();
    }

    static byte[] ack(int requestId, byte[] body) throws IOException {
        return packet(new SIPHeader(true, false, true, false, body != null), requestId, body);
    }

    static byte[] error(int requestId, int code, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new SIPHeader(true, false, true, true, false).Render());
        ConvertSIPData.WriteVarInt(out, requestId);
        ConvertSIPData.WriteVarInt(out, code);
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        ConvertSIPData.WriteVarInt(out, t.length);
        out.write(t);
        return out.toByteArray();
    }

    void answer(DatagramSocket socket, InetAddress to, int requestId, byte[] bytes) throws IOException {
        answered.put(requestId, bytes);
        send(socket, to, bytes);
    }

    /** A request from the server to the phone; with con set it asks for a reply. */
    int push(InetAddress from, byte[] body, String what, boolean con) throws IOException {
        if (phone == null)
            throw new IOException("no phone has reached the server yet");
        int requestId = nextRequest++;
        if (what != null)
            pushes.put(requestId, what);
        send(listen(from), phone, packet(new SIPHeader(false, con, true, false, true), requestId, body));
        return requestId;
    }

    // ---- what the phone sends ----

    synchronized void handle(DatagramSocket socket, InetAddress local, byte[] b, InetAddress from) throws Exception {
        if ((b[0] & 0xC0) != 0) {
            data(b, from);
            return;
        }
        phone = from;
        ByteArrayStream in = new ByteArrayStream(b);
        SIPHeader h = new SIPHeader((byte) in.read());
        int req = h.RID ? ConvertSIPData.ReadVarInt(in) : -1;
        String errorText = null;
        int errorCode = 0;
        if (h.ERR) {
            errorCode = ConvertSIPData.ReadVarInt(in);
            errorText = ConvertSIPData.convertByteArrayToString(in, ConvertSIPData.ReadVarInt(in));
        }
        if (h.ACK) {
            reply(req, errorCode, errorText, h, in, from);
            return;
        }
        if (answered.containsKey(req)) { // a repeated request gets the same answer
            send(socket, from, answered.get(req));
            return;
        }
        if (!h.EXT)
            return;
        int start = in.GetPos();
        int type = ConvertSIPData.ReadVarInt(in);
        switch (type) {
            case 1:
                in.SetPos(start);
                register(socket, from, h, req, new SIPRegistrationMessage(in, from, h));
                break;
            case 7:
                text(socket, local, from, req, new SIPTextMessage(in, from, h));
                break;
            case 16:
                session(socket, from, req, new SIPSessionMessage(in, from, h));
                break;
            case 18:
                event(socket, from, req, new SIPEventMessage(in, from, h));
                break;
            default:
                log("message of unknown type " + type + " from " + from.getHostAddress());
                answer(socket, from, req, error(req, 400, "Unknown message type " + type));
        }
    }

    void register(DatagramSocket socket, InetAddress from, SIPHeader h, int req, SIPRegistrationMessage m) throws Exception {
        String name = (String) field(m, "userName");
        String password = (String) field(m, "userPass");
        if (name.isEmpty()) {
            User u = signedIn.remove(from);
            log("unregister from " + from.getHostAddress() + ": " + (u == null ? "nobody was signed in" : u.name + " signed out"));
            if (h.CON)
                answer(socket, from, req, ack(req, null));
            return;
        }
        User u = name.equals("?") ? signedIn.get(from) : users.get(name);
        String refusal = null;
        if (u == null)
            refusal = name.equals("?") ? "No user is signed in from this radio" : "Unknown user " + name;
        else if (!name.equals("?") && !u.password.equals(password))
            refusal = "Wrong password";
        if (refusal != null) {
            log((name.equals("?") ? "sign-in check" : "sign-in of " + name) + " refused: " + refusal);
            answer(socket, from, req, error(req, name.equals("?") ? 404 : 401, refusal));
            return;
        }
        if (!name.equals("?"))
            signedIn.put(from, u);
        log((name.equals("?") ? "sign-in check: " : "signed in: ") + u.name + " from " + from.getHostAddress() + ", " + u.keys.size() + " keys");
        answer(socket, from, req, ack(req, userBody(1, u.name, u.keys)));
    }

    static byte[] userBody(int type, String name, List<KeyStruct> keys) throws IOException {
        SIPMessage m = new SIPMessage(type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(m.Render());
        if (name != null)
            m.WriteFieldIntoBytes(TagTypes.UserName, name, out);
        for (KeyStruct k : keys) {
            ConvertSIPData.WriteVarInt(out, TagTypes.key);
            out.write(k.Render()); // starts with its own length
        }
        return out.toByteArray();
    }

    boolean knownContact(int id) {
        if (id == serverId)
            return true;
        for (User u : users.values())
            if (u.id == id)
                return true;
        return false;
    }

    void text(DatagramSocket socket, InetAddress local, InetAddress from, int req, SIPTextMessage m) throws Exception {
        int target = local == null ? -1 : id(local);
        boolean known = local != null && knownContact(target);
        String who = signedIn.containsKey(from) ? signedIn.get(from).name : from.getHostAddress();
        SIPTextMessageNotify notify = new SIPTextMessageNotify(9);
        notify.requestID = m.requestID;
        notify.source = target;
        notify.notifyType = known ? 2 : 3;
        notify.reason = known ? "" : "Unknown target";
        if (m.attach != null) {
            Session s = new Session();
            s.upload = true;
            s.attachId = (String) field(m.attach, "id");
            s.name = (String) field(m.attach, "name");
            s.peer = target;
            s.phone = from;
            s.socket = socket;
            if (!known) {
                log("file " + s.name + " from " + who + " refused: unknown target");
                answer(socket, from, req, error(req, 404, "Unknown target"));
                return;
            }
            awaitingOpen.add(s);
            log("file offered by " + who + " to " + target + ": " + s.name);
            answer(socket, from, req, ack(req, notify.Render()));
            return;
        }
        log("text from " + who + " to " + (local == null ? "an unknown address" : target) + ": " + m.text);
        answer(socket, from, req, ack(req, null));
        push(local == null ? address(networks.get(0), serverId) : local, notify.Render(), null, false);
        log("notify to " + who + ": " + (known ? "delivered" : notify.reason));
    }

    void session(DatagramSocket socket, InetAddress from, int req, SIPSessionMessage m) throws Exception {
        Session s = m.mode == 1 ? null : sessions.get(m.sessionID);
        if (m.mode != 1 && s == null) {
            log("session message for unknown session " + m.sessionID);
            answer(socket, from, req, error(req, 404, "Unknown session"));
            return;
        }
        SIPSessionMessage r = new SIPSessionMessage(16);
        r.mode = m.mode;
        r.sessionID = m.sessionID;
        switch (m.mode) {
            case 1: { // open: the session for the oldest file waiting for one
                for (Iterator<Session> it = awaitingOpen.iterator(); it.hasNext() && s == null; ) {
                    Session w = it.next();
                    if (w.phone.equals(from)) {
                        s = w;
                        it.remove();
                    }
                }
                if (s == null) {
                    log("session open refused: no file waits for a session");
                    answer(socket, from, req, error(req, 404, "No file waits for a session"));
                    return;
                }
                s.id = UUID.randomUUID().toString();
                sessions.put(s.id, s);
                r.sessionID = s.id;
                log("session " + s.id + " opened for the " + (s.upload ? "upload" : "download") + " of " + s.name);
                answer(socket, from, req, ack(req, r.Render()));
                break;
            }
            case 2: // upload: what will come
                s.ssrc = m.SSRC;
                s.data = new byte[Math.max(m.fileLength, 0)];
                log("upload of " + s.name + ": " + s.data.length + " bytes, ssrc " + s.ssrc);
                answer(socket, from, req, ack(req, r.Render()));
                break;
            case 3: { // download: the phone is ready for the data
                s.ssrc = m.SSRC;
                r.fileLength = s.data.length;
                r.fileID = s.attachId;
                r.fileType = 1;
                log("download of " + s.name + ": " + s.data.length + " bytes, ssrc " + s.ssrc);
                answer(socket, from, req, ack(req, r.Render()));
                final Session d = s;
                Thread t = new Thread(() -> sendFile(d));
                t.setDaemon(true);
                t.start();
                break;
            }
            case 5: { // the phone asks which ranges of its upload are missing
                List<int[]> lost = lost(s);
                log("lost ranges of " + s.name + ": " + describe(lost));
                answer(socket, from, req, ack(req, withLost(r, lost)));
                break;
            }
            case 7: // close
                s.closed = true;
                sessions.remove(s.id);
                if (s.upload && lost(s).isEmpty()) {
                    store.mkdirs();
                    Files.write(new File(store, new File(s.name).getName()).toPath(), s.data);
                    log("file stored: " + s.name + ", " + s.data.length + " bytes, for " + s.peer);
                } else
                    log("session " + s.id + " closed (" + (s.upload ? "upload incomplete" : "download of " + s.name + " done") + ")");
                answer(socket, from, req, ack(req, null));
                break;
            case 4: // cancel
                s.closed = true;
                sessions.remove(s.id);
                log((s.upload ? "upload" : "download") + " of " + s.name + " cancelled: " + m.reason);
                answer(socket, from, req, ack(req, null));
                break;
            default:
                log("session mode " + m.mode + " not handled");
                answer(socket, from, req, error(req, 400, "Unknown mode"));
        }
    }

    static List<int[]> lost(Session s) {
        List<int[]> lost = new ArrayList<>();
        int at = 0;
        for (Map.Entry<Integer, Integer> e : s.got.entrySet()) {
            if (e.getKey() > at)
                lost.add(new int[]{at, e.getKey() - at});
            at = Math.max(at, e.getKey() + e.getValue());
        }
        if (s.data != null && at < s.data.length)
            lost.add(new int[]{at, s.data.length - at});
        return lost;
    }

    static String describe(List<int[]> ranges) {
        StringBuilder sb = new StringBuilder();
        for (int[] r : ranges)
            sb.append(sb.length() == 0 ? "" : ", ").append(r[0]).append('+').append(r[1]);
        return sb.length() == 0 ? "none" : sb.toString();
    }

    static byte[] withLost(SIPSessionMessage m, List<int[]> lost) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(m.Render());
        for (int[] r : lost) {
            byte[] range = new LostDataStruct(r[0], r[1]).Render();
            ConvertSIPData.WriteVarInt(out, TagTypes.LostData);
            ConvertSIPData.WriteVarInt(out, range.length);
            out.write(range);
        }
        return out.toByteArray();
    }

    /** RTP data of an upload, stored by its offset (the RTP timestamp). */
    void data(byte[] b, InetAddress from) {
        SIPRTPHeader h = ConvertSIPData.GetSIPRTPHeader(b);
        Session s = null;
        for (Session x : sessions.values())
            if (x.upload && x.ssrc == (int) h.ssrcId && !x.closed)
                s = x;
        int offset = (int) h.timestamp, length = b.length - 12;
        if (s == null || s.data == null || offset < 0 || offset + length > s.data.length) {
            log("data for no open upload (ssrc " + h.ssrcId + ", offset " + offset + ") from " + from.getHostAddress());
            return;
        }
        if (lose > 0) {
            lose--;
            log("data lost: " + s.name + " offset " + offset + " length " + length);
            return;
        }
        System.arraycopy(b, 12, s.data, offset, length);
        s.got.put(offset, Math.max(length, s.got.getOrDefault(offset, 0)));
        log("data: " + s.name + " offset " + offset + " length " + length);
    }

    /** The phone's reply to something the server pushed. */
    void reply(int req, int errorCode, String errorText, SIPHeader h, ByteArrayStream in, InetAddress from) throws Exception {
        Session d = queries.remove(req);
        if (d != null) {
            if (h.EXT && ConvertSIPData.ReadVarInt(in) == 16) {
                List<int[]> lost = new ArrayList<>();
                for (Object l : (List<?>) field(new SIPSessionMessage(in, from, h), "lostData"))
                    lost.add(new int[]{(Integer) field(l, "Offset"), (Integer) field(l, "Length")});
                log("phone is missing of " + d.name + ": " + describe(lost));
                for (int[] r : lost)
                    for (int at = r[0]; at < r[0] + r[1]; at += CHUNK)
                        sendChunk(d, at, Math.min(CHUNK, r[0] + r[1] - at));
            }
            return;
        }
        String what = pushes.remove(req);
        if (what == null)
            return;
        if (errorText != null)
            log(what + " refused by the phone: " + errorCode + " " + errorText);
        else
            log(what + " acked by the phone");
    }

    void event(DatagramSocket socket, InetAddress from, int req, SIPEventMessage m) throws Exception {
        User u = signedIn.get(from);
        for (KeyStruct k : m.keys) {
            int keyId = (Integer) field(k, "ID");
            boolean allowed = false;
            if (u != null)
                for (KeyStruct own : u.keys)
                    allowed |= (Integer) field(own, "ID") == keyId;
            if (!allowed) {
                String why = u == null ? "Not signed in" : "Key " + keyId + " is not a key of " + u.name;
                log("event refused: " + why);
                answer(socket, from, req, error(req, 403, why));
                return;
            }
            log("event from " + u.name + ": key " + keyId + " " + field(k, "name") + " " + field(k, "parameter"));
        }
        answer(socket, from, req, ack(req, null));
    }

    // ---- what the server starts ----

    synchronized void command(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "text": {
                SIPTextMessage t = new SIPTextMessage(7);
                t.requestID = nextRequest;
                t.target = phoneUser() == null ? -1 : phoneUser().id;
                t.text = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
                push(address(networks.get(0), Integer.parseInt(w[1])), t.Render(), "text", true);
                log("text sent from " + w[1] + ": " + t.text);
                break;
            }
            case "file": {
                if (phone == null)
                    throw new IOException("no phone has reached the server yet");
                Session s = new Session();
                s.data = Files.readAllBytes(new File(line.split("\\s+", 3)[2]).toPath());
                s.name = new File(line.split("\\s+", 3)[2]).getName();
                s.attachId = UUID.randomUUID().toString();
                s.peer = Integer.parseInt(w[1]);
                InetAddress from = address(networks.get(0), s.peer);
                s.socket = listen(from);
                s.phone = phone;
                SIPTextMessage t = new SIPTextMessage(7);
                t.requestID = nextRequest;
                t.target = phoneUser() == null ? -1 : phoneUser().id;
                t.attach = new AttachStruct(s.attachId, s.name);
                awaitingOpen.add(s);
                push(from, t.Render(), "file offer", true);
                log("file offered from " + s.peer + ": " + s.name + ", " + s.data.length + " bytes");
                break;
            }
            case "event": {
                SIPEventMessage e = new SIPEventMessage(18);
                e.requestID = nextRequest;
                e.eventType = 1;
                e.keys.add(parseKey(Arrays.copyOfRange(w, 1, w.length)));
                push(address(networks.get(0), serverId), e.Render(), "event", true);
                log("event sent: key " + w[1]);
                break;
            }
            case "config": {
                KeyStruct k = parseKey(Arrays.copyOfRange(w, 1, w.length));
                User u = phoneUser();
                List<KeyStruct> keys = new ArrayList<>();
                if (u != null) {
                    u.keys.removeIf(own -> field(own, "ID").equals(field(k, "ID")));
                    u.keys.add(k);
                    keys.addAll(u.keys);
                } else
                    keys.add(k);
                push(address(networks.get(0), serverId), userBody(3, null, keys), "config change", true);
                log("config change sent" + (u == null ? "" : " for " + u.name) + ": " + keys.size() + " keys");
                break;
            }
            case "disconnect": {
                User u = phone == null ? null : signedIn.remove(phone);
                push(address(networks.get(0), serverId), userBody(3, "", new ArrayList<>()), null, false);
                log("disconnect sent" + (u == null ? "" : ", " + u.name + " signed out"));
                break;
            }
            case "lose":
                lose = Integer.parseInt(w[1]);
                log("will lose the next " + lose + " data packets");
                break;
            default:
                log("unknown command: " + line);
        }
    }

    User phoneUser() {
        return phone == null ? null : signedIn.get(phone);
    }

    /** Sends a download's data, then asks for the missing ranges until the phone closes it. */
    void sendFile(Session s) {
        try {
            Thread.sleep(300);
            synchronized (this) {
                for (int at = 0; at < s.data.length; at += CHUNK)
                    sendChunk(s, at, Math.min(CHUNK, s.data.length - at));
            }
            for (int i = 0; i < 30 && !s.closed; i++) {
                Thread.sleep(1500);
                synchronized (this) {
                    if (s.closed)
                        break;
                    SIPSessionMessage q = new SIPSessionMessage(16);
                    q.mode = 5;
                    q.sessionID = s.id;
                    q.fileLength = s.data.length;
                    queries.put(nextRequest, s);
                    push(s.socket.getLocalAddress(), q.Render(), null, true);
                    log("lost-range query for " + s.name);
                }
            }
        } catch (Exception e) {
            log("download of " + s.name + " failed: " + e);
        }
    }

    void sendChunk(Session s, int offset, int length) throws IOException {
        if (lose > 0) {
            lose--;
            log("data lost: " + s.name + " offset " + offset + " length " + length);
            return;
        }
        SIPRTPHeader h = new SIPRTPHeader();
        h.timestamp = offset;
        h.ssrcId = s.ssrc;
        h.sequenceNum = offset / CHUNK;
        byte[] head = UDPMessageCreator.CreateSIPHeader(h);
        byte[] b = Arrays.copyOf(head, head.length + length);
        System.arraycopy(s.data, offset, b, head.length, length);
        send(s.socket, s.phone, b);
        log("data sent: " + s.name + " offset " + offset + " length " + length);
    }

    static Object field(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException ignored) {
                }
            }
            throw new IllegalArgumentException("no field " + name);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /**
     * Loads every class of the class path itself, and android.util.Log from ServerLog (its class
     * file with the class name changed in the constant pool), since the framework's Log needs
     * Android's native side.
     */
    static class AppLoader extends URLClassLoader {
        AppLoader() throws IOException {
            super(urls(), ClassLoader.getPlatformClassLoader());
        }

        static URL[] urls() throws IOException {
            List<URL> urls = new ArrayList<>();
            for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
                urls.add(new File(p).toURI().toURL());
            return urls.toArray(new URL[0]);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (!name.equals("android.util.Log"))
                return super.findClass(name);
            try (InputStream in = getResourceAsStream("standin/ServerLog.class")) {
                byte[] b = rename(in.readAllBytes(), "standin/ServerLog", "android/util/Log");
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        static byte[] rename(byte[] c, String from, String to) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(c, 0, 10);
            int count = (c[8] & 0xFF) << 8 | c[9] & 0xFF;
            int at = 10;
            for (int i = 1; i < count; i++) {
                int tag = c[at] & 0xFF;
                int size;
                if (tag == 1) {
                    int len = (c[at + 1] & 0xFF) << 8 | c[at + 2] & 0xFF;
                    String s = new String(c, at + 3, len, StandardCharsets.UTF_8);
                    if (s.equals(from)) {
                        byte[] t = to.getBytes(StandardCharsets.UTF_8);
                        out.write(1);
                        out.write(t.length >> 8);
                        out.write(t.length);
                        out.write(t);
                        at += 3 + len;
                        continue;
                    }
                    size = 3 + len;
                } else if (tag == 5 || tag == 6) {
                    size = 9;
                    i++;
                } else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20) {
                    size = 3;
                } else if (tag == 15) {
                    size = 4;
                } else {
                    size = 5;
                }
                out.write(c, at, size);
                at += size;
            }
            out.write(c, at, c.length - at);
            return out.toByteArray();
        }
    }
}
