/*
 * await scans the kept lines under their lock and removes the first match, so each line answers
 * one call; between scans it idles the current Phone when called on that Phone's thread, otherwise
 * sleeps, and throws AssertionError once the timeout passes. close shuts stdin, then destroys the
 * process, forcibly after five seconds.
 */
package harness;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in main class from stubs/java (standin.Radio, standin.Server) run as its own JVM in the
 * `radio` network namespace, from the build's class path (the project directory is the working
 * directory). Commands go to its stdin; its stdout lines are echoed and kept for await.
 */
public class StandIn {

    final Process process;
    final PrintWriter in;
    final List<String> lines = new ArrayList<>();
    final String name;

    StandIn(Process process, String name) {
        this.process = process;
        this.name = name;
        in = new PrintWriter(process.getOutputStream(), true);
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    System.out.println("[" + name + "] " + l);
                    synchronized (lines) {
                        lines.add(l);
                    }
                }
            } catch (IOException e) {
                System.out.println("[" + name + "] " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static StandIn start(String mainClass, String... args) {
        try {
            List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "radio", Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", "target/classes:" + Files.readString(Paths.get("target/classpath.txt")).trim(), mainClass));
            cmd.addAll(Arrays.asList(args));
            return new StandIn(new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start(), mainClass.substring(mainClass.lastIndexOf('.') + 1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void send(String line) {
        in.println(line);
    }

    /** The next stdout line containing s not yet taken; runs the current Phone meanwhile. */
    public String await(String s, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (true) {
            synchronized (lines) {
                for (String l : lines)
                    if (l.contains(s)) {
                        lines.remove(l);
                        return l;
                    }
            }
            if (System.nanoTime() > end)
                throw new AssertionError(name + ": no line with " + s + " within " + timeoutMs + " ms" + (process.isAlive() ? "" : " (exited " + process.exitValue() + ")"));
            Phone p = Phone.current;
            if (p != null && p.thread == Thread.currentThread())
                p.idle(5);
            else
                Phone.sleep();
        }
    }

    public void close() {
        in.close();
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS))
                process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
