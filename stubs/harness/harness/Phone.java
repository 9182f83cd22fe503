/*
 * Hosts the app inside Robolectric for one run, standing in for the phone's Bluetooth link,
 * network, services, screens and reboots, and advancing Android only when the test thread calls
 * into it.
 */
package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.company.product.BluetoothUnityPlayerActivity;
import com.company.product.Preferences;
import com.company.product.TMSService;
import com.unity3d.player.UnityPlayer;
import com.welriVio.FileTransferService;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part of a run (PLAN.md), inside a Robolectric test running in the `phone` network
 * namespace: Bluetooth shadows with the stand-in radio, the launched activity, the services the
 * app starts, and the main looper run in real time. Call it from the test (main) thread.
 */
public class Phone {

    public static final String RADIO_ADDRESS = "00:1B:3C:0A:10:02";
    static Phone current;

    final Thread thread = Thread.currentThread();
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sApp = shadowOf(app);
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice radio = adapter.getRemoteDevice(RADIO_ADDRESS);
    final Network btNet = ShadowNetwork.newInstance(7);
    final List<String> log = new ArrayList<>(), unread = new ArrayList<>(), unity = new ArrayList<>();
    final List<String[]> unityUnread = new ArrayList<>();
    final Map<Class<?>, Service> services = new LinkedHashMap<>();
    final Map<Class<?>, Integer> lastIds = new HashMap<>();
    final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    ActivityController<BluetoothUnityPlayerActivity> controller;
    ShadowActivity.IntentForResult screen;
    ShadowActivity.PermissionsRequest answered;
    PrintStream out;
    boolean linkUp, discovering, away;
    int state, startId, toasts;
    long last = System.nanoTime(), discoveryEnd, askedAway;

    public static Phone start() {
        return start(null);
    }

    /** Refuses outside the `phone` namespace; else launches the activity (launcher intent if null). */
    public static Phone start(Intent intent) {
        try {
            Object ino = Files.getAttribute(Paths.get("/run/netns/phone"), "unix:ino");
            if (!Files.readSymbolicLink(Paths.get("/proc/self/ns/net")).toString().equals("net:[" + ino + "]"))
                throw new IllegalStateException();
        } catch (Exception e) {
            throw new IllegalStateException("not in the `phone` network namespace (stubs/netns.sh up; run with stubs/phone/bin/java): refusing to start");
        }
        Phone p = current = new Phone();
        UnityPlayer.receiver = (o, m, msg) -> p.unity(o, m, msg);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(p.adapter).setEnabled(true);
        shadowOf(p.radio).setName("Radio");
        shadowOf(p.radio).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(p.radio).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(p.adapter).setBondedDevices(new HashSet<>(Set.of(p.radio)));
        shadowOf(p.adapter).setProfileProxy(BluetoothProfile.PAN, p.new Pan());
        p.state = p.adapter.getState();
        if (intent == null)
            intent = p.app.getPackageManager().getLaunchIntentForPackage(p.app.getPackageName());
        p.controller = Robolectric.buildActivity(BluetoothUnityPlayerActivity.class, intent).setup();
        p.pump();
        return p;
    }

    public BluetoothUnityPlayerActivity activity() {
        return controller.get();
    }

