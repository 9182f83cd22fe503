package harness;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): a run of the app with Unity's part typed in, run by JUnitCore in the `phone`
 * namespace. Each stdin line `Method arg ...` ("quoted" or 'quoted' strings allowed) calls that
 * method of the activity; interface parameters are left out of the line and get a printing proxy.
 * `Class.Method arg ...` calls a public static method (of com.company.product.Class, or a full class
 * name) as Unity's AndroidJavaClass does. Words: drop (the radio is lost), away / near (the radio
 * goes out of / comes back in reach), tap TEXT (a notification's button or the notification), pick
 * PATH (answers the document picker), allow (grants what the permission screen asks), back (leaves
 * the open screen), video PATH (the picture there as a video), reboot, end. Prints Unity messages,
 * callbacks, return values and what the app shows; the app's own stdout and stderr go to
 * target/app.log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHarness {

    @Test
    public void run() throws IOException {
        PrintStream out = System.out;
        PrintStream log = new PrintStream(new FileOutputStream("target/app.log"), true);
        System.setOut(log);
        System.setErr(log);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; )
                    lines.add(l);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("end");
        });
        reader.setDaemon(true);
        reader.start();
        Phone p = Phone.start();
        synchronized (p) {
            p.log().forEach(out::println);
            p.out = out;
        }
        out.println("ready");
        while (true) {
            try {
                String line;
                while ((line = lines.poll()) == null)
                    p.idle(10);
                List<String> w = new ArrayList<>();
                Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
                while (m.find())
                    w.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
                if (w.isEmpty())
                    continue;
                if (w.get(0).equals("end"))
                    break;
                else if (w.get(0).equals("drop"))
                    p.dropLink();
                else if (w.get(0).equals("pick"))
                    p.pickFile(w.get(1));
                else if (w.get(0).equals("back"))
                    p.back();
                else if (w.get(0).equals("tap"))
                    p.tap(String.join(" ", w.subList(1, w.size())));
                else if (w.get(0).equals("allow"))
                    p.allow();
                else if (w.get(0).equals("away"))
                    p.away();
                else if (w.get(0).equals("near"))
                    p.near();
                else if (w.get(0).equals("reboot"))
                    p.reboot();
                else if (w.get(0).equals("video"))
                    p.video(w.get(1));
                else if (w.get(0).contains("."))
                    callStatic(p, w, out);
                else
                    call(p, w, out);
            } catch (RuntimeException | AssertionError | ReflectiveOperationException e) {
                out.println("error " + e);
                e.printStackTrace(System.out);
            }
        }
        p.close();
        out.println("end");
    }

    static void call(Phone p, List<String> w, PrintStream out) {
        for (Class<?> c = p.activity().getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] t = m.getParameterTypes();
                if (!m.getName().equals(w.get(0)) || t.length - Arrays.stream(t).filter(Class::isInterface).count() != w.size() - 1)
                    continue;
                Object[] a = new Object[t.length];
                for (int i = 0, j = 1; i < t.length; i++)
                    a[i] = t[i].isInterface() ? p.callback(t[i]) : w.get(j++);
                Object r = p.call(w.get(0), a);
                if (m.getReturnType() != void.class)
                    out.println(w.get(0) + " = " + (r instanceof byte[] ? ((byte[]) r).length + " bytes" : r));
                return;
            }
        throw new IllegalArgumentException("no method " + w.get(0) + " with " + (w.size() - 1) + " arguments");
    }

    static void callStatic(Phone p, List<String> w, PrintStream out) throws ReflectiveOperationException {
        String name = w.get(0).substring(0, w.get(0).lastIndexOf('.'));
        Class<?> c = Class.forName(name.contains(".") ? name : "com.company.product." + name);
        for (Method m : c.getMethods()) {
            Object[] a = Modifier.isStatic(m.getModifiers()) && m.getName().equals(w.get(0).substring(name.length() + 1))
                    ? Phone.convert(m.getParameterTypes(), w.subList(1, w.size()).toArray()) : null;
            if (a == null)
                continue;
            Object r;
            try {
                r = m.invoke(null, a);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            p.pump();
            if (m.getReturnType() != void.class)
                out.println(w.get(0) + " = " + r);
            return;
        }
        throw new IllegalArgumentException("no static method " + w.get(0) + " with " + (w.size() - 1) + " arguments");
    }
}
