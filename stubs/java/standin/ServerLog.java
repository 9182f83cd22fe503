package standin;

/**
 * Takes the place of android.util.Log inside the server stand-in's JVM, where the framework's Log
 * has no native side: Server loads the app's SIP classes through a class loader that defines
 * android.util.Log from this class. The app's debug lines are dropped, so that the stand-in's
 * stdout keeps one line per thing it does.
 */
public final class ServerLog {
    private ServerLog() {
    }

    public static int v(String tag, String msg) {
        return 0;
    }

    public static int d(String tag, String msg) {
        return 0;
    }

    public static int i(String tag, String msg) {
        return 0;
    }

    public static int w(String tag, String msg) {
        return 0;
    }

    public static int e(String tag, String msg) {
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static boolean isLoggable(String tag, int level) {
        return false;
    }
}