    /** Calls the activity's method (any access); String arguments are parsed to the parameter type. */
    public Object call(String method, Object... args) {
        for (Class<?> c = activity().getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                Object[] v = m.getName().equals(method) ? convert(m.getParameterTypes(), args) : null;
                if (v == null)
                    continue;
                m.setAccessible(true);
                try {
                    Object r = m.invoke(activity(), v);
                    pump();
                    return r;
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        throw new IllegalArgumentException("no method " + method + " taking " + Arrays.toString(args));
    }

    static Object[] convert(Class<?>[] types, Object[] args) {
        if (types.length != args.length)
            return null;
        Object[] v = args.clone();
        try {
            for (int i = 0; i < v.length; i++) {
                Class<?> t = types[i];
                if (v[i] instanceof String && t != String.class && t.isPrimitive()) {
                    String s = (String) v[i];
                    v[i] = t == int.class ? Integer.valueOf(s) : t == long.class ? Long.valueOf(s) : t == float.class ? Float.valueOf(s)
                            : t == double.class ? Double.valueOf(s) : t == boolean.class ? Boolean.valueOf(s) : null;
                }
                Class<?> w = t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0).getClass() : t;
                if (v[i] == null ? t.isPrimitive() : !w.isInstance(v[i]))
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return v;
    }

    /** Runs the phone for ms of real time. */
    public void idle(long ms) {
        long end = System.nanoTime() + ms * 1_000_000;
        do {
            pump();
            sleep();
        } while (System.nanoTime() < end);
    }

    /** The message of the next UnitySendMessage to method not yet taken. */
    public String awaitUnity(String method, long timeoutMs) {
        return await(timeoutMs, "UnitySendMessage to " + method, () -> {
            for (String[] u : unityUnread)
                if (u[0].equals(method)) {
                    unityUnread.remove(u);
                    return u[1];
                }
            return null;
        });
    }

    /** The next log line (Unity message, callback, screen) containing s not yet taken. */
    public String awaitLog(String s, long timeoutMs) {
        return await(timeoutMs, "log line with " + s, () -> {
            for (String l : unread)
                if (l.contains(s)) {
                    unread.remove(l);
                    return l;
                }
            return null;
        });
    }

    String await(long timeoutMs, String what, Supplier<String> find) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (true) {
            pump();
            String r;
            synchronized (this) {
                r = find.get();
            }
            if (r != null)
                return r;
            if (System.nanoTime() > end)
                throw new AssertionError("no " + what + " within " + timeoutMs + " ms; log: " + log());
            sleep();
        }
    }

    public synchronized List<String> unity() {
        return new ArrayList<>(unity);
    }

    synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    synchronized void add(String line) {
        log.add(line);
        unread.add(line);
        if (out != null)
            out.println(line);
    }

    synchronized void unity(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        unity.add(line);
        unityUnread.add(new String[] {method, message});
        add(line);
    }

    /** A proxy of iface that logs each call as "Iface.method(args)". */
    public <T> T callback(Class<T> iface) {
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : iface.getSimpleName();
            String s = a == null ? "[]" : Arrays.deepToString(a);
            add(iface.getSimpleName() + "." + m.getName() + "(" + s.substring(1, s.length() - 1) + ")");
            Class<?> r = m.getReturnType();
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    public <T> T service(Class<T> cls) {
        return cls.cast(services.get(cls));
    }

    /** The radio is lost: the Bluetooth link drops. */
    public void dropLink() {
        link(false);
        pump();
    }

    /** The radio goes out of reach: the link drops, its network with it, and the PAN connects asked for bring none. */
    public void away() {
        away = true;
        dropLink();
        shell("ip", "link", "set", "veth-phone", "down");
    }

    /**
     * The radio comes back in reach: a PAN connect asked for while away that is still paging (5 s),
     * or else the next one, brings the link up.
     */
    public void near() {
        away = false;
        shell("stubs/netns.sh", "up");
        if (System.currentTimeMillis() - askedAway < 5000)
            link(true);
        pump();
    }

    static void shell(String... command) {
        try {
            if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
                throw new IllegalStateException("failed: " + String.join(" ", command));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the button titled text on a shown notification or, where no button has that title, the
     * notification with that title; its PendingIntent goes out as Android sends it.
     */
    public void tap(String text) {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        PendingIntent tapped = null;
        for (Notification n : all)
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                if (tapped == null && text.contentEquals(a.title))
                    tapped = a.actionIntent;
        for (Notification n : all)
            if (tapped == null && text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                tapped = n.contentIntent;
        if (tapped == null)
            throw new IllegalArgumentException("no notification button or notification " + text);
        try {
            tapped.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        pump();
    }

    /** Answers the open permission screen with every permission it asks for granted. */
    public void allow() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity()).getLastRequestedPermission();
        if (screen != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.intent.getAction())) {
            String[] names = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            sApp.grantPermissions(names);
            answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        } else if (asked != null && asked != answered) {
            answered = asked;
            sApp.grantPermissions(asked.requestedPermissions);
            activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            pump();
        } else
            throw new IllegalStateException("no permission screen is open");
    }

    /**
     * Stands in for the phone's video decoder, which Robolectric lacks: the picture at path becomes
     * the video there, one second long, its frames and size the picture's.
     */
    public void video(String path) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture == null)
            throw new IllegalArgumentException("no picture at " + path);
        DataSource video = DataSource.toDataSource(new File(path).getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(picture.getWidth()));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(picture.getHeight()));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        for (long us = 0; us <= 1_000_000; us += 500_000) // the first frame, the middle one and the last
            ShadowMediaMetadataRetriever.addFrame(video, us, picture);
    }

    /**
     * The phone shuts down and starts again: ACTION_SHUTDOWN, then the app's process is killed,
     * and on boot BOOT_COMPLETED goes to the manifest's receivers. Bluetooth bonds and the app's
     * preferences stay as they were at the kill.
     */
    public void reboot() {
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        pump();
        // A killed process runs no more code: its components are ended here only to free what they
        // hold, and what they write, send or start on the way out is dropped.
        SharedPreferences prefs = Preferences.getSharedPreferences(app);
        Map<String, ?> kept = prefs.getAll();
        UnityPlayer.receiver = null;
        end();
        screen = null;
        SharedPreferences.Editor e = prefs.edit().clear();
        kept.forEach((k, v) -> {
            if (v instanceof Boolean)
                e.putBoolean(k, (Boolean) v);
            else
                e.putString(k, (String) v);
        });
        e.commit();
        while (sApp.getNextStartedService() != null || sApp.getNextStoppedService() != null)
            ;
        for (ShadowApplication.Wrapper w : sApp.getRegisteredReceivers())
            app.unregisterReceiver(w.broadcastReceiver);
        app.getSystemService(NotificationManager.class).cancelAll();
        link(false);
        UnityPlayer.receiver = this::unity;
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(boot, 0))
            try {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance()).onReceive(app, boot);
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(x);
            }
        pump();
    }

    /** Answers the open document picker with the file at path. */
    public void pickFile(String path) {
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
    }

    /** Leaves the open screen (settings, picker) with Back. */
    void back() {
        answer(Activity.RESULT_CANCELED, null);
    }

    void answer(int result, Intent data) {
        if (screen == null)
            throw new IllegalStateException("no screen is waiting for an answer");
        shadowOf(activity()).receiveResult(screen.intent, result, data);
        screen = null;
        pump();
    }

    public void close() {
        try {
            end();
            if (away)
                shell("stubs/netns.sh", "up");
        } finally {
            UnityPlayer.receiver = null;
            current = null;
        }
    }

    /** The app's process ends: its activity and services, and the sockets and tasks its statics hold. */
    void end() {
        try {
            if (!activity().isDestroyed())
                controller.pause().stop().destroy();
            for (Service s : services.values())
                s.onDestroy();
        } finally {
            services.clear();
            if (FileTransferService.server != null)
                FileTransferService.server.stop();
            if (FileTransferService.serverContactsMessagesController != null)
                FileTransferService.serverContactsMessagesController.client.stop();
            FileTransferService.Tasks.clear();
            TMSService.connectedToRadio = false;
        }
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One step of Android: the looper up to now, then services, Bluetooth and the screen. */
    void pump() {
        long now = System.nanoTime();
        // On a real phone the main looper runs by itself; here posted work and timers run only
        // inside pump, so the app does nothing between the test's calls to call, idle or the
        // awaits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
        last = now;
        boolean running = false;
        for (Service s : new ArrayList<>(services.values())) {
            // Android gives each service its own start ids, but here one counter is shared by all
            // services, so a service's ids skip the numbers used by others.
            int id = Math.max(shadowOf(s).getStopSelfId(), shadowOf(s).getStopSelfResultId());
            if (shadowOf(s).isStoppedBySelf() && (id == 0 || id == lastIds.get(s.getClass())))
                running |= stop(s);
        }
        for (Intent i; (i = sApp.getNextStartedService()) != null; )
            running |= startService(i);
        for (Intent i; (i = sApp.getNextStoppedService()) != null; )
            running |= stop(services.get(className(i)));
        if (running) {
            List<ActivityManager.RunningServiceInfo> l = new ArrayList<>();
            for (Class<?> c : services.keySet()) {
                ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
                r.service = new ComponentName(app, c);
                l.add(r);
            }
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(l);
        }
        bluetooth();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) {
            Intent inner = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            add("activity " + r.intent + (inner == null ? "" : " " + inner));
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(BluetoothUnityPlayerActivity.class.getName()))
                open(r.intent);
            else if (r.requestCode >= 0)
                screen = r;
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (shown.add(n))
                add("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (; toasts < ShadowToast.shownToastCount(); toasts++)
            add("toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An intent for the app's (singleTask) activity: a new one if none runs, else its onNewIntent. */
    void open(Intent intent) {
        if (activity().isDestroyed())
            controller = Robolectric.buildActivity(BluetoothUnityPlayerActivity.class, intent).setup();
        else
            controller.newIntent(intent);
    }

    static Class<?> className(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (Exception e) {
            throw new IllegalArgumentException("can't start " + i, e);
        }
    }

    boolean startService(Intent i) {
        Class<?> c = className(i);
        Service s = services.get(c);
        boolean created = s == null;
        if (created) {
            s = (Service) Robolectric.buildService(c.asSubclass(Service.class), i).create().get();
            services.put(c, s);
            // Android binds only when a client asks; here onBind is called once at creation and
            // the binder is registered for any later bindService.
            IBinder b = s.onBind(i);
            if (b != null)
                sApp.setComponentNameAndServiceForBindService(i.getComponent(), b);
        }
        lastIds.put(c, ++startId);
        s.onStartCommand(i, 0, startId);
        return created;
    }

    boolean stop(Service s) {
        if (s == null)
            return false;
        services.remove(s.getClass());
        s.onDestroy();
        return true;
    }

    /** Adapter state changes and discovery, as the phone's Bluetooth stack broadcasts them. */
    void bluetooth() {
        int st = adapter.getState();
        if (st != state)
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, st)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, state));
        state = st;
        boolean d = adapter.isDiscovering();
        if (d && !discovering) {
            // Discovery here reports only the radio, found at once, and ends after a fixed two
            // seconds of real time, whereas a phone's scan can find other devices and runs longer.
            discoveryEnd = System.nanoTime() + 2_000_000_000L;
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        }
        if (d && System.nanoTime() > discoveryEnd)
            d = !adapter.cancelDiscovery();
        if (!d && discovering)
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        discovering = d;
    }

    /** The Bluetooth link and PAN network up or down, with the ACL broadcast. */
    void link(boolean up) {
        if (up == linkUp)
            return;
        linkUp = up;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (up)
            shadowOf(cm).addNetwork(btNet, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
        else
            shadowOf(cm).removeNetwork(btNet);
        app.sendBroadcast(new Intent(up ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, radio));
        if (up)
            new Handler(Looper.getMainLooper()).post(() -> {
                // Android sends onAvailable only to callbacks whose request matches the network,
                // but here every registered callback gets it for the Bluetooth network.
                for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
                    cb.onAvailable(btNet);
            });
    }

    /** The PAN profile proxy: the app finds connect/disconnect on this class by reflection. */
    public class Pan implements BluetoothProfile {
        public boolean connect(BluetoothDevice device) {
            if (away)
                askedAway = System.currentTimeMillis();
            else
                link(true);
            return true;
        }

        public boolean disconnect(BluetoothDevice device) {
            askedAway = 0;
            link(false);
            return true;
        }

        /** Never equal, so closeProfileProxy leaves it installed for the next getProfileProxy. */
        @Override
        public boolean equals(Object o) {
            return false;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        public List<BluetoothDevice> getConnectedDevices() {
            return linkUp ? List.of(radio) : List.of();
        }

        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return getConnectedDevices();
        }

        public int getConnectionState(BluetoothDevice device) {
            return linkUp ? STATE_CONNECTED : STATE_DISCONNECTED;
        }

        /**
         * The profile's connection callbacks do nothing, since the proxy is installed directly
         * rather than bound to a system service.
         */
        public void onServiceConnected(IBinder binder) {
        }

        public void onServiceDisconnected() {
        }

        public BluetoothAdapter getAdapter() {
            return adapter;
        }
    }
}
